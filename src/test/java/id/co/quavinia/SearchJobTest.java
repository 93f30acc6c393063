/*
 * Robolectric tests of the search flow, from MainActivity to SearchActivity and on to
 * SearchArticleListActivity, plus a publisher target routed straight to the results list. Each
 * test builds the next activity from the intent the previous one started, then waits on the main
 * looper until the server's data shows. The assertions check texts the server returns, including
 * texts that must be absent.
 */
package id.co.quavinia;

import static id.co.quavinia.RunningApp.openApp;
import static id.co.quavinia.RunningApp.screenText;
import static id.co.quavinia.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import id.co.quavinia.core.model.TargetRouter;
import id.co.quavinia.ui.activity.SearchActivity;
import id.co.quavinia.ui.activity.SearchArticleListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import technology.mainspring.babenews.R;

/**
 * The search jobs as a user does them, against the news API server stand-in: the search screen
 * from the main screen's search action, suggestions, results, history, and a publisher's list.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    /** The article list the results screen shows once the server has answered. */
    private static String results(Activity list) {
        // Waits for adapter items and also for laid-out child rows, because items can exist before
        // the RecyclerView has bound any view whose text could be read.
        return waitFor(() -> {
            RecyclerView rv = list.findViewById(R.id.listContainer);
            return rv.getAdapter().getItemCount() > 0 && rv.getChildCount() > 0 ? screenText(rv) : null;
        });
    }

    @Test
    public void searchShowsPopularSuggestsListsResultsAndKeepsHistory() {
        FragmentActivity main = openApp();
        // Under Robolectric the tap only records the started intent, so the search screen is built
        // from that intent by hand.
        main.findViewById(R.id.actionSearch).performClick();
        Intent toSearch = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), toSearch.getComponent().getClassName());
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, toSearch).setup();
        SearchActivity search = controller.get();
        // The popular-search box is read only once it is visible, which is after the server has
        // answered.
        String popular = waitFor(() -> {
            View box = search.findViewById(R.id.llPopularSearch);
            return box.getVisibility() == View.VISIBLE ? screenText(box) : null;
        });
        assertTrue(popular.contains("banjir"));
        assertTrue(popular.contains("harga cabai"));

        AutoCompleteTextView input = search.findViewById(R.id.txtSearch);
        input.setText("tekno");
        // Setting the text triggers the suggestion lookup. The wait ends once the adapter holds at
        // least one suggestion, and the first one must be the complete word.
        ListAdapter suggestions = waitFor(() -> input.getAdapter().getCount() > 0 ? input.getAdapter() : null);
        assertEquals("teknologi", suggestions.getItem(0));

        input.setText("teknologi");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The IME search action starts the results screen for a result, so it is read with
        // getNextStartedActivityForResult rather than getNextStartedActivity.
        Intent toList = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(SearchArticleListActivity.class.getName(), toList.getComponent().getClassName());
        String list = results(Robolectric.buildActivity(SearchArticleListActivity.class, toList).setup().get());
        assertTrue(list.contains("Aplikasi belajar daring makin diminati"));
        // An article on another topic must be absent, which shows the results are filtered by the
        // query rather than a full list.
        assertFalse(list.contains("Jalur sepeda"));

        // After the search screen is paused and resumed, its history must hold the query that was
        // just searched.
        controller.pause().resume();
        assertTrue(screenText(search.findViewById(R.id.llSearchHistory)).contains("teknologi"));
    }

    @Test
    public void publisherTargetListsThatPublishersArticles() {
        FragmentActivity main = openApp();
        // The target's type and value go to TargetRouter as given. The started intent is built as
        // the results list without checking its class first.
        new TargetRouter(main, 2, "12;Warta Sport").dispatch();
        Intent toList = shadowOf(main).getNextStartedActivity();
        String list = results(Robolectric.buildActivity(SearchArticleListActivity.class, toList).setup().get());
        assertTrue(list.contains("Tim muda juara turnamen bulu tangkis"));
        assertTrue(list.contains("Maraton kota diikuti sepuluh ribu pelari"));
        assertFalse(list.contains("Jalur sepeda"));
    }
}
