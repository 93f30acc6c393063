/*
 * Tests LocaleLoader's manifest download against a loopback /init context whose reply each test
 * may change before loading. The test sets the manifest text and status, and hits counts the
 * downloads. load clears both result fields, calls requestManifest and runs the main looper until
 * the callback reports a locale count or an error. The tests then read the URLs derived from the
 * manifest through LocalePrefs, LocaleUrls and UrlManager. They also check when a second download
 * happens, the fallback to the stored manifest, and the errors when none is stored.
 */
package id.co.talrolor.core.edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import id.co.a.util.ResultCode;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the layer needs no app start
public class LocaleLoaderTest {

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * volatile because the test thread writes it and the server thread reads it; manifest is
     * volatile for the same reason.
     */
    private volatile int status = 200;
    private Context context;
    private String base;
    private volatile String manifest;

    /** What the loader reported: the locale count, or the error. */
    private Integer locales;
    private ResultCode error;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "127.0.0.1:" + server.getAddress().getPort();
        manifest = "{\"error\":0,\"countries\":[{\"name\":\"Indonesia\",\"code\":\"ID\",\"languages\":[{"
                + "\"code\":\"id\",\"locale_id\":\"id-id\","
                + "\"api\":{\"host\":\"" + base + "\",\"port\":\"80\",\"secured\":false,\"base_uri\":\"/api\"},"
                + "\"assets\":{\"source\":\"http://" + base + "/assets/\",\"cdn\":\"\",\"use_cdn\":false},"
                + "\"news\":{\"url\":\"http://" + base + "/news/\"},\"log\":{\"url\":\"http://" + base + "/log\"}}]}]}";
        server.createContext("/init", exchange -> {
            hits.incrementAndGet();
            byte[] body = manifest.getBytes("UTF-8");
            // A length of -1 means the reply has no body, so the 404 reply carries only its
            // status.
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

    private void load(String url, boolean force) throws InterruptedException {
        // Cleared so that a result left from the earlier load cannot end this load's wait at once.
        locales = null;
        error = null;
        new LocaleLoader(url, new ManifestCallback() {
            @Override
            public void onLocalesAvailable(LocaleLoader aLoader, int aNumLocales) {
                locales = aNumLocales;
            }

            @Override
            public void onLocaleError(LocaleLoader aLoader, ResultCode aError) {
                error = aError;
            }
        }, null, context).requestManifest(force);
        // Polls at most 500 rounds of 20 ms, about 10 s, draining the main looper where the
        // callback is delivered.
        for (int i = 0; i < 500 && locales == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String closedPortUrl() throws Exception {
        // The port is bound and then closed on return, so the URL points at a port that most
        // likely has nothing listening.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/init";
        }
    }

    @Test
    public void manifestIsDownloadedCachedAndNamesTheLocaleUrls() throws Exception {
        load("http://" + base + "/init", false);
        assertEquals(Integer.valueOf(1), locales);
        assertEquals("id-id", LocalePrefs.getLocaleId(context));
        assertEquals("http://" + base + "/api", LocaleUrls.getSelectedBaseUrl(context));
        assertEquals("http://" + base + "/assets/", LocaleUrls.getAssetsCdnUrl(context, "id-id"));

        // fresh cache: no second download
        load("http://" + base + "/init", false);
        assertEquals(Integer.valueOf(1), locales);
        // Still one hit: the second, unforced load was served from the cache.
        assertEquals(1, hits.get());

        // a forced download to a server that is gone falls back to the cache
        load(closedPortUrl(), true);
        assertEquals(Integer.valueOf(1), locales);
    }

    @Test
    public void languageWithoutApiEntryStillLoads() throws Exception {
        // Removes the api object with its trailing comma; [^}]* is enough because the api object
        // holds no nested braces.
        manifest = manifest.replaceFirst("\"api\":\\{[^}]*\\},", "");
        load("http://" + base + "/init", false);
        assertEquals(Integer.valueOf(1), locales);
        assertEquals("id-id", LocalePrefs.getLocaleId(context));
        // Without an api entry the base URL is empty, while the assets URL still comes through.
        assertEquals("", UrlManager.getBaseUrlForLocale(context, "id-id"));
        assertEquals("http://" + base + "/assets/", UrlManager.getAssetsCdnUrlForLocale(context, "id-id"));
    }

    @Test
    public void languageWithoutAssetsNewsOrLogEntryHasEmptyUrls() throws Exception {
        // Strips the assets object with its leading comma, then the news and log pair, leaving the
        // api entry alone.
        manifest = manifest.replaceFirst(",\"assets\":\\{[^}]*\\}", "").replaceFirst(",\"news\":\\{[^}]*\\},\"log\":\\{[^}]*\\}", "");
        load("http://" + base + "/init", false);
        assertEquals(Integer.valueOf(1), locales);
        assertEquals("http://" + base + "/api", UrlManager.getBaseUrlForLocale(context, "id-id"));
        assertEquals("", UrlManager.getAssetsCdnUrlForLocale(context, "id-id"));
        assertEquals("", UrlManager.getTrackingUrlForLocale(context, "id-id"));
        assertEquals("", UrlManager.getWebUrlForLocale(context, "id-id"));
    }

    @Test
    public void replyWithoutCountriesFallsBackToTheCache() throws Exception {
        load("http://" + base + "/init", false);
        manifest = "{\"error\":0}";
        load("http://" + base + "/init", true);
        // Two hits show that the forced load really downloaded the reply that has no countries.
        assertEquals(2, hits.get());
        assertEquals(Integer.valueOf(1), locales);
        // The earlier manifest's base URL survives, so the reply without countries did not replace
        // the cache.
        assertEquals("http://" + base + "/api", UrlManager.getBaseUrlForLocale(context, "id-id"));
    }

    @Test
    public void unknownLocaleHasNoUrl() throws Exception {
        load("http://" + base + "/init", false);
        assertFalse(LocalePrefs.hasLocaleId(context, "xx-xx"));
        // A locale that is not in the manifest gives an empty base URL.
        assertEquals("", UrlManager.getBaseUrlForLocale(context, "xx-xx"));
    }

    @Test
    public void unreachableServerWithoutCacheIsAnError() throws Exception {
        load(closedPortUrl(), false);
        // A refused connection with nothing cached is reported as KErrHostUnreach.
        assertEquals(ResultCode.KErrHostUnreach, error);
    }

    @Test
    public void missingManifestWithoutCacheIsAnError() throws Exception {
        status = 404;
        load("http://" + base + "/init", false);
        // Any negative result code counts as the failure, and no manifest is stored.
        assertTrue(error != null && error.getValue() < 0);
        assertEquals(null, UrlManager.getManifest(context));
    }
}
