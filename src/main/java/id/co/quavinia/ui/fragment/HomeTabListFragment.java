/*
 * Shows a pull-to-refresh staggered grid of ad-backed content items; each subclass only chooses
 * which fetch to start. Loading begins when the fragment becomes visible with an empty list, on a
 * pull, or on retry. loadArticles sets the loading flag, shows an indicator and calls
 * handlePendingLogin, whose fetch later reports to onResult. onResult clears the flag, then shows
 * a retry prompt or the empty text, or loads an ad for each item and appends the item to the list
 * and the adapter as each ad callback returns. Under complete memory pressure the list is cut to
 * 20 items.
 */
package id.co.quavinia.ui.fragment;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.facebook.ads.NativeAd;

import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.ads.BabeAdItemDesc;
import id.co.quavinia.adapter.AdsListAdapter;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.ContentManager2.AdsCallback;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.LoadingStateController;
import id.co.quavinia.ui.component.StaggeredRefreshLayout;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.List;

import technology.mainspring.babenews.R;

public abstract class HomeTabListFragment extends BaseFragment implements ComponentCallbacks2, AdsCallback {
    private RecyclerView recyclerView;
    private StaggeredRefreshLayout refreshLayout;
    private AppSettings appSettings;
    private List<JAdsContent> articles;
    private AdsListAdapter articleAdapter;
    private LoadingStateController loadingView;
    private JTextView emptyView;

