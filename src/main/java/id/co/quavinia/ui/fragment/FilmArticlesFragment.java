/*
 * Paged list of articles for one focus item of the current category, fetched from BabeApiClient 20
 * at a time. fetchNews sends the request with a page flag, parses the reply and passes the items
 * and the flag to appendItems. onItemsLoaded gets the flag back as its first argument and either
 * replaces the list (first page) or adds the next page's items. The first load starts when the tab
 * becomes visible with no news, and refresh and retry ask for the first page again. requestPending
 * keeps one request in flight, and nextPosition holds the cursor for the next page.
 */
package id.co.quavinia.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import id.co.quavinia.adapter.ArticleListAdapter;
import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.ArticlePagerDetailActivity;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.NewsContentCache;
import id.co.quavinia.util.PopupHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import technology.mainspring.babenews.R;

/**
 * Film articles tab: the articles of the film's focus item within the current category, as
 * ArticleFocusListActivity lists them; pulling refreshes the first page, scrolling to the end
 * loads the next one.
 */
public class FilmArticlesFragment extends ContentListFragment {

    private BaseThemeActivity activity;
    private CategoryMenuItem categoryItem;
    /**
     * Cursor taken from the last reply's pos field. It is null until a reply carries one, and no
     * next page is asked for while it is null.
     */
    private String nextPosition;
    /**
     * True from sending a request until onItemsLoaded runs; it blocks both loading more and the
     * load started when the tab becomes visible.
     */
    private boolean requestPending;

    public static FilmArticlesFragment newInstance(CategoryMenuItem categoryItem) {
        FilmArticlesFragment fragment = new FilmArticlesFragment();
        Bundle b = new Bundle();
        b.putParcelable("id.co.quavinia.ui.fragment.FilmArticlesFragment.ARG_FOCUS_CATEGORY", categoryItem);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The focus item must be present, since fetchNews reads its id.
            categoryItem = getArguments().getParcelable("id.co.quavinia.ui.fragment.FilmArticlesFragment.ARG_FOCUS_CATEGORY");
        }
        activity = (BaseThemeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // More is loaded only when scrolling has stopped at the very bottom, nothing is in
                // flight, a cursor exists and the list isn't empty.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !view.canScrollVertically(1)
                        && !requestPending && nextPosition != null && adapter.getItemCount() > 0) {
                    // The adapter starts its loading state before the request goes out.
                    adapter.startLoadMore();
                    fetchNews(0);
                }
            }
        });
        return v;
    }

    /**
     * getNew 1 asks for the first page, 0 for the page after nextPosition.
     */
    private void fetchNews(final int getNew) {
        requestPending = true;
        // The first page sends a null cursor so the list starts over; nextPosition itself is kept
        // until a reply replaces it.
        BabeApiClient.getInstance(activity).getFocusArticles(Managers.getPrefManager().getCategory(), categoryItem.getId(), 20,
                getNew == 1 ? null : nextPosition, getNew, new BabeApiClient.ResultCallback() {
            @Override
            public void onResult(int responseCode, String result) {
                List<JContentItem> items = new ArrayList<>();
                try {
                    JSONObject page = new JSONObject(result).getJSONObject("items");
                    // A missing or blank pos leaves the previous cursor in place.
                    if (page.has("pos") && !page.getString("pos").trim().equals("")) {
                        nextPosition = page.getString("pos");
                    }
                    items.addAll(JNewsContent.parseContentList(page.toString()));
                } catch (Exception e) {
                    // A reply that fails to parse still goes on to appendItems with an empty list,
                    // so onItemsLoaded runs and the pending flag is cleared.
                    e.printStackTrace();
                }
                appendItems(items, getNew);
            }
        });
    }

    @Override
    void onItemsLoaded(List<JContentItem> items, Object... args) {
        // args[0] is the getNew flag, 1 for a first page and 0 for a next page.
        int getNew = (int) args[0];
        requestPending = false;
        if (getNew == 1) {
            // An empty first page shows retry only when nothing is on screen; a refresh that
            // returns nothing keeps the old items.
            if (items.size() == 0 && adapter.getItemCount() == 0) {
                showRetry();
                return;
            }
            if (items.size() > 0) {
                adapter.applyItems(items, 0);
            }
        } else {
            // A next page is filtered against the items already shown before being applied; it
            // uses mode 2, where a first page uses mode 0.
            adapter.applyItems(filterNewItems(adapter.getItems(), items), 2);
        }
        if (adapter.getItemCount() > 0) {
            showContent();
        } else {
            showEmpty();
        }
        // Until impressions have been sent, they are tracked 100 ms later, which gives the list
        // time to lay out the new rows.
        if (!impressionsSent) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    trackImpressions(getScreenLocation());
                }
            }, 100);
        }
    }

    @Override
    void onVisible() {
        super.onVisible();
        // A fetch happens only when no news items are shown and nothing is in flight, so returning
        // to the tab keeps the loaded list.
        if (adapter.getNewsItems().size() == 0 && !requestPending) {
            showLoading();
            fetchNews(1);
        }
    }

    @Override
    protected String getScreenLocation() {
        return "film:articles";
    }

    @Override
    protected void onRefreshRequested() {
        refreshLayout.setRefreshing(true);
        // A refresh asks for the first page, and its reply replaces the list only if it has items.
        fetchNews(1);
    }

    @Override
    protected ArticleListAdapter createAdapter() {
        return new ArticleListAdapter(activity, new ArrayList<JContentItem>(),
                AppUtils.isTablet(), true, true, getScreenLocation());
    }

    @Override
    protected void onRetry() {
        showLoading();
        fetchNews(1);
    }

    @Override
    protected void onItemClick(int position) {
        // Only news rows open the detail pager; other rows are ignored.
        if (!(adapter.getItems().get(position) instanceof JNewsContent)) {
            return;
        }
        Intent intent = new Intent(activity, ArticlePagerDetailActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", Managers.getPrefManager().getCategoryColor());
        // The pager gets the index among news items, not the adapter row, matching the news-only
        // list handed over through NewsContentCache.
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION", adapter.getNewsIndex(position));
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_ID", Managers.getPrefManager().getCategory());
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION", getScreenLocation());
        // The news list goes through the cache rather than the intent, and the result comes back
        // to the activity under request code 200.
        NewsContentCache.getInstance().setPendingItems(adapter.getNewsItems());
        // The pager is started only while PopupHelper reports the host activity alive.
        if (PopupHelper.isActivityAlive(activity)) {
            activity.startActivityForResult(intent, 200);
        }
    }

    @Override
    void onLoginFailed() {
        super.onLoginFailed();
        // After the base handling of a failed login, every row is redrawn.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        activity = null;
        super.onDestroy();
    }
}
