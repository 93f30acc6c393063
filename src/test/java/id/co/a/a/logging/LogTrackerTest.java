/*
 * Tests LogTracker end to end: events are written as JSON lines to a local file, the file is
 * rotated once it passes a size limit, and rotated files are uploaded to a local HttpServer and
 * deleted when the upload succeeds. The /log handler records every upload body and Authorization
 * header in thread-safe lists. It answers with whatever status the test last set, so an upload can
 * be made to fail and later succeed. waitFor pumps the main looper while polling, because the file
 * and network work finishes asynchronously.
 */
package id.co.a.a.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import id.co.a.file.TimeBasedFileRotator;
import id.co.a.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the layer needs no app start
public class LogTrackerTest {

    /**
     * The live log file; rotated copies are named babe.log followed by a dot and digits, which is
     * what rotatedFiles counts.
     */
    private static final String FILE = "babe.log";

    private HttpServer server;
    private final List<String> uploads = new CopyOnWriteArrayList<>();
    private final List<String> authorizations = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server's thread reads it while the test thread changes it between
     * uploads.
     */
    private volatile int status = 200;
    private Context context;
    private String logUrl;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        logUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
        server.createContext("/log", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream is = exchange.getRequestBody()) {
                is.transferTo(in);
            }
            uploads.add(in.toString("UTF-8"));
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = "{}".getBytes("UTF-8");
            // A length of -1 sends an error response with no body at all; on 200 the body is an
            // empty JSON object of its exact length.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Every argument except the size limit is fixed, so the Authorization header can be checked
     * against the 7 and babe given here.
     */
    private LogTracker tracker(long maxSize) {
        return new LogTracker(context, FILE, new JsonLogFormatter(), maxSize,
                new TimeBasedFileRotator(context, 3), logUrl, 7, "babe", "u1", "icu");
    }

    private int rotatedFiles() {
        // The pattern needs a dot and digits after babe.log, so the live file itself is never
        // counted.
        return FileUtils.listFiles(context, "babe[\\.]log[\\.][0-9]+", null).length;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to about ten seconds, idling the main looper each round, then asserts, so a
        // timeout fails while the condition is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void linesAreWrittenRotatedAndUploaded() throws Exception {
        // With a limit of 60 the first line stays in the live file and, as the later comment says,
        // the second pushes it past the limit.
        LogTracker tracker = tracker(60);
        tracker.log("KNav", 1);
        // Waits until the first line has reached the file; each line is a JSON object whose first
        // field is t.
        waitFor(() -> FileUtils.read(context, FILE).startsWith("{\"t\":"));
        assertTrue(FileUtils.read(context, FILE).contains("\"e\":\"KNav\""));

        // the second line passes maxSize: the file is rotated and uploaded, then deleted
        tracker.log("KClick", 2);
        waitFor(() -> uploads.size() == 1 && rotatedFiles() == 0);
        String body = uploads.get(0);
        assertTrue(body, body.startsWith("[{") && body.contains("\"e\":\"KNav\"") && body.contains("\"e\":\"KClick\""));
        // The body is a JSON array holding both rotated lines, and the whole of it must parse as
        // valid JSON.
        assertTrue(JsonLogFormatter.isValidJson(body));
        // The header value is URL-encoded, so aid=7;app=babe appears as aid%3D7%3Bapp%3Dbabe,
        // taken from the constructor's 7 and babe.
        assertTrue(authorizations.get(0).startsWith("aid%3D7%3Bapp%3Dbabe"));
        // Once it has been rotated, the live file is left empty.
        assertEquals(0, FileUtils.fileSize(context, FILE));
    }

    @Test
    public void eventWrittenWhileAnUploadIsInFlightIsUploadedNext() throws Exception {
        LogTracker tracker = tracker(10);
        // each line passes maxSize; the second comes while the first one's upload is under way
        tracker.log("KNav", 1);
        tracker.log("KClick", 2);
        waitFor(() -> uploads.size() == 2 && rotatedFiles() == 0);
        // The first upload carries KNav alone: KClick went into a later rotation instead of being
        // added to the file that was being sent.
        assertTrue(uploads.get(0), uploads.get(0).contains("\"e\":\"KNav\"") && !uploads.get(0).contains("KClick"));
        assertTrue(uploads.get(1), uploads.get(1).contains("\"e\":\"KClick\""));
    }

    @Test
    public void failedUploadIsRetriedLater() throws Exception {
        // From now on every request gets 500, so the first upload fails.
        status = 500;
        LogTracker tracker = tracker(10);
        tracker.log("KShare", 3);
        waitFor(() -> uploads.size() == 1);
        // About 400 ms more of idling gives the tracker time to handle the failure before the test
        // checks that the rotated file was kept.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One rotated file left means the failed upload did not delete it.
        assertEquals(1, rotatedFiles());

        status = 200;
        // With the server answering 200 again, forceSend asks for the pending rotated file to be
        // sent now.
        tracker.forceSend(LogTracker.sendForced, false);
        waitFor(() -> uploads.size() == 2 && rotatedFiles() == 0);
        assertTrue(uploads.get(1).contains("\"e\":\"KShare\""));
        // The retried request's Authorization header carries new=1, encoded as new%3D1.
        assertTrue(authorizations.get(1).contains("new%3D1"));
    }
}
