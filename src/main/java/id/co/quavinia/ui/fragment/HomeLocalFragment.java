/*
 * Shows a city-specific article feed in a staggered grid, loads more pages as the user scrolls or
 * reads, and lets the user switch cities. Every load goes through loadFeed, which asks
 * ContentListManager for a page. Its callback passes results to addItems or appendItems.
 * onItemsLoaded receives each finished batch with an error code and page index, applies it to the
 * adapter and picks the empty, retry or content state. The loadInProgress, loadingMore and loaded
 * flags are shared by loadFeed, its callback, onItemsLoaded and the scroll and pager listeners, so
 * that non-reload loads do not overlap. Opening an article hands the news list to the detail pager
 * and listens to its page changes to keep loading while the user reads there.
 */
package id.co.quavinia.ui.fragment;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.appsee.Appsee;

import id.co.talmetec.event.payload.Property;
import id.co.quavinia.adapter.ArticleListAdapter;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.ContentListManager;
import id.co.quavinia.core.JItemLocalCity;
import id.co.quavinia.core.callback.ContentCallback;
import id.co.quavinia.core.model.TargetRouter;
import id.co.quavinia.core.model.content.JBillboardContent;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.ArticlePagerDetailActivity;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.activity.SelectLocalCityActivity;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.NewsContentCache;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import technology.mainspring.babenews.R;

public class HomeLocalFragment extends ContentListFragment implements ComponentCallbacks2 {
    /**
     * Holds the category read from preferences in onVisible; it is used only as an analytics label
     * in loadMore and onRefreshRequested, not as a feed page number.
     */
    private int pageIndex;
    private JTextView actionButton;
    private JTextView headerInfoText;
    /**
     * Set by loadFeed and cleared only in onItemsLoaded; while it is true, any loadFeed call
     * without reload returns at once.
     */
    private boolean loadInProgress = false;
    /**
     * True while a continuation page is loading; onItemsLoaded uses it to choose append mode 2
     * over replace mode 1. It is set only when loadFeed runs without the full-screen loading view.
     */
    private boolean loadingMore;
    /**
     * Set after a batch arrives in onItemsLoaded; the pager listener asks for more items only
     * while this is true.
     */
    private boolean loaded;
    /**
     * Detail pager activity captured by the pager listener's onAttached; the banner helpers use it
     * only if set, and onDestroy drops it.
     */
    private ArticlePagerDetailActivity articleDetailActivity;
    /**
     * City whose items the adapter currently shows; onVisible compares it with preferences to
     * catch a city change made elsewhere.
     */
    private int localCityId;

    private AppSettings appConfig;

