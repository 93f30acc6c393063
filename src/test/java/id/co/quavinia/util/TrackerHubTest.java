/*
 * Drives TrackerHub against a LoopbackApi server that answers /log and /api/log/crash with canned
 * bodies. The server keeps each request as text that begins with its method and path. Each test
 * sets the analytics switch or installs the crash handler, then triggers a send. It polls
 * LoopbackApi.waitFor until the awaited POST count is reached, or, where nothing should arrive,
 * until a fixed delay passes, and then counts the POSTs by path.
 */
package id.co.quavinia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import id.co.a.a.logging.LogTracker;
import id.co.a.util.FileUtils;
import id.co.quavinia.core.LoopbackApi;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackerHubTest {

    private LoopbackApi api;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        api = new LoopbackApi();
        api.replies.put("/log", "{}");
        api.replies.put("/api/log/crash", "{\"error\":0}");
        api.pointApp(context);
    }

    @After
    public void tearDown() {
        // Stopped after every test; setUp builds a new server, so each test starts with an empty
        // request list.
        api.stop();
    }

    /**
     * The space after the path stops a longer path that merely begins with it from being counted.
     */
    private long posts(String path) {
        return api.requests.stream().filter(r -> r.startsWith("POST " + path + " ")).count();
    }

    @Test
    public void eventIsLoggedAndUploadedToTheLocalesLogUrl() throws Exception {
        Managers.getPrefManager().setAnalyticsSwitch(true);
        TrackerHub.logEvent2(context, TrackerHub.AnalyticsEvent.KClick, 1.0, Collections.singletonMap("loc", "home"));
        TrackerHub.sendBabeLog(context, LogTracker.sendForced);
        // The upload happens off the test thread, so the count is polled rather than read at once.
        LoopbackApi.waitFor(() -> posts("/log") == 1);
        String upload = api.requests.stream().filter(r -> r.startsWith("POST /log ")).findFirst().get();
        // The upload text is the assertion message, so a failure prints it; KClick must appear as
        // "e":"click" and the map value as home.
        assertTrue(upload, upload.contains("\"e\":\"click\"") && upload.contains("home"));
    }

    @Test
    public void nothingIsLoggedWhileTheServerSwitchIsOff() throws Exception {
        Managers.getPrefManager().setAnalyticsSwitch(false);
        TrackerHub.logEvent2(context, TrackerHub.AnalyticsEvent.KNav, 0.0, null);
        TrackerHub.sendBabeLog(context, LogTracker.sendForced);
        // Nothing is expected, so waitFor only lets 500 ms pass before the count is checked as
        // zero.
        final long until = System.currentTimeMillis() + 500;
        LoopbackApi.waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(0, posts("/log"));
    }

    @Test
    public void crashIsKeptUntilTheServerTookIt() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Cleared first and restored in finally, so whatever installExceptionHandler installs is
        // dropped again after the crash is fed to it.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            TrackerHub.installExceptionHandler(context);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }

        // With a 500 reply the first send reaches the server, but the crash stays stored.
        api.status = 500;
        TrackerHub.sendCrashReport(context);
        LoopbackApi.waitFor(() -> posts("/api/log/crash") == 1);
        api.status = 200;
        TrackerHub.sendCrashReport(context);
        // crash_report.txt reads back empty only after a 200 reply, which makes two posts in all.
        LoopbackApi.waitFor(() -> FileUtils.read(context, "crash_report.txt").isEmpty());
        assertEquals(2, posts("/api/log/crash"));
        assertTrue(api.requests.get(api.requests.size() - 1).contains("boom"));

        // sent: nothing is left to send
        TrackerHub.sendCrashReport(context);
        final long until = System.currentTimeMillis() + 300;
        LoopbackApi.waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(2, posts("/api/log/crash"));
    }
}
