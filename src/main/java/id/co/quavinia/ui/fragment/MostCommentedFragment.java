/*
 * Shows the most-commented articles in a staggered grid, built on ContentListFragment, which
 * supplies recyclerView, refreshLayout, adapter, loadMoreView, impressionsSent and the show-state
 * methods. A load starts when the tab becomes visible with an empty list, on retry, or on
 * pull-to-refresh. requestNews sets the loading UI and fetchNews calls the API client. Its
 * callback parses the body and passes the items and HTTP code to addItems, and onItemsLoaded
 * receives them back to fill the adapter and choose the content, empty or retry view. A click logs
 * analytics, caches the news list for the detail pager and opens it. Under heavy memory pressure
 * onTrimMemory cuts the list to 20 rows.
 */
package id.co.quavinia.ui.fragment;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appsee.Appsee;

import id.co.talmetec.event.payload.Property;
import id.co.quavinia.adapter.ArticleListAdapter;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.ArticlePagerDetailActivity;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.NewsContentCache;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import technology.mainspring.babenews.R;

public class MostCommentedFragment extends ContentListFragment implements ComponentCallbacks2 {

    /**
     * Set in onCreate and cleared in onDestroy, so any callback that arrives after onDestroy sees
     * null here.
     */
    private BaseThemeActivity activity;
    /**
     * Nothing in this class sets requestPending to true. onItemsLoaded resets it to false.
     */
    private boolean requestPending = false;

