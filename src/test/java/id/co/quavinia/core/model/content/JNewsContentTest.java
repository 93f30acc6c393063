/*
 * Checks that JNewsContent loads an article body from the loopback server's assets path and reads
 * it back from the local database once saved. It also checks that a missing article reaches its
 * listener's error callback with the HTTP status.
 */
package id.co.quavinia.core.model.content;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import id.co.quavinia.core.LoopbackApi;
import id.co.quavinia.util.Managers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JNewsContentTest {

    private LoopbackApi api;
    private Context context;
    private String result;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        api = new LoopbackApi();
        api.pointApp(context);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * A bare list entry with only an id and the title "T", so any body must come from loadDetail.
     */
    private JNewsContent listItem(long id) throws Exception {
        return (JNewsContent) JContentItem.fromJson(new JSONObject("{\"contentType\":0,\"displayType\":1,"
                + "\"analytics\":{\"labels\":[]},\"attributes\":{\"id\":" + id + ",\"title\":\"T\"}}"));
    }

    private void loadDetail(final JNewsContent news) throws Exception {
        result = null;
        news.setListener(new JNewsContent.ContentCallback() {
            @Override
            public void onError(int errorCode) {
                result = "error " + errorCode;
            }

            @Override
            public void onLoaded() {
                result = news.getNewsAttribute().getContent();
            }
        });
        // "id-id" is the locale_id in LoopbackApi's manifest.
        news.loadDetail(context, "id-id");
        LoopbackApi.waitFor(() -> result != null);
    }

    @Test
    public void articleBodyIsCachedInTheDatabaseAndReadBack() throws Exception {
        api.replies.put("/assets/1001/data.json", "{\"articles\":[{\"title\":\"T\",\"body\":\"<p>Body</p>\"}]}");
        JNewsContent opened = listItem(1001);
        // History is written before the body loads; the read-back below then runs with no server
        // at all.
        Managers.getSettingsManager().addToHistory(opened);
        loadDetail(opened);
        assertEquals("<p>Body</p>", result);
        assertEquals(1, api.requests.stream().filter(r -> r.contains("/assets/1001/")).count());

        // the same article from a list again: the body comes from SQLite, not the network
        api.stop();
        // With the server stopped any network request fails, so a body here was read locally. A
        // fresh item with the same id is used, so nothing carries over in memory from the first
        // one.
        loadDetail(listItem(1001));
        assertEquals("<p>Body</p>", result);
    }

    @Test
    public void missingArticleIsAnError() throws Exception {
        loadDetail(listItem(1002));
        // No reply is registered for 1002, so the server's 404 arrives as the error code.
        assertEquals("error 404", result);
    }
}