    /**
     * Prevents overlapping fetches: it is set in loadArticles and cleared at the start of
     * onResult, so any load request made while a fetch is pending is ignored.
     */
    private boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy.
        getActivity().registerComponentCallbacks(this);
        appSettings = Managers.getPrefManager();
        loading = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.activity_staggeredgrid_refreshable, null);

        recyclerView = (RecyclerView) v.findViewById(R.id.listContainer);
        refreshLayout = (StaggeredRefreshLayout) v.findViewById(R.id.swipeContainer);
        emptyView = (JTextView) v.findViewById(R.id.txtEmpty);
        articles = new ArrayList<>();
        // The adapter receives the same list object that this fragment later clears and appends
        // to, and the adapter is also updated through its own methods.
        articleAdapter = new AdsListAdapter((id.co.quavinia.ui.activity.BaseThemeActivity)getActivity(), AppUtils.isTablet(), articles);
        recyclerView.setAdapter(articleAdapter);
        // Tablets get 3 columns in landscape and 2 in portrait, and phones get 1.
        // onConfigurationChanged repeats this rule.
        int spanCount;
        if (AppUtils.isTablet()){
            spanCount = AppUtils.isLandscape(getActivity()) ? 3 : 2;
        }
        else {
            spanCount = 1;
        }

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        PopupHelper.setOverscrollGlowColor(getActivity(), recyclerView);

        refreshLayout.setColorSchemeResources(R.color.JTBlue, R.color.JTGreen, R.color.JTRed, R.color.JTYellowLighter);
        refreshLayout.setChildView(recyclerView);
        loadingView = new LoadingStateController(getActivity(), (LinearLayout) v.findViewById(R.id.llProgressBar),
                (JTextView) v.findViewById(R.id.txtLoad), (ProgressBar) v.findViewById(R.id.pbLoading),
                (FrameLayout) v.findViewById(R.id.btnLoad));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull uses mode 1 without initialLoad, so the swipe spinner stays in place
                // instead of the full-screen loading view.
                loadArticles(1, false);
            }
        });

        return v;
    }

    @Override
    public void onVisible() {
        super.onVisible();
        TrackerHub.sendScreenIfValid(getActivity(), "App Of The Day");
        if (articles == null) {
            articles = new ArrayList<>();
        }
        // An empty list triggers a first load with the full-screen loading state; otherwise the
        // adapter is refilled from the list already held.
        if (articles.size() == 0) {
            loadArticles(1, true);
            articleAdapter.notifyDataSetChanged();
        } else {
            articleAdapter.replaceItems(articles);
        }
    }

    @Override
    protected void onLoginFailed() {
        super.onLoginFailed();
        articleAdapter.notifyDataSetChanged();
    }

    // loadMode 1 shows the pull-to-refresh indicator, 0 the adapter's loading item
    private void loadArticles(int loadMode, boolean initialLoad) {
        if (!loading) {
            loading = true;
            // initialLoad takes precedence over loadMode. A loadMode other than 0 or 1 shows no
            // indicator but still starts the fetch.
            if (initialLoad) {
                showLoadingState();
            } else {
                if (loadMode == 1) {
                    refreshLayout.setRefreshing(true);
                } else if (loadMode == 0) {
                    articleAdapter.setLoading(true);
                }
            }
            handlePendingLogin();
        }
    }

    /**
     * Implementations start the fetch here and pass this fragment as the callback, so that
     * onResult runs and clears the loading flag.
     */
    protected abstract void handlePendingLogin();

    @Override
    public void onDestroy() {
        getActivity().unregisterComponentCallbacks(this);
        this.appSettings = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (recyclerView != null) {
            int spanCount;
            if (AppUtils.isTablet()){
                spanCount = AppUtils.isLandscape(getActivity()) ? 3 : 2;
            }
            else {
                spanCount = 1;
            }
            StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            // On rotation, the column count changes on the existing layout manager without
            // rebuilding the list.
            lm.setSpanCount(spanCount);
        }
        articleAdapter.notifyDataSetChanged();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Hides both the grid and the empty text and offers a retry. The retry calls loadArticles(1,
     * true), so it returns to the full-screen loading view.
     */
    private void showRefreshPrompt() {
        if (getActivity() != null) {
            refreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            Runnable buttonAction = new Runnable() {
                @Override
                public void run() {
                    retryLoad();
                }
            };
            loadingView.showRetry(buttonAction, getString(R.string.txt_load_click_to_refresh),
                    getString(R.string.txt_load_news));
        }
    }

    private void showLoadingState() {
        if (getActivity() != null) {
            refreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            loadingView.showLoading(getString(R.string.txt_load_news));
        }
    }

    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        loadingView.hide();
        emptyView.setText(getResources().getString(R.string.txt_load_article_empty));
    }

    private void showContentState() {
        refreshLayout.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        loadingView.hide();
    }

    private void retryLoad() {
        loadArticles(1, true);
    }

    @Override
    public void onTrimMemory(int level) {
        try {
            if (articles != null) {
                AppLogger.log("TrimMemory", "HomeTabListFragment: Level " + level);
                // Trimming happens only at TRIM_MEMORY_COMPLETE, only with more than 20 items and
                // only when tryTrimMemory(11) returns true. For example, 35 items are cut to the
                // first 20, and the adapter is refilled with them.
                if (PopupHelper.isActivityAlive(getActivity()) && level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
                    if (articles.size() > 20) {
                        if (appSettings.tryTrimMemory(11)) {
                            AppLogger.log("TrimMemory", "reduce number of article from " + articles.size() + " to 20");
                            // The copy is needed because subList is a view backed by articles, and
                            // clearing articles first would leave it invalid.
                            ArrayList<JAdsContent> copy = new ArrayList<>(articles.subList(0, 20));
                            articles.clear();
                            articles.addAll(copy);
                            articleAdapter.replaceItems(articles);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during trimming is only logged, so it never reaches the caller.
            AppLogger.log("TrimMemory", "error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(ErrorCode response, List<JAdsContent> items) {
        loading = false;
        if (PopupHelper.isActivityAlive(getActivity())) {
            // On an error, the retry prompt appears only when nothing is displayed yet; otherwise
            // the existing items stay and only the spinner stops.
            if (response != ErrorCode.EErrNone) {
                if (articles == null
                        || articles.size() <= 0) {
                    showRefreshPrompt();
                }
                refreshLayout.setRefreshing(false);
                return;
            }
            if (items.size() > 0) {
                // Old items are dropped and the adapter is emptied at once. Items come back one by
                // one as their ad callbacks return, so the display order follows callback
                // completion, not response order.
                articles.clear();
                articleAdapter.replaceItems(articles);
                for (final JAdsContent content : items) {
                    // On tablets, each item's ad description is switched to the KBig layout type
                    // before its ad loads.
                    if (AppUtils.isTablet()){
                        BabeAdItemDesc layoutAd = content.getAdsAttribute().getDesc();
                        layoutAd.setLayoutType(BabeAdItemDesc.LayoutType.KBig);
                        content.getAdsAttribute().setDesc(layoutAd);
                    }
                    AdViewFactory.loadListAd(getActivity(), content, "appoftheday", content.getAdsAttribute().getPosition(), new AdViewFactory.ListAdListener() {
                        @Override
                        public void onLoaded(Object view) {
                            // Only the three native ad types are accepted; any other loaded object
                            // leaves the item out entirely. onFailed, by contrast, still adds the
                            // item, with a null ad.
                            if(view instanceof NativeAd || view instanceof com.google.android.gms.ads.formats.NativeAppInstallAd
                                    || view instanceof com.google.android.gms.ads.formats.NativeContentAd) {
                                content.setAd(view);
                                articles.add(content);
                                if (articleAdapter != null){
                                    articleAdapter.addItem(content);
                                }
                            }
                        }

                        @Override
                        public void onFailed() {
                            content.setAd(null);
                            articles.add(content);
                            if (articleAdapter != null) {
                                articleAdapter.addItem(content);
                            }
                        }
                    });
                }
                // Shown immediately, even though ad loads may still be pending, so the grid can
                // start empty and fill in afterwards.
                showContentState();
            } else {
                // An empty response shows the empty text and hides the loader but leaves the
                // grid's visibility as it was.
                showEmptyState();
            }
            refreshLayout.setRefreshing(false);
        }
    }

    public static class SubscribedTabFragment extends HomeTabListFragment {
        public static SubscribedTabFragment newInstance() {
            return new SubscribedTabFragment();
        }

        @Override
        protected void handlePendingLogin() {
            // This variant fetches through fetchMostDownloaded.
            Managers.getArticleManager().fetchMostDownloaded(this);
        }
    }

    public static class UnsubscribedTabFragment extends HomeTabListFragment {
        public static UnsubscribedTabFragment newInstance() {
            return new UnsubscribedTabFragment();
        }

        @Override
        protected void handlePendingLogin() {
            // This variant fetches through fetchMostDownloadedOffline; otherwise it behaves like
            // SubscribedTabFragment.
            Managers.getArticleManager().fetchMostDownloadedOffline(this);
        }
    }
}
