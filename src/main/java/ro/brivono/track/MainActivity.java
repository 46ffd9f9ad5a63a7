/*
 * Drives the tracking screen: the user enters a track key, and login checks runtime permissions
 * and the GPS provider before starting MyService with a ResultReceiver in its intent. The service
 * reports back through MyResultReceiver. Result code 1 carries a JSON status that updateView shows
 * and saves, and code 2 carries a GPS state that starts or clears a ten-second warning timer.
 * State that must outlive the activity lives in the SHARED_PREF preferences: the track key, the
 * last JSON, the last route details, the default interval and a running flag that decides on
 * create whether to restore the logged-in view or log out.
 */
package ro.brivono.track;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    // My variables




    private Button loginButton;

    private Button logoutButton;



    private EditText trackKey;
    private KeyListener trackKeyListener;


    /**
     * Holds the running flag string last read by isMyServiceIsRunning, where "1" means running.
     */
    private String myServiceIsRunning;




    /**
     * Track key last loaded from preferences by loadTrackKey.
     */
    private String text;


    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult to
     * resume login.
     */
    public final static int MY_PERMISSIONS_REQUEST_INTERNET = 8880;
    public final static int MY_PERMISSIONS_REQUEST_LOCATION = 8881;
    public final static int MY_PERMISSIONS_REQUEST_BACKGROUNDLOCATION = 8882;

    public Intent serviceIntent;
    /**
     * These are static, so each onCreate rebinds them to the newest activity's views, and the
     * receiver and timer tasks reach the views through them.
     */
    public static TextView textViewGpsWarning;
    public static TextView textViewStatusMessage;
    public static TextView textViewHomeMemoTop;


    public static TextView trackDetaisTextView;
    /**
     * Built with a null Handler, so the service's results arrive on whichever thread sends them,
     * which is why every branch goes through runOnUiThread.
     */
    MyResultReceiver resultReceiver;

    /**
     * Single-shot timer for the no-GPS warning; it is cancelled and replaced whenever a new GPS
     * status arrives.
     */
    Timer myGpsTimer;
    MyGpsTimerTask myGpsTimerTask;

    /**
     * Parses a JSON reply from the service: it shows status_message as HTML and logs out unless
     * status is "1". It then shows route_details, either new or last saved, and stores
     * default_interval. Any missing key or non-JSON text, such as "0", "" or an error string,
     * raises JSONException and ends with "Network Error" in the status view.
     */
    public void updateView(String updateString) {
        try {
            JSONObject JO = new JSONObject(updateString);

            String tmpStatus=JO.getString("status");

            // getString throws for a missing key, so this test only skips an empty message, and
            // the previous message then stays on screen.
            if ( !(JO.getString("status_message") == null || JO.getString("status_message").length() == 0 )) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    textViewStatusMessage.setText(Html.fromHtml(JO.getString("status_message"), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    textViewStatusMessage.setText(Html.fromHtml(JO.getString("status_message")));
                }
            }

            // A status other than "1" ends the session here, so the route details and interval
            // keep their stored values.
            if (!tmpStatus.equals("1" )) {
                logout();
                return;
            }

            String route_details;

            // An empty route_details shows the last saved details instead, which keeps the text
            // after the activity was recreated.
            if (! (JO.getString("route_details") == null || JO.getString("route_details").length() == 0) ) {
                // Salvez date pentru a fi disponibile cand Android sterge Activity
                SharedPreferences settings = getSharedPreferences(Constants.SHARE_PREF, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                route_details = JO.getString("route_details");
                editor.putString(Constants.SHARE_PREF_TRACK_LAST_ROUTE_DETAILS, route_details);
                editor.apply();
            } else {
                SharedPreferences settings = getSharedPreferences(Constants.SHARE_PREF, MODE_PRIVATE);
                route_details = settings.getString(Constants.SHARE_PREF_TRACK_LAST_ROUTE_DETAILS,"");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                trackDetaisTextView.setText(Html.fromHtml(route_details, Html.FROM_HTML_MODE_LEGACY));
            } else {
                trackDetaisTextView.setText(Html.fromHtml(route_details));
            }


            SharedPreferences settings  = getSharedPreferences(Constants.SHARE_PREF, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Saved under SHARE_PREF_INTERVAL_DEFAULT, and this class never reads it back. A
            // missing default_interval throws after the views were already updated.
            editor.putInt(Constants.SHARE_PREF_INTERVAL_DEFAULT, JO.getInt("default_interval"));
            editor.apply();


        } catch (JSONException e) {
            textViewStatusMessage.setText("Network Error");
        }

    }

    /**
     * Maps the service's result codes: 1 carries the JSON under "jsonresult" and 2 carries the GPS
     * state under "GpsStatus". Any other code passes a non-JSON error text, which updateView turns
     * into "Network Error".
     */
    class MyResultReceiver extends ResultReceiver {
        public MyResultReceiver(Handler handler) {
            super(handler);
        }
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 1) {
                runOnUiThread(new UpdateUI(resultData.getString("jsonresult")));
            } else if (resultCode == 2) {
                runOnUiThread(new UpdateUISystemMessage("GPS", resultData.getString("GpsStatus")));
            } else {
                runOnUiThread(new UpdateUI("Error: Result Received witch errorCode: "+ resultCode ));
            }

        }
    }

    /**
     * All the work happens in this constructor, which runs on the thread that creates the object
     * before runOnUiThread receives it; run() does nothing.
     */
    class UpdateUISystemMessage implements Runnable {

        public UpdateUISystemMessage(String updateType, String gpsStatus) {

            if ( myGpsTimer != null) {
                    myGpsTimer.cancel();
            }

            // Status "1" starts a 10 s countdown (10 * 1000 ms), and another "1" before it fires
            // cancels and restarts it. Any other status hides the warning and leaves the timer
            // cancelled. A null status throws NullPointerException.
            if ( gpsStatus.equals("1") ) {
                myGpsTimer = new Timer();
                myGpsTimerTask = new MyGpsTimerTask();
                myGpsTimer.schedule(myGpsTimerTask,Constants.INTERVAL_NO_GPS_SIGNAL *1000 );
            } else {
                textViewGpsWarning.setVisibility(View.GONE);
            }

        }
        public void run() {
        }
    }


    /**
     * Runs on the Timer thread, so the view change is posted to the UI thread, and it shows the
     * warning only while the stored running flag is "1".
     */
    class MyGpsTimerTask extends TimerTask {
        @Override
        public void run() {

            // Aici e practic partea de update....
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isMyServiceIsRunning()){
                        textViewGpsWarning.setVisibility(View.VISIBLE);
                    } else {
                        textViewGpsWarning.setVisibility(View.GONE);
                    }

                }

            });

        }
    }

    /**
     * Saves the raw reply as the last JSON, then renders it. As with UpdateUISystemMessage, the
     * work is done in the constructor and run() is empty.
     */
    class UpdateUI implements Runnable {

        public UpdateUI(String updateString) {
            SharedPreferences settings  = getSharedPreferences(Constants.SHARE_PREF, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(Constants.SHARE_PREF_TRACK_LAST_JSON, updateString);
            editor.apply();
            updateView(updateString);
        }
        public void run() {
        }
    }

    /**
     * Rebinds the views and the static fields, then restores state. With the running flag set, it
     * renders the stored last JSON again and locks the key field; otherwise it logs out and clears
     * both text views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        trackKey = findViewById(R.id.trackKey);

        loginButton = findViewById(R.id.loginButton);
        logoutButton = findViewById(R.id.logoutButton);


        trackDetaisTextView = findViewById(R.id.trackDetaisTextView);

        textViewHomeMemoTop = findViewById(R.id.textViewHomeMemoTop);


        textViewGpsWarning = findViewById(R.id.textViewGpsWarning);
        textViewGpsWarning.setVisibility(View.GONE);

        if ( myGpsTimer != null ) {
            myGpsTimer.cancel();
        }

        textViewStatusMessage = findViewById(R.id.textViewStatusMessage);



        // The receiver travels inside the intent, so each startService from this activity hands
        // the service this activity's receiver.
        serviceIntent = new Intent(getApplicationContext(), MyService.class);
        resultReceiver = new MyResultReceiver(null);
        serviceIntent.putExtra("receiver", resultReceiver);


        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if ( isMyServiceIsRunning()) {
                SharedPreferences settings = getSharedPreferences(Constants.SHARE_PREF, MODE_PRIVATE);
                // The default "0" is not a JSON object, so when no reply is stored the status view
                // shows "Network Error".
                updateView(settings.getString(Constants.SHARE_PREF_TRACK_LAST_JSON, "0"));
                disableEditText();
        } else {
            logout();
            trackDetaisTextView.setText("");
            textViewStatusMessage.setText("");
        }

        // Runs after both branches, so the key field is refilled from preferences either way.
        loadTrackKey();

    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer discards a pending GPS warning task, so it cannot fire after the
        // activity is gone.
        if ( myGpsTimer != null ) {
            myGpsTimer.cancel();
        }
        super.onDestroy();
    }


    /**
     * Asks the system for running services and compares class names; unlike isMyServiceIsRunning,
     * it ignores the stored flag.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Upper-cases the key, so "ab12" becomes "AB12" in the field, and saves the field text before
     * starting login.
     */
    public void onloginButtonClick(View v) {
        String s = trackKey.getText().toString();

        if ( !  ( s.equals(s.toUpperCase()))) {
            s = s.toUpperCase();
            trackKey.setText(s);
        }

        SharedPreferences settings  = getSharedPreferences(Constants.SHARE_PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(Constants.SHARE_PREF_TRACKKEY, trackKey.getText().toString());
        editor.apply();

        onloginButtonClickExecute();

    }

    /**
     * Returns early while any permission is missing, and the request callback calls this method
     * again, so each grant moves on to the next check. With GPS off it shows the settings dialog
     * and stops, and nothing runs login again after the user enables GPS. The service is started
     * only when the system does not list it as running.
     */
    public void onloginButtonClickExecute() {

        if (checkRuntimePermissions()) {


            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
            boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!statusOfGPS) {
                showGPSDisabledAlertToUser();
                return;
            }

            if (!isMyServiceRunning(MyService.class)) {
                disableEditText();
                textViewStatusMessage.setText("Connecting ...");
                trackDetaisTextView.setText("");
                startService(serviceIntent);
            }
        }

    }

    public void onlogoutButtonClick(View v) {
        textViewStatusMessage.setText("");
        trackDetaisTextView.setText("");
        logout();
    }

    /**
     * Unlocks the key field, stops the service and clears the stored last JSON; the stored route
     * details and track key are kept.
     */
    public void logout() {
        enableEditText();
        if ( serviceIntent != null ) {
            stopService(serviceIntent);
        }

        SharedPreferences settings  = getSharedPreferences(Constants.SHARE_PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(Constants.SHARE_PREF_TRACK_LAST_JSON, "");
        editor.apply();
        trackDetaisTextView.setText("");
    }

    /**
     * Locks the key field and swaps the login button for logout, and enableEditText reverses each
     * change.
     */
    private void disableEditText() {

        trackKey.setEnabled( false );
        // TYPE_NULL keeps the soft keyboard closed for the locked field.
        trackKey.setInputType( InputType.TYPE_NULL );

        textViewHomeMemoTop.setVisibility(View.GONE);

        loginButton.setVisibility(View.GONE);
        logoutButton.setVisibility(View.VISIBLE);

    }

    private void enableEditText() {
        trackKey.setEnabled( true );
        trackKey.setInputType( InputType.TYPE_TEXT_VARIATION_PERSON_NAME );

        textViewHomeMemoTop.setVisibility(View.VISIBLE);

        loginButton.setVisibility(View.VISIBLE);
        logoutButton.setVisibility(View.GONE);
    }


    /**
     * Fills the key field from preferences, or leaves it empty when no key was saved.
     */
    public void loadTrackKey() {

        SharedPreferences settings = getSharedPreferences(Constants.SHARE_PREF, MODE_PRIVATE);
        text = settings.getString(Constants.SHARE_PREF_TRACKKEY, "");
        trackKey.setText(text);


    }

    /**
     * Checks INTERNET first, then fine location, then background location on Android 10 and up. It
     * requests the first missing one and returns false, and returns true only when all that apply
     * are granted. On Android 10 and up, a missing fine location requests fine and background
     * together.
     */
    public boolean checkRuntimePermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.
            requestPermissions( new String[]{Manifest.permission.INTERNET}, MY_PERMISSIONS_REQUEST_INTERNET );
        } else {
            if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                } else if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, MY_PERMISSIONS_REQUEST_BACKGROUNDLOCATION);

                } else {
                    // All ok, permissions are granted and I can continue :-)
                    return true;
                }
            } else {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // No explanation needed, we can request the permission.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);

                } else {// All ok, permissions are granted and I can continue :-)
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * The dialog cannot be dismissed by cancelling. The positive button opens the system location
     * settings, and Cancel only dismisses it.
     */
    private void showGPSDisabledAlertToUser(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setCancelable(false)
                .setPositiveButton("Goto Settings Page To Enable GPS",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Reads the stored running flag, defaulting to "0"; this class reads the flag but never writes
     * it.
     */
    public boolean isMyServiceIsRunning() {
        SharedPreferences settings  = getSharedPreferences(Constants.SHARE_PREF, MODE_PRIVATE);
        myServiceIsRunning = settings.getString(Constants.SHARE_PREF_SERVICE_IS_RUNNING, "0");
        if ( myServiceIsRunning.equals("1") ) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Only grantResults[0] is checked, and for the combined fine and background request that is
     * fine location, so background is requested again on the next pass. A grant runs login again,
     * while a denial or an empty result opens PermissionActivity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_INTERNET:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    onloginButtonClickExecute();
                } else
                {
                    Intent intent = new Intent (this,PermissionActivity.class);
                    startActivity (intent);
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_LOCATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    onloginButtonClickExecute();
                } else
                {
                    Intent intent = new Intent (this,PermissionActivity.class);
                    startActivity (intent);
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_BACKGROUNDLOCATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    onloginButtonClickExecute();
                } else
                {
                    Intent intent = new Intent (this,PermissionActivity.class);
                    startActivity (intent);
                }
                return;
            }
        }
    }



}
