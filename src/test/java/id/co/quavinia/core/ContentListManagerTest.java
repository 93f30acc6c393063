/*
 * Tests the paged news list loading of ContentListManager against LoopbackApi. Each test registers
 * canned JSON replies by path prefix, starts a load and waits on the main looper for its callback.
 * The server's request log then shows which cursor each later page asked for, taken from the
 * previous reply's "pos" field. setUp gives every test a fresh server and app state, and tearDown
 * frees the port.
 */
package id.co.quavinia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import id.co.quavinia.core.callback.ContentCallback;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.util.ErrorCode;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentListManagerTest {

    private LoopbackApi api;
    private Context context;
    /**
     * Set by whichever callback fires; loadLatest clears both first, so a wait sees only the
     * current call's outcome.
     */
    private List<JContentItem> items;
    private ErrorCode error;

    /**
     * One list entry in category 2 as JSON, labelled "l" plus the id, so 1001 gives "l1001"; the
     * title is not escaped and must hold no quotes.
     */
    private static String item(long id, String title) {
        return "{\"contentType\":0,\"displayType\":1,\"analytics\":{\"labels\":[\"l" + id + "\"]},"
                + "\"attributes\":{\"id\":" + id + ",\"title\":\"" + title + "\",\"categoryId\":2,\"publisher\":\"P\"}}";
    }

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

    private void loadLatest() throws InterruptedException {
        items = null;
        error = null;
        // Category 2 matches the /category/2/ in every reply key these tests use with this helper.
        ContentListManager.getInstance().loadLatestPage(context, 2, 0, new ContentCallback() {
            @Override
            public void onListLoaded(List<JContentItem> list) {
                items = list;
            }

            @Override
            public void onSingleLoaded(ErrorCode code) {
                error = code;
            }
        });
        LoopbackApi.waitFor(() -> items != null || error != null);
    }

    @Test
    public void articlesArePagedByTheServersCursor() throws Exception {
        // The third entry has no attributes and is expected to be skipped, so three entries give
        // two items.
        api.replies.put("/api/news/category/2/getNew/0/perPage", "{\"items\":[" + item(1001, "First") + "," + item(1002, "Second")
                + ",{\"contentType\":0}],\"pos\":\"1002\"}");
        api.replies.put("/api/news/category/2/getNew/0/lastPos/1002/", "{\"items\":[" + item(1003, "Third") + "],\"pos\":\"1003\"}");

        loadLatest();
        assertEquals(2, items.size());
        JNewsContent first = (JNewsContent) items.get(0);
        assertEquals(1001, first.getNewsAttribute().getId());
        assertEquals("First", first.getNewsAttribute().getTitle());
        assertEquals("l1001", first.getAnalytics().getLabels()[0]);
        String request = api.requests.get(api.requests.size() - 1);
        // The first page has no lastPos, since no cursor exists yet.
        assertTrue(request, request.matches("GET /api/news/category/2/getNew/0/perPage/20/type/\\d/data.json"));

        loadLatest();
        assertEquals("Third", ((JNewsContent) items.get(0)).getNewsAttribute().getTitle());
        // The second page carries the first reply's pos, 1002, as its lastPos.
        assertTrue(api.requests.get(api.requests.size() - 1).contains("/lastPos/1002/"));
    }

    @Test
    public void emptyPageKeepsTheCursor() throws Exception {
        api.replies.put("/api/news/category/2/getNew/0/perPage", "{\"items\":[" + item(1001, "First") + "],\"pos\":\"1001\"}");
        // The empty page's pos 9999 must not become the cursor. Had it done so, the third load
        // would ask for lastPos/9999/, get a 404 and no list.
        api.replies.put("/api/news/category/2/getNew/0/lastPos/1001/", "{\"items\":[],\"pos\":\"9999\"}");
        loadLatest();
        loadLatest();
        loadLatest();
        assertTrue(items.isEmpty());
        assertTrue(api.requests.get(api.requests.size() - 1).contains("/lastPos/1001/"));
    }

    @Test
    public void overlappingLoadsKeepEachFeedsCursor() throws Exception {
        api.replies.put("/api/news/category/3/getNew/0/perPage", "{\"items\":[" + item(1001, "Latest") + "],\"pos\":\"1001\"}");
        api.replies.put("/api/news/popular/category/3/", "{\"items\":[" + item(2001, "Popular") + "],\"pos\":\"2001\"}");
        // Only this path's lastPos 1001 answers. The last load succeeds only if the popular
        // reply's pos 2001 left the latest feed's cursor alone.
        api.replies.put("/api/news/category/3/getNew/0/lastPos/1001/", "{\"items\":[" + item(1002, "Older") + "],\"pos\":\"1002\"}");
        final int[] loaded = new int[1];
        // Counts lists only; an error from either feed leaves the count short, and its wait fails.
        ContentCallback count = new ContentCallback() {
            @Override
            public void onListLoaded(List<JContentItem> list) {
                loaded[0]++;
            }

            @Override
            public void onSingleLoaded(ErrorCode code) {
            }
        };
        // the home screen asks for both feeds before either reply has come back
        ContentListManager.getInstance().loadLatest(context, 0, count);
        ContentListManager.getInstance().loadPopular(context, 0, count);
        LoopbackApi.waitFor(() -> loaded[0] == 2);

        ContentListManager.getInstance().loadLatest(context, 0, count);
        LoopbackApi.waitFor(() -> loaded[0] == 3);
        String request = api.requests.get(api.requests.size() - 1);
        assertTrue(request, request.startsWith("GET /api/news/category/3/getNew/0/lastPos/1001/"));
    }

    @Test
    public void failedOrBrokenRepliesAreErrors() throws Exception {
        // Cut-off JSON under a prefix that every category 2 news path matches.
        api.replies.put("/api/news/category/2/", "{\"items\":[");
        loadLatest();
        assertEquals(ErrorCode.EErrIllegalStructure, error);

        // The status covers every matched reply, so the same body now comes with a 500. The
        // expected error changes from the structure error to the bad-response one.
        api.status = 500;
        loadLatest();
        assertEquals(ErrorCode.EErrBadResponse, error);
    }
}
