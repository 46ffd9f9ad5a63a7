/*
 * Runs the real MyService end to end. A JDK HttpServer always answers MainActivityTest.REPLY, with
 * a status that each test can set. setUp points sync.url at the server's free port and taps Start,
 * so each test only starts the service from the intent the activity sent. The test advances the
 * main looper's clock by hand to trigger the scheduled resends, while the HTTP calls run on real
 * worker threads, hence the waits.
 */
package ro.brivono.track;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** MyService and MainActivity's receiver, against an HTTP endpoint on localhost that records the forms. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    /**
     * Written by the server's threads and read by the test thread, hence a thread-safe list.
     */
    private final List<String> forms = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server's threads read the value that a test sets.
     */
    private volatile int httpStatus = 200;
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 uses its default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            forms.add(new String(exchange.getRequestBody().readAllBytes()));
            // REPLY.length() equals its byte count because REPLY is ASCII. A 500 status still
            // sends the body, but the app then fails when reading it.
            exchange.sendResponseHeaders(httpStatus, MainActivityTest.REPLY.length());
            exchange.getResponseBody().write(MainActivityTest.REPLY.getBytes());
            exchange.close();
        });
        server.start();
        // MyService reads this property on every send, so it must be set before the service
        // starts.
        System.setProperty("sync.url", "http://localhost:" + server.getAddress().getPort() + "/");
        activity = TrackRun.open();
        ((EditText) activity.findViewById(R.id.trackKey)).setText("abc123");
        TrackRun.tapStart(activity);
    }

    @After
    public void tearDown() {
        System.clearProperty("sync.url");
        server.stop(0);
    }

    private String runningFlag() {
        return activity.getSharedPreferences(Constants.SHARE_PREF, Context.MODE_PRIVATE).getString(Constants.SHARE_PREF_SERVICE_IS_RUNNING, null);
    }

    private static String status() {
        return MainActivity.textViewStatusMessage.getText().toString();
    }

    /** Advances the clock to one second before the next send, checks that none went, then to it. */
    private void awaitSendAfter(int seconds) throws InterruptedException {
        // Idling seconds-1 must run no send. The 200 ms real sleep gives any early send's worker
        // time to reach the server before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 1));
        Thread.sleep(200);
        assertEquals(1, forms.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TrackRun.awaitReply();
    }

    @Test
    public void serviceSendsKeyAndFixEveryIntervalWhileFlaggedRunning() throws InterruptedException {
        ServiceController<MyService> service = TrackRun.startService(activity);
        assertEquals("1", runningFlag());
        TrackRun.awaitReply();
        assertEquals("key=ABC123&lat=&lng=", forms.get(0));
        assertEquals("Tracking ABC123", status());
        // Forced visible, so the test can see the fix's "0" status hide it.
        MainActivity.textViewGpsWarning.setVisibility(View.VISIBLE);
        TrackRun.feedFix(44.43, 26.1);
        assertEquals(View.GONE, MainActivity.textViewGpsWarning.getVisibility());

        awaitSendAfter(30); // the reply's default_interval
        // The resend carries the fix that was fed before it.
        assertEquals("key=ABC123&lat=44.43&lng=26.1", forms.get(1));
        service.destroy();
        assertEquals("0", runningFlag());
        // After destroy, even the retry interval passes with no further send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Constants.INTERVAL_RETRY));
        assertEquals(2, forms.size());
    }

    @Test
    public void failedSendShowsNetworkErrorAndRetriesLater() throws InterruptedException {
        // A 500 status makes the app's read of the response throw, so the service reports a null
        // reply.
        httpStatus = 500;
        TrackRun.startService(activity);
        TrackRun.awaitReply();
        assertEquals("Network Error", status());

        awaitSendAfter(Constants.INTERVAL_RETRY);
        assertEquals(2, forms.size());
    }
}
