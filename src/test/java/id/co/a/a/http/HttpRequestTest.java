/*
 * Tests HttpRequest against a loopback HttpServer that each test starts on a free port and stops
 * afterwards. The observer writes the reported slot and response, or a failure flag, into fields.
 * waitForResult runs the Robolectric main looper until one of those fields is set, since the
 * callbacks land there. A request is prepared on a slot and then sent on that same slot. The /echo
 * context checks what was sent, and the endless /stream context gives cancel a download that is
 * still running.
 */
package id.co.a.a.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import id.co.a.util.ResultCode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the layer needs no app start
public class HttpRequestTest {

    private HttpServer server;
    private String base;

    /**
     * Null until onComplete runs, so the polling loop can use it as its stop condition.
     */
    private Integer slot;
    private Response2 response;
    private boolean failed;
    /**
     * Released by the first chunk /stream writes, so the cancel test acts while the body is still
     * coming.
     */
    private final CountDownLatch streaming = new CountDownLatch(1);

    private final HttpManagerObserver observer = new HttpManagerObserver() {
        @Override
        public void onFailure(HttpRequest request, int responseCode) {
            failed = true;
        }

        @Override
        public void onProgress(HttpRequest request, int responseCode, double progress) {
        }

        @Override
        public void onComplete(HttpRequest request, int responseCode, Response2 aResponse) {
            slot = responseCode;
            response = aResponse;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port, and backlog 0 takes the default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // echoes the method, the X-Test header and the body
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream is = exchange.getRequestBody()) {
                is.transferTo(in);
            }
            // getFirst gives null when X-Test is absent, so a request without it echoes the word
            // "null".
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test")
                    + " " + in.toString("UTF-8")).getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // sends a chunk every 50 ms for up to 10 s
        server.createContext("/stream", exchange -> {
            // A length of 0 makes the server send a chunked body of unknown length, so the client
            // only sees its end when the server stops.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 200 chunks of 256 bytes, 50 ms apart, keep the body open for about 10 s.
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[256]);
                    out.flush();
                    streaming.countDown();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Uses slot 1 and asserts KErrNone from both prepare and send before waiting up to 500 rounds,
     * about 10 s.
     */
    private void sendAndWait(Request2 request) throws InterruptedException {
        HttpRequest http = new HttpRequest(2, observer);
        assertEquals(ResultCode.KErrNone, http.prepare(1, request));
        assertEquals(ResultCode.KErrNone, http.send(1, false, 3000, 5000));
        waitForResult(500);
    }

    private void waitForResult(int rounds) throws InterruptedException {
        // Each round idles the main looper so that the posted observer callbacks run, then sleeps
        // 20 ms to let the network thread progress.
        for (int i = 0; i < rounds && slot == null && !failed; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void getReportsTheResponseOnItsSlot() throws Exception {
        GetRequest get = new GetRequest(base + "/echo");
        get.getHeaders().put("X-Test", "hello");
        sendAndWait(get);
        assertEquals(Integer.valueOf(1), slot);
        assertEquals(200, response.getStatusCode());
        // The GET has an empty body, so the echo is "GET", "hello" and an empty string joined by
        // spaces, which leaves the trailing space.
        assertEquals("GET hello ", new String(response.getBody(), "UTF-8"));
    }

    @Test
    public void postSendsItsFormBody() throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("news_id", "42");
        form.put("status", "a b");
        sendAndWait(new PostRequest(base + "/echo", form));
        assertEquals(200, response.getStatusCode());
        // LinkedHashMap keeps insertion order, so the form encodes as news_id then status, and the
        // space in "a b" becomes '+'.
        assertEquals("POST null news_id=42&status=a+b", new String(response.getBody(), "UTF-8"));
    }

    @Test
    public void cancelStopsADownloadInProgress() throws Exception {
        HttpRequest http = new HttpRequest(1, observer);
        http.prepare(0, new GetRequest(base + "/stream"));
        http.send(0, false, 3000, 5000);
        assertTrue(streaming.await(5, TimeUnit.SECONDS));
        http.cancel();
        // the 10 s body is left unread: the slot reports its failure within 3 s
        waitForResult(150);
        assertTrue(failed);
        // onComplete must not run after a cancel, so the response field stays null.
        assertEquals(null, response);
    }
}