    public static HomeLocalFragment newInstance() {
        HomeLocalFragment fragment = new HomeLocalFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the activity for onTrimMemory and onConfigurationChanged; onDestroy
        // unregisters it, otherwise the activity would keep calling this fragment after it is
        // destroyed.
        getActivity().registerComponentCallbacks(this);
        appConfig = Managers.getPrefManager();
        loadingMore = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView.addOnScrollListener(new InfiniteScrollListener());
        headerInfoText = (JTextView) view.findViewById(R.id.txtHeaderCategoryInfo);
        headerInfoText.setText(Managers.getPrefManager().getLocalCityName());
        actionButton = (JTextView) view.findViewById(R.id.btnActionInfo);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Animation anim = PopupHelper.createBounceAnimation(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), SelectLocalCityActivity.class);
                        // Request code 1001 is the one onActivityResult checks for the city
                        // picker's answer.
                        startActivityForResult(intent, 1001);
                    }
                });
                view.startAnimation(anim);
            }
        });
        view.findViewById(R.id.llHeaderInfo).setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onVisible() {
        super.onVisible();
        AppLogger.log("appsee", "screen: Home - Lokal");
        Appsee.startScreen("Home - Lokal");
        TrackerHub.sendScreenIfValid(getActivity(), "Home - Lokal");

        Map<String, String> value2 = new HashMap<>();
        value2.put("item", "[]");
        value2.put("type", "");
        value2.put("loc", getScreenLocation());
        value2.put("pos", "");
        value2.put("data", "[]");
        TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KNav, 0, value2);
        pageIndex = Managers.getPrefManager().getCategory();
        headerInfoText.setText(Managers.getPrefManager().getLocalCityName());
        // Three cases: an empty list loads page 1 for the stored city; a city that changed since
        // the last visit clears and reloads; the same city only sends impressions not yet sent,
        // posted 100 ms later instead of run directly.
        if (adapter.getNewsItems().size() == 0) {
            localCityId = Managers.getPrefManager().getLocalCityId();
            loadFeed(1, true, false, localCityId);
        } else {
            if (Managers.getPrefManager().getLocalCityId() != localCityId) {
                adapter.clearItems();
                loadFeed(1, true, true, Managers.getPrefManager().getLocalCityId());
            } else if (!impressionsSent) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        trackImpressions("category:" + Managers.getPrefManager().getLocalCityId() + ":1");
                    }
                }, 100);
            }
            // Keeps the field in step with preferences, so the next onVisible sees no change
            // unless the city is switched again.
            localCityId = Managers.getPrefManager().getLocalCityId();
        }
        actionButton.applyTextScale();
        headerInfoText.applyTextScale();
    }

    @Override
    protected void onLoginFailed() {
        super.onLoginFailed();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterComponentCallbacks(this);
        headerInfoText = null;
        actionButton = null;
        appConfig = null;
        articleDetailActivity = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            int prevCityId = Managers.getPrefManager().getLocalCityId();
            JItemLocalCity city = data.getParcelableExtra("extra_local_city");
            // Stored as "id_title". For example, city 12 titled Solo is saved as "12_Solo", and
            // the header is then set from the stored city name.
            Managers.getPrefManager().setLocalCity(String.format(Locale.getDefault(), "%d_%s", city.getCityId(), city.getTitle()));
            headerInfoText.setText(Managers.getPrefManager().getLocalCityName());
            // The banner position is reset for any confirmed pick, even if the same city is chosen
            // again.
            ContentListManager.getInstance().resetBannerPos();
            // Choosing the current city again updates only the header; analytics and the reload
            // run only on a real change.
            if (prevCityId != city.getCityId()) {
                TrackerHub.logFlurryEventPairs("Home City", new Pair<String, String>("City Name", city.getTitle()));
                TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct, "Select City", city.getTitle());
                TrackerHub.logFbEvent(getActivity(), "Home City - " + city.getTitle());
                TrackerHub.trackMoEngage(getActivity(), "Select Region", new String[]{"Region Name"}, new String[]{city.getTitle()});
                localCityId = city.getCityId();
                adapter.clearItems();
                // reload is true so loadFeed runs even while another load is in progress, and its
                // callback clears the list again before adding.
                loadFeed(1, true, true, localCityId);
            }
        }
    }

    /**
     * Each banner helper forwards to the detail pager if one has attached and does nothing
     * otherwise.
     */
    private void updateDetailBanner() {
        if (articleDetailActivity != null)
            articleDetailActivity.onScrollThresholdPassed();
    }

    private void refreshDetailBanner() {
        if (articleDetailActivity != null)
            articleDetailActivity.onScrollStart();
    }

    private void clearDetailBanner() {
        if (articleDetailActivity != null)
            articleDetailActivity.onHalfRead();
    }

    @Override
    protected void onRetry() {
        loadFeed(1, true, false, localCityId);
    }

    /**
     * Page index 0 with showLoading false makes loadFeed take its continuation branch, which shows
     * the adapter's load-more footer.
     */
    private void loadMore(int audienceClusterId) {
        TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct, "Load More", Managers.getSettingsManager().getCategoryName(pageIndex));
        loadFeed(0, false, false, audienceClusterId);
    }

    private void loadFeed(final int pageIndex, boolean showLoading, final boolean reload, final int cityId) {

        // A busy adapter or an unfinished load drops ordinary requests, such as repeated scroll
        // events; only reloads for a new city pass through.
        if (adapter.isLoadingMore() || loadInProgress) {
            if (!reload) return;
        }
        loadInProgress = true;

        if (showLoading) {
            showLoading();
        } else {
            // Page 1 without the full-screen loader is a pull-to-refresh; impressionsSent is reset
            // so the refreshed items are tracked again.
            if (pageIndex == 1) {
                impressionsSent = false;
                refreshLayout.setRefreshing(true);
                loadingMore = false;
            } else {
                loadingMore = true;
                adapter.startLoadMore();
            }
        }


        // The callback captures cityId and reload, so a late result can be checked against the
        // city selected at the time it arrives.
        ContentListManager.getInstance().loadBanner(getActivity(), pageIndex, new ContentCallback() {
            @Override
            public void onListLoaded(List<JContentItem> list) {
                if (PopupHelper.isActivityAlive(getActivity())) {
                    // drop results that belong to a city that is no longer selected
                    if (cityId != Managers.getPrefManager().getLocalCityId()) return;
                    // A reload clears here as well, because items may have been added between the
                    // request and this result.
                    if (reload) {
                        adapter.clearItems();
                        impressionsSent = false;
                    }

                    // Only items not already in the adapter are added, so a repeated page or an
                    // overlapping load adds no duplicates.
                    List<JContentItem> delta = filterNewItems(adapter.getItems(), list);
                    // The first argument is true for a first-page or refreshed load and false for
                    // a continuation.
                    addItems(!loadingMore, delta, ErrorCode.EErrNone, pageIndex);
                }
            }

            @Override
            public void onSingleLoaded(ErrorCode error) {
                // A failed continuation is marked as not loaded.
                if (loadingMore) {
                    loaded = false;
                }
                if (PopupHelper.isActivityAlive(getActivity())) {
                    clearDetailBanner();
                    appendItems(null, error, pageIndex);
                }
            }
        });
    }

    @Override
    protected void onItemsLoaded(List<JContentItem> table, Object... extras) {
        // extras must be an ErrorCode followed by an Integer page index; any other order or type
        // throws ClassCastException here.
        ErrorCode errorCode = (ErrorCode) extras[0];
        int pageIndex = (Integer) extras[1];
        loadInProgress = false;
        loaded = true;
        if (errorCode != ErrorCode.EErrNone) {
            // The retry view appears only when a first page fails with nothing on screen;
            // otherwise the existing items stay visible.
            if (pageIndex == 1 && adapter.getItemCount() == 0) {
                showRetry();
            } else {
                showContent();
            }
        } else {
            // Mode 2 appends a continuation batch and mode 1 replaces the list; onTrimMemory uses
            // mode 0.
            adapter.applyItems(table, loadingMore ? 2 : 1);
            updateDetailBanner();

            if (adapter.getItemCount() == 0) {
                showEmpty();
            } else {
                showContent();
                if (!impressionsSent) {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            trackImpressions("category:" + Managers.getPrefManager().getLocalCityId() + ":1");
                        }
                    }, 100);
                }
            }

            // A fresh first page starts at the top instead of keeping the old scroll offset.
            if (pageIndex == 1 && adapter.getItemCount() > 0) {
                recyclerView.getLayoutManager().scrollToPosition(0);
            }
        }
    }

    @Override
    protected String getScreenLocation() {
        return "tab:local";
    }

    @Override
    protected void onRefreshRequested() {
        TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct, "Refresh", Managers.getSettingsManager().getCategoryName(pageIndex));
        loadFeed(1, false, false, localCityId);
    }

    @Override
    protected ArticleListAdapter createAdapter() {
        return new ArticleListAdapter((BaseThemeActivity) getActivity(), new ArrayList<JContentItem>(), AppUtils.isTablet(), true, true, getScreenLocation());
    }

    @Override
    protected void onItemClick(int position) {
        try {
            JContentItem content = adapter.getItems().get(position);
            // Types 0 to 3 all open the article pager and type 5 routes a billboard; any other
            // type does nothing. Exceptions, such as a failed cast or a stale position, are
            // printed so a tap cannot crash the screen.
            if (content.getContentType() == 0) {
                openArticle(position);
            } else if (content.getContentType() == 1) {
                openArticle(position);
            } else if (content.getContentType() == 2) {
                openArticle(position);
            } else if (content.getContentType() == 3) {
                openArticle(position);
            } else if (content.getContentType() == 5) {
                handleBillboardClick((JBillboardContent) content, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleBillboardClick(JBillboardContent billboard, int i) {
        // The billboard's action runs on every tap; the click event below is logged only on the
        // first, because the item is marked hidden afterwards.
        new TargetRouter(this, billboard.getBillboardAttribute().getAction(), billboard.getBillboardAttribute().getTarget()).dispatch();
        if (!billboard.isHidden()) {

            Property prop1 = new Property("id", String.valueOf(billboard.getBillboardAttribute().getId()));
            Property prop2 = new Property("type", String.valueOf(billboard.getContentType()));
            Property prop3 = new Property("cid", "0");
            Property prop4 = new Property("pid", "0");
            Property prop5 = new Property("label", billboard.getAnalytics().getLabels());
            // The position is the index in the full adapter list, billboards and other non-news
            // items included.
            Property prop6 = new Property("pos", i);
            Property[] links = {prop1, prop2, prop3, prop4, prop5, prop6};
            String item = Property.toArrayJson(new String[]{Property.toObjectJson(links)});

            Map<String, String> value = new HashMap<>();
            value.put("item", item);
            value.put("type", "");
            value.put("loc", "category:" + Managers.getPrefManager().getLocalCityId() + ":1");
            value.put("pos", "");
            value.put("data", "[]");
            TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KClick, 0, value);

            billboard.setHidden(true);
        }
    }

    private void openArticle(int position) {
        JNewsContent news = (JNewsContent) adapter.getItems().get(position);
        Intent intent = new Intent(getActivity(), ArticlePagerDetailActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FROM_HOMEPAGE", true);
        // The pager receives only news items, so the adapter position is converted into the
        // matching index in the news-only list.
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION", adapter.getNewsIndex(position));
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION", getScreenLocation());
        // Read before the hidden flag is set below, so the pager can tell whether this is the
        // first click on this item.
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FIRST_CLICK_STATUS", news.isHidden());
        // The pager takes its items from this cache, so it must be filled before the activity
        // starts.
        NewsContentCache.getInstance().setPendingItems(adapter.getNewsItems());
        // mark news is visited
        try {
            TrackerHub.logFlurryEventPairs("Home Read News", new Pair<String, String>("", "Lokal"));
            // A blank audience cluster is shown as 0. For example, position 4 with city Solo gives
            // the label "[0] - [4] - [Solo]".
            TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct, "Read Local News", "[" + (Managers.getPrefManager().getAudienceClusterId().trim().equals("") ? 0 : Managers.getPrefManager().getAudienceClusterId()) + "] - [" + position + "] - [" + Managers.getPrefManager().getLocalCityName() + "]");

            if (!news.isHidden()) {
                Property prop1 = new Property("id", String.valueOf(news.getNewsAttribute().getId()));
                Property prop2 = new Property("type", String.valueOf(news.getContentType()));
                Property prop3 = new Property("cid", String.valueOf(news.getNewsAttribute().getCategoryId()));
                Property prop4 = new Property("pid", String.valueOf(news.getNewsAttribute().getPublisherId()));
                Property prop5 = new Property("label", news.getAnalytics().getLabels());
                Property prop6 = new Property("pos", position);
                Property[] links = {prop1, prop2, prop3, prop4, prop5, prop6};
                String item = Property.toArrayJson(new String[]{Property.toObjectJson(links)});

                Map<String, String> value = new HashMap<>();
                value.put("item", item);
                value.put("type", "");
                value.put("loc", "category:" + Managers.getPrefManager().getLocalCityId() + ":1");
                value.put("pos", "");
                value.put("data", "[]");
                TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KClick, 0, value);

                news.setHidden(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Category 109 is also written to preferences, and onVisible reads it back into pageIndex
        // when this tab is shown again.
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_ID", 109);
        Managers.getPrefManager().setCategory(109);

        // The pager reports back through this listener. It marks each viewed or requested page as
        // read and fetches more items when the reader reaches the end.
        AppUtils.setPagerListener(new ArticlePagerDetailActivity.PagerListener() {
            @Override
            public void onAttached(Activity a) {
                articleDetailActivity = ((ArticlePagerDetailActivity) a);
            }

            @Override
            public void onPageChanged(int page) {
                if (adapter != null && adapter.getNewsItems() != null && page >= 0 && page < adapter.getNewsItems().size()) {
                    adapter.getNewsItems().get(page).setHidden(true);
                    // On the last loaded page, a new batch is fetched only if the adapter is not
                    // full and the previous load has finished.
                    if (page >= adapter.getNewsItems().size() - 1) {
                        if (!adapter.isFull() && loaded) {
                            refreshDetailBanner();
                            loadMore(localCityId);
                        }
                    }
                }
            }

            @Override
            public void onPageRequested(int page) {
                if (adapter != null && adapter.getNewsItems() != null && page >= 0 && page < adapter.getNewsItems().size()) {
                    adapter.getNewsItems().get(page).setHidden(true);
                }
            }
        });

        // Started from the activity with request code 200, so the result goes to the activity, not
        // to this fragment's onActivityResult.
        getActivity().startActivityForResult(intent, 200);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (recyclerView != null) {
            // Span count is 3 on a landscape tablet, 2 on a portrait tablet and 1 on a phone.
            int orientation = AppUtils.isTablet() ? (AppUtils.isLandscape(getActivity()) ? 3 : 2) : 1;
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            staggeredGridLayoutManager.setSpanCount(orientation);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTrimMemory(int level) {
        try {
            if (adapter != null) {
                AppLogger.log("TrimMemory", "HomeTabLocalFragment: Level " + level);
                // Only at TRIM_MEMORY_COMPLETE or above, and only with more than 20 items. For
                // example, 35 items are cut to the first 20 if tryTrimMemory(11) agrees.
                if (level >= TRIM_MEMORY_COMPLETE && adapter.getItemCount() > 20) {
                    if (appConfig.tryTrimMemory(11)) {
                        AppLogger.log("TrimMemory", "reduce number of article from " + adapter.getItemCount() + " to 20 include ads");
                        // The sublist is copied because subList is a view backed by the adapter's
                        // own list, which applyItems then replaces.
                        List<JContentItem> slice = new ArrayList<>(adapter.getItems().subList(0, 20));
                        adapter.applyItems(slice, 0);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log("TrimMemory", "error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Tracks impressions when scrolling stops and starts a continuation load when the last item
     * comes into view.
     */
    private class InfiniteScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                trackImpressions("category:" + Managers.getPrefManager().getLocalCityId() + ":1");
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) HomeLocalFragment.this.recyclerView.getLayoutManager();
            // Each staggered column reports its own last visible position, and the loop keeps the
            // largest. For example, [17, 19] gives 19.
            int[] lastItemPositions = layoutManager.findLastVisibleItemPositions(null);
            int lastPos = 0;
            for (int pos : lastItemPositions) {
                lastPos = pos > lastPos ? pos : lastPos;
            }
            // With 20 items, lastPos 19 meets the threshold and triggers loadMore. Repeated
            // triggers while that load runs are dropped by loadFeed's guard.
            if (adapter != null && !adapter.isFull() && lastPos >= adapter.getItemCount() - 1 && adapter.getItemCount() > 0) {
                loadMore(localCityId);
            }
        }
    }
}
