/*
 * Shows the paged popular list, which holds news and billboard items, in a staggered grid built on
 * ContentListFragment. loadContent sets the loading UI for the page and calls
 * ContentListManager.loadPopular. A success goes to addItems and a failure to appendItems, each
 * carrying an ErrorCode and the page. Both arrive in onItemsLoaded, which applies the items or
 * picks the retry or content view. The fragment registers itself on the activity in onCreate and
 * unregisters in onDestroy, so onTrimMemory and onConfigurationChanged reach it in between. A news
 * click opens the detail pager with a listener that flags items as viewed. A billboard click
 * dispatches its action through TargetRouter.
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

import com.appsee.Appsee;

import id.co.talmetec.event.payload.Property;
import id.co.quavinia.adapter.ArticleListAdapter;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.ContentListManager;
import id.co.quavinia.core.callback.ContentCallback;
import id.co.quavinia.core.model.TargetRouter;
import id.co.quavinia.core.model.content.JBillboardContent;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.ArticlePagerDetailActivity;
import id.co.quavinia.ui.activity.BaseThemeActivity;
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
import java.util.Map;

public class PopularNewsFragment extends ContentListFragment implements ComponentCallbacks2 {

    /**
     * Holds the preference manager from onCreate until onDestroy. onTrimMemory reads it for
     * tryTrimMemory.
     */
    private AppSettings settings;

    public static PopularNewsFragment newInstance() {
        return new PopularNewsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = Managers.getPrefManager();
        // This registration makes the activity deliver ComponentCallbacks2 events here. It must be
        // paired with the unregister call in onDestroy.
        getActivity().registerComponentCallbacks(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView.addOnScrollListener(new PopularScrollListener());
        return v;
    }

    @Override
    public void onVisible() {
        super.onVisible();
        AppLogger.log("appsee", "screen: Home - Populer");
        Appsee.startScreen("Home - Populer");
        TrackerHub.sendScreenIfValid(getActivity(), "Home - Populer");
        Map<String, String> data = new HashMap<>();
        data.put("item", "[]");
        data.put("type", "");
        data.put("loc", getScreenLocation());
        data.put("pos", "");
        data.put("data", "[]");
        TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KNav, 0, data);
        // An empty adapter starts the first page with the full loading view. A filled one only
        // schedules impressions that have not yet been sent.
        if (adapter.getItemCount() == 0) {
            loadContent(1, true);
        } else if (!impressionsSent) {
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
        adapter.notifyDataSetChanged();
    }

    /**
     * The view state follows the arguments. loading shows the full loading view, page 1 alone
     * shows the refresh spinner, and page 0 starts the adapter's load-more footer. The request is
     * made in every case.
     */
    private void loadContent(int page, boolean loading) {
        if (loading) {
            showLoading();
        } else if (page == 1) {
            // Cleared here so the refreshed list sends its impressions again once onItemsLoaded
            // applies it.
            impressionsSent = false;
            refreshLayout.setRefreshing(true);
        } else if (page == 0) {
            adapter.startLoadMore();
        }
        requestArticles(page);
    }

    @Override
    public void onDestroy() {
        // This runs before super.onDestroy, while getActivity still returns the host the fragment
        // registered with.
        getActivity().unregisterComponentCallbacks(this);
        settings = null;
        super.onDestroy();
    }

    private class PopularScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (PopupHelper.isActivityAlive(getActivity()) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Unlike the other paths, impressions here are tracked at once, without the 100 ms
                // delay.
                trackImpressions(getScreenLocation());
            }
        }
    }

    private void requestArticles(final int page) {
        // Both callbacks drop the result when the activity is gone, so onItemsLoaded never runs
        // for a dead screen.
        ContentListManager.getInstance().loadPopular(getActivity(), page, new ContentCallback() {
            @Override
            public void onListLoaded(List<JContentItem> items) {
                if (PopupHelper.isActivityAlive(getActivity())) {
                    addItems(true, items, ErrorCode.EErrNone, page);
                }
            }

            @Override
            public void onSingleLoaded(ErrorCode err) {
                if (PopupHelper.isActivityAlive(getActivity())) {
                    // A failure is passed on with null items. onItemsLoaded reads only the error
                    // code on that path, so the null list is never used.
                    appendItems(null, err, page);
                }
            }
        });
    }

    @Override
    protected void onItemsLoaded(List<JContentItem> items, Object... args) {
        // args holds the ErrorCode first and the page second, as passed by both calls in
        // requestArticles.
        ErrorCode err = (ErrorCode) args[0];
        int page = (int) args[1];
        if (err != ErrorCode.EErrNone) {
            // A failed first page with nothing listed shows retry. Any other failure keeps the
            // current rows. For example, a refresh that fails with 30 rows listed still shows
            // those 30 rows.
            if (page == 1 && adapter.getItemCount() == 0) {
                showRetry();
            } else {
                showContent();
            }
        } else {
            // A successful but empty result leaves an adapter count of 0 and falls through to
            // showEmpty.
            adapter.applyItems(items, 0);
            if (adapter.getItemCount() > 0) {
                showContent();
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
                showEmpty();
            }
        }
    }

    @Override
    protected String getScreenLocation() {
        return "tab:popular";
    }

    @Override
    protected void onRefreshRequested() {
        TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct, "Refresh", "Populer");
        // A pull-to-refresh is logged to analytics first, then reloads page 1 with the spinner.
        loadContent(1, false);
    }

    @Override
    protected ArticleListAdapter createAdapter() {
        // The adapter starts empty and is filled by applyItems in onItemsLoaded.
        return new ArticleListAdapter((BaseThemeActivity) getActivity(), new ArrayList<JContentItem>(),
                AppUtils.isTablet(), false, true, true, getScreenLocation());
    }

    @Override
    protected void onRetry() {
        loadContent(1, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (recyclerView != null) {
            // The column count is 1 on phones, 2 on a portrait tablet and 3 on a landscape tablet.
            // notifyDataSetChanged then rebinds the rows for the new column widths.
            int spanCount = AppUtils.isTablet() ? (AppUtils.isLandscape(getActivity()) ? 3 : 2) : 1;
            StaggeredGridLayoutManager gridManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            gridManager.setSpanCount(spanCount);
            adapter.notifyDataSetChanged();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTrimMemory(int level) {
        try {
            if (adapter != null) {
                AppLogger.log("TrimMemory", "HomeTabListFragment: Level " + level);
                // The list is cut only while the activity is alive, at TRIM_MEMORY_COMPLETE or
                // higher, and with more than 20 news items. tryTrimMemory(11) must also allow it.
                if (PopupHelper.isActivityAlive(getActivity()) && level >= TRIM_MEMORY_COMPLETE && adapter.getNewsItems().size() > 20) {
                    if (settings.tryTrimMemory(11)) {
                        AppLogger.log("TrimMemory", "reduce number of article from " + adapter.getNewsItems().size() + " to 20");
                        // The first 20 rows of getItems are copied out of the subList view before
                        // they go to applyItems.
                        List<JContentItem> cutList = new ArrayList<>(adapter.getItems().subList(0, 20));
                        adapter.applyItems(cutList, 0);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log("TrimMemory", "error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onItemClick(final int position) {
        try {
            JContentItem item = (JContentItem) adapter.getItems().get(position);
            // content types 0 to 3 open the article, 5 is a billboard
            if (item.getContentType() == 0) {
                openArticle(position);
            } else if (item.getContentType() == 1) {
                openArticle(position);
            } else if (item.getContentType() == 2) {
                openArticle(position);
            } else if (item.getContentType() == 3) {
                openArticle(position);
            } else if (item.getContentType() == 5) {
                handleBillboardClick((JBillboardContent) item, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleBillboardClick(JBillboardContent content, int position) {
        // The billboard's action is dispatched before the tracking code runs. If tracking throws,
        // the navigation has already happened.
        new TargetRouter(this, content.getBillboardAttribute().getAction(), content.getBillboardAttribute().getTarget()).dispatch();
        if (!content.isHidden()) {
            Property[] property = {
                    new Property("id", content.getBillboardAttribute().getId() + ""),
                    new Property("type", String.valueOf(content.getContentType())),
                    new Property("cid", "0"),
                    new Property("pid", "0"),
                    new Property("label", content.getAnalytics().getLabels()),
                    new Property("pos", position)
            };

            Map<String, String> data = new HashMap<>();
            data.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(property)}));
            data.put("type", "");
            data.put("loc", getScreenLocation());
            data.put("pos", "");
            data.put("data", "[]");
            TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KClick, 0, data);
            content.setHidden(true);
        }
    }

    private void openArticle(final int position) {
        // This cast is valid only for the news types that onItemClick sends here.
        JNewsContent nc = (JNewsContent) adapter.getItems().get(position);
        Intent intent = new Intent(getActivity(), ArticlePagerDetailActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FROM_HOMEPAGE", true);
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION", adapter.getNewsIndex(position));
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION", getScreenLocation());
        // This is read before the flag is set at 634, so the pager learns whether this was the
        // first click.
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FIRST_CLICK_STATUS", nc.isHidden());
        // The news list is cached before the pager starts, so the pager and the pager listener
        // below both index into getNewsItems.
        NewsContentCache.getInstance().setPendingItems(adapter.getNewsItems());
        TrackerHub.logFlurryEventPairs("Home Read News", new Pair<>("", "Populer"));
        // A blank audience cluster id is logged as 0. For example, a blank id at position 4 gives
        // "[0] - [4] - [title]".
        TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct, "Read Popular News",
                "[" + (Managers.getPrefManager().getAudienceClusterId().trim().equals("") ? 0 : Managers.getPrefManager().getAudienceClusterId()) +
                        "] - [" + position + "] - [" + nc.getNewsAttribute().getTitle() + "]");
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_ID", 107);
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FROM_HOMEPAGE", true);
        // The stored category becomes 107, the same id sent in the extra above.
        Managers.getPrefManager().setCategory(107);
        // The listener is set through AppUtils before the activity starts. A requested page is
        // marked hidden, so a later click on it sends no click event, and a page that is shown is
        // marked pinned.
        AppUtils.setPagerListener(new ArticlePagerDetailActivity.PagerListener() {
            @Override
            public void onAttached(Activity activity) {
            }

            @Override
            public void onPageRequested(int index) {
                // The pager's index is into the news-item list. The bounds check skips an index
                // past the end of the adapter's current list.
                if (adapter != null && index >= 0 && index < adapter.getNewsItems().size()) {
                    JNewsContent nc = (JNewsContent) adapter.getNewsItems().get(index);
                    nc.setHidden(true);
                }
            }

            @Override
            public void onPageChanged(int index) {
                if (adapter != null && index >= 0 && index < adapter.getNewsItems().size()) {
                    JNewsContent nc = (JNewsContent) adapter.getNewsItems().get(index);
                    nc.setPinned(true);
                }
            }
        });

        // The click event is sent only for an item not yet marked hidden, then the item is flagged
        // so it is not sent again.
        if (!nc.isHidden()) {
            Property[] properties = {
                    new Property("id", String.valueOf(nc.getNewsAttribute().getId())),
                    new Property("type", String.valueOf(nc.getContentType())),
                    new Property("cid", String.valueOf(nc.getNewsAttribute().getCategoryId())),
                    new Property("pid", String.valueOf(nc.getNewsAttribute().getPublisherId())),
                    new Property("label", nc.getAnalytics().getLabels()),
                    new Property("pos", position)
            };

            Map<String, String> data = new HashMap<>();
            data.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(properties)}));
            data.put("type", "");
            data.put("loc", getScreenLocation());
            data.put("pos", "");
            data.put("data", "[]");
            TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KClick, 0, data);
            nc.setHidden(true);
        }
        // Because the activity starts the detail screen, the result with request code 200 goes to
        // the activity's onActivityResult.
        getActivity().startActivityForResult(intent, 200);
    }
}