    /**
     * Takes no arguments and puts nothing in a Bundle, so a recreated fragment needs no saved
     * state to rebuild itself.
     */
    public static MostCommentedFragment newInstance() {
        return new MostCommentedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires a host that is a BaseThemeActivity. Any other host throws
        // ClassCastException here.
        activity = (BaseThemeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // recyclerView is only used after super.onCreateView returns, because the base class
        // builds it there.
        recyclerView.addOnScrollListener(new MostCommentedScrollListener());
        return v;
    }

    /**
     * With loading true (retry or first load) the full loading view is shown. With false
     * (pull-to-refresh) only the refresh spinner is shown. The fetch is skipped while
     * requestPending is set.
     */
    private void requestNews(boolean loading) {
        AppLogger.log("MostCommentedFragment", "requesting news");
        if (loading) {
            showLoading();
        } else {
            refreshLayout.setRefreshing(true);
        }
        if (!requestPending) {
            fetchNews();
        }
    }

    private void fetchNews() {
        // A parse failure, including OutOfMemoryError, is only printed. An empty list still goes
        // to addItems with the real response code, so onItemsLoaded always runs and can fall back
        // to retry.
        BabeApiClient.getInstance(activity).getMostCommented(AppUtils.isTablet(), new BabeApiClient.ResultCallback() {
            @Override
            public void onResult(int responseCode, String result) {
                List<JContentItem> items = new ArrayList<>();
                try {
                    items.addAll(JNewsContent.parseContentList(result));
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
                addItems(true, items, responseCode);
            }
        });
    }

    @Override
    protected void onItemsLoaded(List<JContentItem> items, Object... args) {
        // args[0] is the HTTP response code given to addItems in fetchNews.
        int status = (int) args[0];
        // When the activity is gone nothing is touched, not even the spinner or requestPending.
        if (PopupHelper.isActivityAlive(getActivity())) {
            requestPending = false;
            refreshLayout.setRefreshing(false);

            try {
                // A non-200 status only shows a toast when rows are already listed, and then
                // processing continues with whatever items were parsed. With an empty or missing
                // adapter it shows retry and stops.
                if (status != HttpsURLConnection.HTTP_OK) {
                    PopupHelper.showToast(activity, getString(R.string.txt_load_err_response_null));
                    if (adapter == null || adapter.getNewsItems().size() == 0) {
                        showRetry();
                        return;
                    }
                }

                if (items.size() > 0) {
                    // Impressions are posted 100 ms later on the calling thread's looper, so they
                    // run after this method and the state change below have finished.
                    adapter.applyItems(items, 0);
                    if (!impressionsSent) {
                        /* run send impressions */
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                trackImpressions(getScreenLocation());
                            }
                        }, 100);
                    }
                } else {
                    // In this branch items is always empty, so the condition always holds. Retry
                    // is shown and the method returns, even if the adapter still holds older rows.
                    if (adapter == null || items.size() == 0) {
                        showRetry();
                        return;
                    }
                }
            } catch (Exception e) {
                // On an exception, retry is shown only for an empty result. Execution then
                // continues to the content or empty choice below.
                if (adapter == null || items.size() == 0) {
                    showRetry();
                }
                e.printStackTrace();
            }

            if (adapter.getItemCount() > 0) {
                showContent();
            } else {
                showEmpty();
            }
        }
    }

    @Override
    protected String getScreenLocation() {
        return "tab:most_commented";
    }

    @Override
    protected void onRefreshRequested() {
        requestNews(false);
    }

    @Override
    protected ArticleListAdapter createAdapter() {
        // The fifth argument is true unless the stored category id is 126.
        return new ArticleListAdapter(activity, new ArrayList<JContentItem>(),
                AppUtils.isTablet(), true, Managers.getPrefManager().getCategory() != 126, getScreenLocation());
    }

    @Override
    protected void onRetry() {
        requestNews(true);
    }

    @Override
    protected void onItemClick(final int position) {
        JNewsContent content = (JNewsContent) adapter.getItems().get(position);
        // The category is set to 101 before it is read back, so pageName is the name of category
        // 101 and the category extra sent at 174 is also 101.
        Managers.getPrefManager().setCategory(101);
        String pageName = Managers.getSettingsManager().getCategoryName(Managers.getPrefManager().getCategory());
        TrackerHub.logGaEventWithLabel(activity, TrackerHub.GaAction.KGaNewsListAct, "Open News Article", pageName);
        // The label is built from the position and the title. For example, position 3 with title
        // "Foo" gives "[3]-[Foo]".
        TrackerHub.logGaEventWithLabel(activity, TrackerHub.GaAction.KGaSocialAct, "Read Most Commented", String.format(Locale.getDefault(), "[%d]-[%s]",
                position, content.getNewsAttribute().getTitle()));
        Intent intent = new Intent(activity, ArticlePagerDetailActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", "#22B473");
        // getNewsIndex turns the adapter position into an index within getNewsItems. That is the
        // list cached at 177, so the pager opens the clicked article.
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION", adapter.getNewsIndex(position));
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_ID", Managers.getPrefManager().getCategory());
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION", getScreenLocation());
        // This is read before the flag is flipped at 197, so the pager learns whether this was the
        // first click.
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FIRST_CLICK_STATUS", content.isHidden());
        NewsContentCache.getInstance().setPendingItems(adapter.getNewsItems());

        try {
            // The hidden flag marks an item as already clicked. The click event is sent once per
            // item, and the flag is set only after logEvent2 returns.
            if (!content.isHidden()) {
                Property[] properties = {
                        new Property("id", String.valueOf(content.getNewsAttribute().getId())),
                        new Property("type", String.valueOf(content.getContentType())),
                        new Property("cid", String.valueOf(content.getNewsAttribute().getCategoryId())),
                        new Property("pid", String.valueOf(content.getNewsAttribute().getPublisherId())),
                        new Property("label", content.getAnalytics().getLabels()),
                        new Property("pos", position)
                };

                Map<String, String> data = new HashMap<>();
                data.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(properties)}));
                data.put("type", "");
                data.put("loc", getScreenLocation());
                data.put("pos", "");
                data.put("data", "[]");
                TrackerHub.logEvent2(activity, TrackerHub.AnalyticsEvent.KClick, 0, data);
                content.setHidden(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Because the activity starts the detail screen, the result with request code 200 goes to
        // the activity's onActivityResult.
        activity.startActivityForResult(intent, 200);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (recyclerView != null) {
            // The column count is 1 on phones, 2 on a portrait tablet and 3 on a landscape tablet.
            int spanCount = AppUtils.isTablet() ? (AppUtils.isLandscape(activity) ? 3 : 2) : 1;
            // The cast requires the base class to have installed a StaggeredGridLayoutManager.
            StaggeredGridLayoutManager gridManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            gridManager.setSpanCount(spanCount);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onVisible() {
        super.onVisible();
        AppLogger.log("appsee", "screen: Sosial - Banyak Dikomentari");
        Appsee.startScreen("Sosial - Banyak Dikomentari");
        TrackerHub.sendScreenIfValid(activity, "Sosial - Banyak Dikomentari");
        Map<String, String> data = new HashMap<>();
        data.put("item", "[]");
        data.put("type", "");
        data.put("loc", getScreenLocation());
        data.put("pos", "");
        data.put("data", "[]");
        TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KNav, 0, data);
        // A load is requested when the list is empty and none is pending, or when one is pending
        // while the load-more view reports loading.
        if ((adapter.getNewsItems().size() == 0 && !requestPending) || (requestPending && loadMoreView.isLoading())) {
            requestNews(true);
        }

        int spanCount = AppUtils.isTablet() ? (AppUtils.isLandscape(activity) ? 3 : 2) : 1;
        StaggeredGridLayoutManager gridManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        gridManager.setSpanCount(spanCount);

        // impressionsSent is kept by the base class. This covers a list that was already filled
        // before the tab became visible.
        if (adapter.getItemCount() != 0 && !impressionsSent) {
                /* run send impressions */
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    trackImpressions(getScreenLocation());
                }
            }, 100);
        }
    }

    @Override
    protected void onLoginFailed() {
        super.onLoginFailed();
        // Rebinds every row so they redraw after a login failure.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        activity = null;
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        try {
            // The article manager is trimmed at every level. The list itself is trimmed only in
            // the branch below.
            Managers.getArticleManager().onTrimMemory(level);

            if (adapter != null) {
                AppLogger.log("TrimMemory", "Most Commented Article fragment: Level " + level);
                // The list is cut only at TRIM_MEMORY_COMPLETE or higher, with more than 20 news
                // items, and when tryTrimMemory(2) allows it. For example, 35 news items leave the
                // first 20 rows of getItems.
                if (level >= TRIM_MEMORY_COMPLETE && adapter.getNewsItems().size() > 20) {
                    if (Managers.getPrefManager().tryTrimMemory(2)) {
                        AppLogger.log("TrimMemory", "trim article to 20");
                        List<JContentItem> newsList = adapter.getItems();
                        try {
                            // subList is a view backed by newsList, so it is copied before
                            // newsList is cleared. Clearing first would invalidate the view.
                            List<JContentItem> cutList = new ArrayList<>(newsList.subList(0, 20));
                            newsList.clear();
                            newsList.addAll(cutList);
                        } catch (Exception e) {
                            AppLogger.log("TrimMemory", "ArticleListActivity error: " + e.getMessage());
                            e.printStackTrace();
                            // If the cut fails, the adapter is given an empty list instead.
                            newsList = new ArrayList<>();
                        }
                        adapter.applyItems(newsList, 0);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log("TrimMemory", "error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private class MostCommentedScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // When scrolling stops, impressions are tracked 100 ms later, and only while the
            // activity is alive.
            if (PopupHelper.isActivityAlive(getActivity()) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                /* run send impressions */
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        trackImpressions(getScreenLocation());
                    }
                }, 100);
            }
        }
    }
}
