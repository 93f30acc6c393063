/*
 * Runs a small HTTP server on a free loopback port, so tests can load through the app's real
 * network code. Every request is logged in requests and answered from replies by longest path
 * prefix, with the status held in status. Paths ending in /init always get a locale manifest that
 * names this server. pointApp resets the app's static state, stores this host and loads that
 * manifest, so the app's API, asset and log URLs all lead here. It must run before any load under
 * test.
 */
package id.co.quavinia.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import id.co.a.util.ResultCode;
import id.co.quavinia.util.Managers;
import id.co.talrolor.core.edition.LocaleLoader;
import id.co.talrolor.core.edition.ManifestCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test support: a news API on 127.0.0.1 whose manifest names itself (API base /api, assets
 * /assets/, log /log), and the app pointed at it the way the app does it: the "api_host"
 * preference, then the locale manifest download.
 */
public class LoopbackApi {

    /** Requests seen, as "METHOD path" with the body after a space for posts. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Replies by path prefix; the longest matching prefix answers. Missing: 404. */
    public final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Sent with every matched reply except the manifest. It is volatile because the server's
     * handler thread reads what the test thread writes.
     */
    public volatile int status = 200;
    private final HttpServer server;

    public LoopbackApi() throws Exception {
        // Port 0 lets the system pick any free port; the real port is read back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String host = "127.0.0.1:" + server.getAddress().getPort();
        final String manifest = "{\"error\":0,\"countries\":[{\"name\":\"Indonesia\",\"code\":\"ID\",\"languages\":[{"
                + "\"code\":\"id\",\"locale_id\":\"id-id\","
                + "\"api\":{\"host\":\"" + host + "\",\"port\":\"80\",\"secured\":false,\"base_uri\":\"/api\"},"
                + "\"assets\":{\"source\":\"http://" + host + "/assets/\",\"cdn\":\"\",\"use_cdn\":false},"
                + "\"news\":{\"url\":\"http://" + host + "/news/\"},\"log\":{\"url\":\"http://" + host + "/log\"}}]}]}";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            // The body is read in full before anything is logged or answered, so posted data
            // appears in the request log.
            try (InputStream is = exchange.getRequestBody()) {
                is.transferTo(in);
            }
            requests.add(exchange.getRequestMethod() + " " + path + (in.size() > 0 ? " " + in.toString("UTF-8") : ""));
            String reply = path.endsWith("/init") ? manifest : null;
            String best = "";
            for (String prefix : replies.keySet()) {
                // With prefixes /a/ and /a/b/, for example, the path /a/b/c matches both and the
                // longer /a/b/ answers. A manifest reply skips the search.
                if (reply == null && path.startsWith(prefix) && prefix.length() > best.length()) {
                    best = prefix;
                }
            }
            if (best.length() > 0) {
                reply = replies.get(best);
            }
            // A path with no matching prefix gets 404 whatever status says.
            int code = reply == null ? 404 : (path.endsWith("/init") ? 200 : status);
            byte[] body = (reply == null ? "" : reply).getBytes("UTF-8");
            // A length of -1 tells HttpServer that no body follows; it is used for the empty 404.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Points a fresh app state at this server: the singletons that hold an earlier test's context
     * are dropped, the host preference is set and the locale manifest is loaded.
     */
    public void pointApp(Context context) throws Exception {
        TestBabeApplication.resetStatics();
        // commit stores the host before returning, so it is in place when Managers.reinit runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("api_host", host()).commit();
        Managers.reinit(context);

        // The array lets the anonymous callback hand back its result; it stays null until either
        // method runs.
        final ResultCode[] done = new ResultCode[1];
        new LocaleLoader(Managers.getPrefManager().getManifestUrl(context), new ManifestCallback() {
            @Override
            public void onLocalesAvailable(LocaleLoader aLoader, int aNumLocales) {
                done[0] = ResultCode.KErrNone;
            }

            @Override
            public void onLocaleError(LocaleLoader aLoader, ResultCode aError) {
                done[0] = aError;
            }
        }, null, context).requestManifest(true);
        waitFor(() -> done[0] != null);
        // The result code is the failure message, so a manifest error shows which code came back.
        assertTrue(String.valueOf(done[0]), done[0] == ResultCode.KErrNone);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 passes of 20 ms make the ten seconds. Each pass first idles the main looper, so
        // callbacks posted to the main thread can run and change the condition.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
