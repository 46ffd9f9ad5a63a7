/*
 * Reports the device's GPS position to the sync server from a foreground service. onStartCommand
 * takes the activity's ResultReceiver from the intent, marks the run in shared preferences,
 * subscribes to GPS updates and sends once. Each send reads the key and the last fix on the main
 * thread, posts the form on a new worker thread, and hands the reply back through handler. deliver
 * then reports it and schedules the next sendTask. Location callbacks, sends and deliveries all
 * run on the main looper, and onDestroy clears running so that a reply still in flight schedules
 * nothing.
 */
package ro.brivono.track;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Listens to the GPS and sends the stored track key with the latest fix to the sync server, at
 * once and then every stored interval. Replies (code 1) and the GPS state (code 2) go to the
 * activity's receiver on the main thread; the network call runs on a worker thread.
 */
public class MyService extends Service implements LocationListener {
    /**
     * The same id creates the channel (API 26 and up) and builds the notification, so the two must
     * match.
     */
    private static final String CHANNEL_ID = "tracking";

    /**
     * Bound to the main looper, so the worker's reply and every timed resend run on the main
     * thread, in turn with location callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One reused instance, so each postDelayed and the removeCallbacksAndMessages in onDestroy
     * refer to the same scheduled send.
     */
    private final Runnable sendTask = new Runnable() {
        public void run() {
            send();
        }
    };
    /**
     * Set from the start intent and used without a null check by sendGpsStatus and deliver, so the
     * intent must carry the "receiver" extra.
     */
    private ResultReceiver receiver;
    private LocationManager locationManager;
    /**
     * Null until the first onLocationChanged; until then send posts empty lat and lng.
     */
    private Location lastLocation;
    /**
     * Checked by deliver, so a reply that arrives after onDestroy neither reports nor reschedules.
     */
    private boolean running;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not offered.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        receiver = intent.getParcelableExtra("receiver");
        running = true;
        // MainActivityTest shows a reopened activity redraws the last stored reply only while this
        // flag is "1".
        setRunningFlag("1");
        // Android requires a non-zero notification id for startForeground.
        startForeground(1, buildNotification());

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // At most one update per 1000 ms and no minimum distance; callbacks come on this thread's
        // looper, the main one.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        // "1" means no fix yet; the first onLocationChanged sends "0".
        sendGpsStatus("1");

        // The first send goes out at once, before any fix, so MyServiceTest's first form is
        // "key=ABC123&lat=&lng=".
        send();
        // If the process is killed, the system does not restart the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a reply that the worker has already posted does nothing in deliver.
        running = false;
        // Drops the pending sendTask and any reply runnable not yet run; a worker still in its
        // HTTP call may post later, and running turns that post into a no-op.
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        setRunningFlag("0");
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        // Every fix reports "0", which hides the activity's GPS warning.
        sendGpsStatus("0");
    }

    @Override
    public void onProviderDisabled(String provider) {
        // lastLocation is kept, so later sends repeat the last known position while the activity
        // shows the no-fix state.
        sendGpsStatus("1");
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Reads the settings and the fix on the main thread into final locals, so the worker never
     * touches lastLocation. For example, 44.43 and 26.1 give "&lat=44.43&lng=26.1", using Java's
     * double text.
     */
    private void send() {
        SharedPreferences settings = getSharedPreferences(Constants.SHARE_PREF, MODE_PRIVATE);
        // The "sync.url" system property overrides the build-time URL; the tests point it at a
        // localhost server.
        final String url = System.getProperty("sync.url", BuildConfig.SYNC_URL);
        // If no key is stored, an empty key is still sent.
        final String key = settings.getString(Constants.SHARE_PREF_TRACKKEY, "");
        final String fix = lastLocation == null ? "&lat=&lng="
                : "&lat=" + lastLocation.getLatitude() + "&lng=" + lastLocation.getLongitude();
        // A fresh thread for each send; the result is posted back to handler rather than delivered
        // here, so all receiver calls and scheduling stay on the main thread.
        new Thread(new Runnable() {
            public void run() {
                String reply;
                try {
                    reply = post(url, "key=" + URLEncoder.encode(key, "UTF-8") + fix);
                } catch (IOException e) {
                    // Any I/O failure becomes null, including the exception HttpURLConnection
                    // throws when reading an error status such as 500. deliver treats null as a
                    // failed send.
                    reply = null;
                }
                final String result = reply;
                handler.post(new Runnable() {
                    public void run() {
                        deliver(result);
                    }
                });
            }
        }).start();
    }

    /** A null reply is a failed send: code 0 makes the screen show "Network Error". */
    private void deliver(String reply) {
        if (!running) {
            return;
        }
        int seconds;
        if (reply == null) {
            receiver.send(0, null);
            // After a failure the next try comes Constants.INTERVAL_RETRY seconds later.
            seconds = Constants.INTERVAL_RETRY;
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("jsonresult", reply);
            receiver.send(1, bundle);
            // Read after the receiver has stored the reply's default_interval.
            seconds = getSharedPreferences(Constants.SHARE_PREF, MODE_PRIVATE)
                    .getInt(Constants.SHARE_PREF_INTERVAL_DEFAULT, Constants.INTERVAL_DEFAULT);
        }
        // Each delivered reply schedules exactly one next send; for example, a default_interval of
        // 30 gives 30000 ms. The 1000L makes the product a long.
        handler.postDelayed(sendTask, seconds * 1000L);
    }

    /**
     * Sends the form as a UTF-8 body and returns the whole response body as one string, or "" when
     * the body is empty. The finally block disconnects even when a call throws.
     */
    private static String post(String address, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            // The \A delimiter matches only at the start of input, so next() returns the entire
            // stream as a single token.
            Scanner reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return reply.hasNext() ? reply.next() : "";
        } finally {
            connection.disconnect();
        }
    }

    private void sendGpsStatus(String gpsStatus) {
        Bundle bundle = new Bundle();
        bundle.putString("GpsStatus", gpsStatus);
        receiver.send(2, bundle);
    }

    private void setRunningFlag(String value) {
        // apply writes to disk in the background, but readers of these preferences in this process
        // see the value at once.
        SharedPreferences.Editor editor = getSharedPreferences(Constants.SHARE_PREF, MODE_PRIVATE).edit();
        editor.putString(Constants.SHARE_PREF_SERVICE_IS_RUNNING, value);
        editor.apply();
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is accepted by Android, so this runs on every
            // start; low importance keeps the ongoing notification silent.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.tracking_notification))
                .build();
    }
}
