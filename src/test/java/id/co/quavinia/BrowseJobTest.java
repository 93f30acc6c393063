/*
 * Drives the app's browsing screens under Robolectric against a local news API server, using the
 * RunningApp helpers, and checks what the lists show. Each test opens the app or a category and
 * passes waitFor a supplier that gives null until the wanted rows have loaded. It then asserts on
 * screen text, adapter sizes or the intent a click started. Robolectric only records started
 * activities, so the tests build the target activity from that intent themselves. Paging is tested
 * by scrolling to the last row and waiting for the adapter to grow past its first page of 20.
 */
package id.co.quavinia;

import static id.co.quavinia.RunningApp.click;
import static id.co.quavinia.RunningApp.find;
import static id.co.quavinia.RunningApp.idle;
import static id.co.quavinia.RunningApp.openApp;
import static id.co.quavinia.RunningApp.openCategory;
import static id.co.quavinia.RunningApp.pickCategories;
import static id.co.quavinia.RunningApp.screenText;
import static id.co.quavinia.RunningApp.specialTab;
import static id.co.quavinia.RunningApp.tabList;
import static id.co.quavinia.RunningApp.waitFor;
import static id.co.quavinia.RunningApp.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import id.co.quavinia.adapter.ArticleListAdapter;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.ArticleFocusListActivity;
import id.co.quavinia.ui.activity.ArticleListPagerActivity;
import id.co.quavinia.ui.activity.EventArticleListActivity;
import id.co.quavinia.ui.activity.SelectLocalCityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import technology.mainspring.babenews.R;

