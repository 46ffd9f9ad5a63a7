/*
 * Robolectric tests of MainActivity, driven by taps and by calling the activity's resultReceiver
 * directly with the codes MyService uses: 1 with a "jsonresult" reply and 2 with a "GpsStatus"
 * value. Each test opens the activity through TrackRun, which also answers permission prompts. It
 * then checks shared preferences, started or stopped service intents, and the screen, which
 * screen() condenses to status|route|key-field-enabled.
 */
package ro.brivono.track;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * An accepted reply with status "1", an HTML message that the screen shows without the tags,
     * route details and a 30-second interval. Tests derive variants with replace, and
     * MyServiceTest's server answers with it.
     */
    static final String REPLY = "{\"status\":\"1\",\"status_message\":\"<b>Tracking ABC123</b>\","
            + "\"route_details\":\"Points: 2\",\"default_interval\":30}";

    /**
     * The same preferences file the app uses, read through the test application.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SHARE_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Feeds the activity the way MyService does, but without any service running.
     */
    private static void send(MainActivity activity, int resultCode, String name, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(name, value);
        activity.resultReceiver.send(resultCode, bundle);
    }

    /** Status line | route details | key field open. */
    private static String screen(MainActivity activity) {
        // For example, "Connecting ...||false" means a start is pending, with an empty route and a
        // locked key field.
        return MainActivity.textViewStatusMessage.getText() + "|" + MainActivity.trackDetaisTextView.getText()
                + "|" + activity.findViewById(R.id.trackKey).isEnabled();
    }

    private static String stoppedService(MainActivity activity) {
        // Takes the oldest stopped-service intent not yet read; TrackRun.open has already taken
        // the one that onCreate records.
        return shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName();
    }

    @Test
    public void startStoresKeyUpperCasedAndStartsService() {
        // Typing abc123 and finding ABC123 stored shows that the key is upper-cased; the service
        // is only requested by intent and is never run here.
        MainActivity activity = TrackRun.open();
        ((EditText) activity.findViewById(R.id.trackKey)).setText("abc123");
        TrackRun.tapStart(activity);

        assertEquals("ABC123", settings().getString(Constants.SHARE_PREF_TRACKKEY, null));
        assertEquals(MyService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals("Connecting ...||false", screen(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.loginButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logoutButton).getVisibility());
    }

    @Test
    public void replyShowsMessageAndRouteKeepsRouteAndStoresInterval() {
        MainActivity activity = TrackRun.open();
        // The second reply clears the route text and changes the interval from 30 to 45. An empty
        // route keeps the previous route on screen, while the new interval is stored.
        send(activity, 1, "jsonresult", REPLY);
        assertEquals("Tracking ABC123|Points: 2|true", screen(activity));
        send(activity, 1, "jsonresult", REPLY.replace("Points: 2", "").replace("30", "45"));
        assertEquals("Tracking ABC123|Points: 2|true", screen(activity));
        assertEquals(45, settings().getInt(Constants.SHARE_PREF_INTERVAL_DEFAULT, 0));
    }

    @Test
    public void refusedKeyShowsMessageAndStopsTracking() {
        MainActivity activity = TrackRun.open();
        TrackRun.tapStart(activity);
        // Status "0" is a refused key: its message shows, the route stays empty, the key field
        // reopens and the service is stopped.
        send(activity, 1, "jsonresult", REPLY.replace("\"1\"", "\"0\"").replace("Tracking", "Unknown key"));
        assertEquals("Unknown key ABC123||true", screen(activity));
        assertEquals(MyService.class.getName(), stoppedService(activity));
    }

    @Test
    public void badReplyShowsNetworkError() {
        MainActivity activity = TrackRun.open();
        // A body that is not JSON shows "Network Error". So does a reply without default_interval,
        // yet its route details are still drawn.
        send(activity, 1, "jsonresult", "<html>Bad gateway</html>");
        assertEquals("Network Error||true", screen(activity));
        send(activity, 1, "jsonresult", REPLY.replace(",\"default_interval\":30", ""));
        assertEquals("Network Error|Points: 2|true", screen(activity));
    }

    @Test
    public void stopStopsServiceAndClearsScreen() {
        MainActivity activity = TrackRun.open();
        TrackRun.tapStart(activity);
        send(activity, 1, "jsonresult", REPLY);
        // Stop clears both text views and unlocks the key field.
        activity.findViewById(R.id.logoutButton).performClick();
        assertEquals(MyService.class.getName(), stoppedService(activity));
        assertEquals("||true", screen(activity));
    }

    @Test
    public void reopenRedrawsLastReplyOnlyWhileRunning() {
        // Prepares the state of a service already running with a stored last reply; commit writes
        // synchronously before the activity reads it.
        settings().edit().putString(Constants.SHARE_PREF_TRACKKEY, "ABC123")
                .putString(Constants.SHARE_PREF_SERVICE_IS_RUNNING, "1")
                .putString(Constants.SHARE_PREF_TRACK_LAST_JSON, REPLY).commit();
        MainActivity activity = TrackRun.open();
        // While the flag is "1", reopening redraws the stored reply and keeps the key locked.
        assertEquals("Tracking ABC123|Points: 2|false", screen(activity));
        assertEquals("ABC123", ((EditText) activity.findViewById(R.id.trackKey)).getText().toString());

        settings().edit().putString(Constants.SHARE_PREF_SERVICE_IS_RUNNING, "0").commit();
        activity = TrackRun.open();
        // With "0" the stored reply is not redrawn, though the stored key is still filled in.
        assertEquals("||true", screen(activity));
        assertEquals("ABC123", ((EditText) activity.findViewById(R.id.trackKey)).getText().toString());
    }

    @Test
    public void gpsWarningShowsWhenNoFixComesAndHidesOnFix() throws InterruptedException {
        settings().edit().putString(Constants.SHARE_PREF_SERVICE_IS_RUNNING, "1").commit();
        // Built through the controller rather than TrackRun.open, so the test can destroy it at
        // the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View warning = activity.findViewById(R.id.textViewGpsWarning);
        send(activity, 2, "GpsStatus", "1");
        // The warning depends on real elapsed time, so the test sleeps INTERVAL_NO_GPS_SIGNAL
        // seconds plus a half-second margin instead of advancing the looper clock. idle then runs
        // whatever was posted to the main looper.
        Thread.sleep(Constants.INTERVAL_NO_GPS_SIGNAL * 1000 + 500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, warning.getVisibility());

        send(activity, 2, "GpsStatus", "0");
        // A fix status hides the warning at once.
        assertEquals(View.GONE, warning.getVisibility());

        send(activity, 2, "GpsStatus", "1");
        controller.destroy();
        // After destroy, myGpsTimer rejects new tasks with IllegalStateException, even though a
        // no-fix status was pending.
        assertThrows(IllegalStateException.class, () -> activity.myGpsTimer.schedule(activity.new MyGpsTimerTask(), 0));
    }

    @Test
    public void startWithGpsOffOffersLocationSettings() {
        MainActivity activity = TrackRun.open();
        // With the GPS provider off, Start shows a dialog instead of starting the service.
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TrackRun.tapStart(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system location settings, and no service starts.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        activity.findViewById(R.id.loginButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only closes the dialog and opens nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionOpensPermissionScreen() {
        MainActivity activity = TrackRun.open();
        activity.findViewById(R.id.loginButton).performClick();
        // The first tap asks for INTERNET alone; location is asked only once INTERNET is granted.
        assertArrayEquals(new String[]{Manifest.permission.INTERNET},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // An empty answer is how a cancelled permission dialog arrives, and it opens
        // PermissionActivity.
        TrackRun.answerPermissions(activity, new String[0], 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), opened.getComponent().getClassName());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        activity.findViewById(R.id.loginButton).performClick();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        assertArrayEquals(location, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        TrackRun.answerPermissions(activity, location, PackageManager.PERMISSION_DENIED);
        // A denied location request opens the same screen.
        assertEquals(opened.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());

        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, opened).setup().get();
        // The layout's root, the first child of the content view, is the TextView that holds
        // permission_text.
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.permission_text), text.getText().toString());
    }
}
