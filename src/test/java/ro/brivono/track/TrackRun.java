/*
 * Shared helpers that play Android's and the user's part: they open the activity, answer
 * permission prompts, start MyService from the intent the activity sent, inject GPS fixes and wait
 * for replies from the service's worker thread. run() chains them into one session. It reads the
 * key from -Dtrack.key, feeds each "lat,lng" from -Dtrack.fixes, advances the clock by the stored
 * interval after each fix, and ends with Stop.
 */
package ro.brivono.track;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

/**
 * The start (see README): the app under Robolectric against -Dsync.url. Does the host's and the
 * user's part only and prints the screen after each reply. Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackRun {

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = open();
        ((EditText) activity.findViewById(R.id.trackKey)).setText(System.getProperty("track.key", ""));
        tapStart(activity);
        ServiceController<MyService> service = startService(activity);
        awaitReply();
        print("First reply", activity);
        // For example, -Dtrack.fixes=44.43,26.1;44.44,26.11 gives two fixes, and an empty value
        // gives none.
        String fixes = System.getProperty("track.fixes", "");
        for (String fix : fixes.isEmpty() ? new String[0] : fixes.split(";")) {
            // Stops feeding once the activity has stopped the service, as it does after a refused
            // key.
            if (shadowOf(activity.getApplication()).getNextStoppedService() != null) {
                break;
            }
            String[] latLng = fix.split(",");
            feedFix(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
            // The interval stored from the last reply is the delay MyService waits before its next
            // send, so idling that long triggers that send.
            int seconds = activity.getSharedPreferences(Constants.SHARE_PREF, Context.MODE_PRIVATE)
                    .getInt(Constants.SHARE_PREF_INTERVAL_DEFAULT, Constants.INTERVAL_DEFAULT);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            awaitReply();
            print("Reply after fix " + fix + " and " + seconds + " s", activity);
        }
        activity.findViewById(R.id.logoutButton).performClick();
        // The logout records a stop intent; destroying the controller is what runs
        // MyService.onDestroy.
        service.destroy();
        print("After Stop", activity);
    }

    static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onCreate's logout stops the service, which is not running yet: Android ignores that.
        shadowOf(activity.getApplication()).getNextStoppedService();
        return activity;
    }

    /** Taps Start and allows each permission group that the activity asks for, as the user would. */
    static void tapStart(MainActivity activity) {
        activity.findViewById(R.id.loginButton).performClick();
        // Loops because answering one request can make the activity ask for the next group
        // (INTERNET, then location). It ends when no new request appears after the last answer.
        ShadowActivity.PermissionsRequest request, answered = null;
        while ((request = shadowOf(activity).getLastRequestedPermission()) != answered) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            answerPermissions(activity, request.requestedPermissions, PackageManager.PERMISSION_GRANTED);
            answered = request;
        }
    }

    /** Closes the system's permission dialog with one result for all (no permissions: cancelled). */
    static void answerPermissions(MainActivity activity, String[] permissions, int result) {
        int[] results = new int[permissions.length];
        Arrays.fill(results, result);
        // The system permission dialog is the next started activity; returning its result with the
        // names and results extras reaches the activity's permission callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Starts MyService from the intent that the activity started, as Android would. */
    static ServiceController<MyService> startService(MainActivity activity) {
        return Robolectric.buildService(MyService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    static void feedFix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager gps = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(gps).simulateLocation(location);
        // Runs the listener callback that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the service's worker thread to post the reply to the main thread, and runs it. */
    static void awaitReply() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Polls every 20 ms, up to 500 times (about 10 s), until the main looper has a message. If
        // none comes, idle runs nothing and the caller's assertions see no reply.
        for (int i = 0; i < 500 && looper.isIdle(); i++) {
            Thread.sleep(20);
        }
        looper.idle();
    }

    private static void print(String when, MainActivity activity) {
        System.out.println("== " + when + "\nStatus: " + MainActivity.textViewStatusMessage.getText()
                + "\nRoute details: " + MainActivity.trackDetaisTextView.getText().toString().replace("\n", " | ")
                + "\nGPS warning: " + (MainActivity.textViewGpsWarning.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + "\nKey field: " + (activity.findViewById(R.id.trackKey).isEnabled() ? "open" : "locked"));
    }
}