/**
 * Browsing the articles as a user does (categories, the home tab's pages, trending topics, the
 * extra menu), against the news API server stand-in (stubs/java/newsapi).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobTest {

    @Test
    public void categoryOpensItsArticlesAndPagesOnAtTheEnd() {
        Activity category = openCategory(pickCategories("Nasional", "Olahraga", "Teknologi"), "Nasional");
        ViewGroup pager = category.findViewById(R.id.pager);
        // The supplier gives null until page 0 shows "Harga cabai", so the latest list has loaded
        // before its text is checked. The checks are that a Nasional article is present and the
        // Olahraga one is absent.
        String latest = waitFor(() -> screenText(pager.getChildAt(0)).contains("Harga cabai") ? screenText(pager.getChildAt(0)) : null);
        assertTrue(latest.contains("Jalur sepeda baru dibuka"));
        assertFalse(latest.contains("Tim muda juara"));

        // The Populer tab takes 20 a page: the category's 21st article comes with the next page.
        withText(category.getWindow().getDecorView(), "Populer").performClick();
        // Populer is page 1 of this pager. Its list is taken only once row 0 has a bound view
        // holder, meaning the first page has arrived.
        RecyclerView list = waitFor(() -> rowText(pager, 1, 0) != null ? (RecyclerView) pager.getChildAt(1).findViewById(R.id.listContainer) : null);
        ArticleListAdapter adapter = (ArticleListAdapter) list.getAdapter();
        assertEquals(20, adapter.getNewsItems().size());
        // Scrolling to the last position asks for the next page. waitFor holds until there are
        // more than 20 items, and the server's single 21st article makes the count exactly 21.
        list.scrollToPosition(adapter.getItemCount() - 1);
        assertEquals(21, (int) waitFor(() -> adapter.getNewsItems().size() > 20 ? adapter.getNewsItems().size() : null));
    }

    @Test
    public void specialTabListsTheCategorysFocusItemsNarrowsThemAndOpensAnArticleList() {
        Activity category = openCategory(pickCategories("Nasional", "Olahraga", "Teknologi"), "Nasional");
        RecyclerView focus = specialTab(category, "Harga Pangan");
        assertTrue(screenText(focus).contains("Jalur Sepeda Jakarta"));
        assertFalse(screenText(focus).contains("Langit Senja"));

        EditText keyword = category.findViewById(R.id.txtSearch);
        keyword.setText("pangan");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The IME search action submits the keyword. The test waits for "Harga Pangan" to remain
        // and "Jalur Sepeda" to be gone, which shows the list was narrowed and not just left
        // unchanged.
        waitFor(() -> screenText(focus).contains("Harga Pangan") && !screenText(focus).contains("Jalur Sepeda") ? true : null);

        click(withText(focus, "Harga Pangan"));
        // The started intent is taken from the shadow and used to build the topic screen by hand.
        Intent open = shadowOf(category).getNextStartedActivity();
        assertEquals(ArticleFocusListActivity.class.getName(), open.getComponent().getClassName());
        Activity topic = Robolectric.buildActivity(ArticleFocusListActivity.class, open).setup().get();
        RecyclerView list = topic.findViewById(R.id.listContainer);
        ArticleListAdapter adapter = (ArticleListAdapter) list.getAdapter();
        // The supplier gives null while the adapter is empty, so the assertion sees the first
        // page's full 20. The scroll-to-end check that follows expects 21, the same as the
        // category test.
        assertEquals(20, (int) waitFor(() -> adapter.getNewsItems().isEmpty() ? null : adapter.getNewsItems().size()));
        list.scrollToPosition(adapter.getItemCount() - 1);
        assertEquals(21, (int) waitFor(() -> adapter.getNewsItems().size() > 20 ? adapter.getNewsItems().size() : null));
    }

    @Test
    public void homeTabsListBeritakuLatestAndPopular() {
        FragmentActivity main = openApp();
        ViewGroup pager = main.findViewById(R.id.view_pager);
        // Page 0 of the home pager is Beritaku, and its first row must be the cycling article.
        assertTrue(waitFor(() -> rowText(pager, 0, 0)).contains("Jalur sepeda baru dibuka"));

        withText(main.getWindow().getDecorView(), "Terbaru").performClick();
        String latest = waitFor(() -> screenText(pager.getChildAt(1)).contains("Tim muda") ? screenText(pager.getChildAt(1)) : null);
        // Page 1 is Terbaru. Its text has to start with the cycling article, which puts the newest
        // article first.
        assertTrue(latest.startsWith("Jalur sepeda baru dibuka"));

        withText(main.getWindow().getDecorView(), "Populer").performClick();
        waitFor(() -> rowText(pager, 2, 0));
        RecyclerView popular = pager.getChildAt(2).findViewById(R.id.listContainer);
        // Populer is page 2. Once a row is bound, the adapter must hold exactly one page of 20.
        assertEquals(20, ((ArticleListAdapter) popular.getAdapter()).getNewsItems().size());
    }

    @Test
    public void localTabListsTheChosenCitysArticles() {
        FragmentActivity main = openApp();
        withText(main.getWindow().getDecorView(), "Lokal").performClick();
        // idle lets the tab switch finish so the city list exists before find searches it.
        idle();
        ListView cities = main.findViewById(R.id.rv_local_city_list);
        View jakarta = find(cities, "DKI Jakarta");
        // performItemClick needs the row's adapter position, which is read from the view that was
        // found.
        cities.performItemClick(jakarta, cities.getPositionForView(jakarta), 0);
        ViewGroup pager = main.findViewById(R.id.view_pager);
        // The check uses localTitles, the adapter's data, so rows not yet bound still count.
        // Jakarta's list has the marathon article but not the Jawa Barat sports one.
        String local = waitFor(() -> localTitles(pager).contains("Maraton") ? localTitles(pager) : null);
        assertFalse(local.contains("Tim muda juara"));
        assertTrue(screenText(pager).contains("DKI Jakarta"));

        click(main.findViewById(R.id.btnActionInfo));
        // peek reads the picker intent without removing it from the queue. The same intent is then
        // used both to build the picker and to deliver its result.
        ShadowActivity.IntentForResult pick = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(SelectLocalCityActivity.class.getName(), pick.intent.getComponent().getClassName());
        Activity select = Robolectric.buildActivity(SelectLocalCityActivity.class, pick.intent).setup().get();
        ListView list = select.findViewById(R.id.rv_local_city_list);
        View jabar = find(list, "Jawa Barat");
        list.performItemClick(jabar, list.getPositionForView(jabar), 0);
        // Results do not pass between hand-built activities, so the picker's result code and
        // intent are given back to main directly. Main then shows Jawa Barat's articles in place
        // of Jakarta's.
        shadowOf(main).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        local = waitFor(() -> localTitles(pager).contains("Tim muda") ? localTitles(pager) : null);
        assertFalse(local.contains("Maraton"));
        assertTrue(screenText(pager).contains("Jawa Barat"));
    }

    @Test
    public void trendingTopicOpensItsArticles() {
        FragmentActivity main = openApp();
        RecyclerView topics = tabList(main, ((ViewGroup) main.findViewById(R.id.tabLayout)).getChildAt(3), "Musik");
        click(withText(topics, "Jakarta"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EventArticleListActivity.class.getName(), open.getComponent().getClassName());

        Activity event = Robolectric.buildActivity(EventArticleListActivity.class, open).setup().get();
        // The supplier reads the event screen's whole window text on each try until the marathon
        // article shows. The Jakarta topic must then include the cycling article and leave out the
        // sports one.
        String articles = waitFor(() -> {
            String text = screenText(event.getWindow().getDecorView());
            return text.contains("Maraton") ? text : null;
        });
        assertTrue(articles.contains("Jalur sepeda baru dibuka"));
        assertFalse(articles.contains("Tim muda juara"));
    }

    @Test
    public void extraTabOpensASpecialCategory() {
        FragmentActivity main = openApp();
        RecyclerView extras = tabList(main, ((ViewGroup) main.findViewById(R.id.tabLayout)).getChildAt(4), "Sorotan Nasional");
        click(withText(extras, "Sorotan Nasional"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleListPagerActivity.class.getName(), open.getComponent().getClassName());
        // Both extras must be 2. Because the default is 0, a missing extra fails the assertion
        // instead of passing it.
        assertEquals(2, open.getIntExtra("id.co.quavinia.ui.activity.ArticleListPagerActivity.EXTRA_CATEGORY_ID", 0));
        assertEquals(2, open.getIntExtra("id.co.quavinia.ui.activity.ArticleListPagerActivity.EXTRA_TAB_INDEX", 0));
    }

    @Test
    public void pullToRefreshShowsTheServersCurrentPopularArticles() throws Exception {
        FragmentActivity main = openApp();
        ViewGroup pager = main.findViewById(R.id.view_pager);
        withText(main.getWindow().getDecorView(), "Populer").performClick();
        waitFor(() -> rowText(pager, 2, 0));
        // Before any views are added, article 1117 is not the first popular row.
        assertFalse(rowText(pager, 2, 0).contains("Arsip berita nasional 17"));
        // A hundred addView posts for article 1117 raise its view count on the server, so a
        // refreshed Populer list should put it first.
        for (int i = 0; i < 100; i++) post("/api/news/addView", "article_id=1117&user_id=0");

        SwipeRefreshLayout pull = pager.getChildAt(2).findViewById(R.id.swipeContainer);
        // SwipeRefreshLayout gives no public way to fire its listener. The private mListener field
        // is read by reflection and onRefresh is called on it, as a pull gesture would do.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // While the list reloads, row 0 may be unbound. String.valueOf turns that null into the
        // text "null", so contains does not throw and waitFor keeps trying.
        waitFor(() -> String.valueOf(rowText(pager, 2, 0)).contains("Arsip berita nasional 17") ? true : null);
    }

    /** The text of a row of the list on the given page of a pager, once it is there. */
    private static String rowText(ViewGroup pager, int page, int row) {
        // The page's list is null until it is inflated, and the holder is null until row is bound.
        // Either case returns null, so a waitFor around this keeps polling.
        RecyclerView list = pager.getChildAt(page).findViewById(R.id.listContainer);
        RecyclerView.ViewHolder holder = list == null ? null : list.findViewHolderForAdapterPosition(row);
        return holder == null ? null : screenText(holder.itemView);
    }

    /** The titles listed on the Lokal page (the one with the city header). */
    private static String localTitles(ViewGroup pager) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only the Lokal page has btnActionInfo, so every other page is skipped. Its titles
            // are read from the adapter, one per line.
            if (pager.getChildAt(i).findViewById(R.id.btnActionInfo) == null) continue;
            RecyclerView list = pager.getChildAt(i).findViewById(R.id.listContainer);
            for (JNewsContent item : ((ArticleListAdapter) list.getAdapter()).getNewsItems()) {
                titles.append(item.getNewsAttribute().getTitle()).append('\n');
            }
        }
        return titles.toString();
    }

    /** Posts a form to the server, as another reader's app would. */
    private static void post(String path, String form) throws Exception {
        // The host comes from RunningApp.server(). Setting doOutput turns the request into a POST.
        // getResponseCode sends it, and any status other than 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + RunningApp.server().host() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }
}
