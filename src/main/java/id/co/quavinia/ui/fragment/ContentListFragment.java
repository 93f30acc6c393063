/*
 * Abstract fragment that shows a refreshable staggered grid of content items and switches between
 * loading, retry, empty and content states. createContentView inflates the layout and sets up the
 * adapter, the column count and the pull-to-refresh listener, which logs a refresh event and calls
 * the subclass's onRefreshRequested. Subclasses pass data in through appendItems or addItems,
 * which start loading each ad slot and then hand the list to onItemsLoaded; the ad callbacks later
 * refresh their slot in place. trackImpressions reports each on-screen item once, using its pinned
 * flag, until resetState clears the flags, and filterNewItems drops candidates that repeat the
 * pool or each other.
 */
package id.co.quavinia.ui.fragment;

import android.content.Context;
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

import id.co.talmetec.event.payload.Property;
import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.adapter.ArticleListAdapter;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.core.model.content.JBillboardContent;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.LoadingStateController;
import id.co.quavinia.ui.component.StaggeredRefreshLayout;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import technology.mainspring.babenews.R;

public abstract class ContentListFragment extends BaseFragment implements View.OnClickListener {

    StaggeredRefreshLayout refreshLayout;
    RecyclerView recyclerView;
    JTextView emptyText;
    LoadingStateController loadMoreView;
    ArticleListAdapter adapter;
    /**
     * Set once a batch of impressions is logged; cleared on each visibility change and by
     * resetState.
     */
    boolean impressionsSent;

    View createContentView(LayoutInflater inflater, ViewGroup container, int layout) {
        // -1 selects the default refreshable grid layout, and onCreateView always passes -1.
        if (layout == -1) {
            layout = R.layout.activity_staggeredgrid_refreshable;
        }
        View v = inflater.inflate(layout, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.listContainer);
        refreshLayout = (StaggeredRefreshLayout) v.findViewById(R.id.swipeContainer);
        emptyText = (JTextView) v.findViewById(R.id.txtEmpty);

        adapter = createAdapter();
        // The fragment itself receives item clicks and maps each view back to its position in
        // onClick.
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        // Phones get one column; tablets get 2 in portrait and 3 in landscape.
        int mColumnCount = 1;
        if (AppUtils.isTablet()) {
            if (AppUtils.isLandscape(getActivity())) {
                mColumnCount = 3;
            } else {
                mColumnCount = 2;
            }
        }
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(mColumnCount, StaggeredGridLayoutManager.VERTICAL));

        PopupHelper.setOverscrollGlowColor(getActivity(), recyclerView);

        // Setup refresh listener which triggers new data loading
        refreshLayout.setColorSchemeResources(R.color.JTBlue, R.color.JTGreen,
                R.color.JTRed, R.color.JTYellowLighter);
        refreshLayout.setChildView(recyclerView);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Map<String, String> params = new HashMap<>();
                // Refresh events carry empty item and data arrays; only the screen location is
                // filled in.
                params.put("item", "[]");
                params.put("type", "");
                params.put("loc", getScreenLocation());
                params.put("pos", "");
                params.put("data", "[]");
                TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KRefresh, 0, params);
                onRefreshRequested();
            }
        });

        loadMoreView = new LoadingStateController(getActivity(),
                (LinearLayout) v.findViewById(R.id.llProgressBar),
                (JTextView) v.findViewById(R.id.txtLoad),
                (ProgressBar) v.findViewById(R.id.pbLoading),
                (FrameLayout) v.findViewById(R.id.btnLoad)
        );

        LayoutInflater inflate = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sets the article-empty text on the listview_empty_msg message view, which is a different
        // view from emptyText, the one that showEmpty fills.
        View emptyLayout = inflate.inflate(R.layout.listview_empty_msg, (ViewGroup)getView());
        JTextView emptyTextView = (JTextView) emptyLayout.findViewById(R.id.txtMessage);
        emptyTextView.setText(getActivity().getString(R.string.txt_load_article_empty));

        return v;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(inflater, container, -1);
    }

    @Override
    void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);

        if (!visible) {
            // Hiding the fragment releases the adapter's video player.
            adapter.getVideoManager().releasePlayer();
        }

        // Cleared on every visibility change, so impressions can be counted as sent again once the
        // fragment is shown.
        impressionsSent = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter can be null here if the view was never created.
        if (adapter != null) {
            adapter.clearItems();
            adapter = null;
        }

        loadMoreView = null;
        emptyText = null;

        recyclerView = null;
        refreshLayout = null;
    }

    void showRetry() {
        // Each state method does nothing once the fragment has no activity, because the string
        // lookups and views need it.
        if (getActivity() != null) {
            // Retry hides both the list and the empty text and stops the refresh spinner and
            // load-more, leaving only the retry control, whose action runs the subclass's onRetry.
            refreshLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            adapter.stopLoadMore();
            refreshLayout.setRefreshing(false);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    onRetry();
                }
            };
            loadMoreView.showRetry(r, getString(R.string.txt_load_click_to_refresh), getString(R.string.txt_load_news));
        }
    }

    void showLoading() {
        if (getActivity() != null) {
            // Matches showRetry, but the controller shows the loading text instead of a retry
            // action.
            refreshLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            adapter.stopLoadMore();
            refreshLayout.setRefreshing(false);
            loadMoreView.showLoading(getString(R.string.txt_load_news));
        }
    }

    void showEmpty() {
        if (getActivity() != null) {
            // Unlike showLoading and showRetry, this leaves the refresh layout's visibility
            // unchanged.
            emptyText.setVisibility(View.VISIBLE);
            adapter.stopLoadMore();
            refreshLayout.setRefreshing(false);
            loadMoreView.hide();
            emptyText.setText(getResources().getString(R.string.txt_load_article_empty));
        }
    }

    void showContent() {
        if (getActivity() != null) {
            refreshLayout.setVisibility(View.VISIBLE);
            adapter.stopLoadMore();
            refreshLayout.setRefreshing(false);
            emptyText.setVisibility(View.GONE);
            loadMoreView.hide();
        }
    }

    @Override
    public void onClick(final View v) {
        // The position is NO_POSITION (-1) for a view that is no longer bound; such clicks are
        // ignored, and so are clicks on items of content type -3.
        final int pos = recyclerView.getChildAdapterPosition(v);
        if (pos != RecyclerView.NO_POSITION && adapter.getItemCount() != 0 && (adapter.getItems().get(pos).getContentType() != -3)) {
            // The click reaches onItemClick only through the runnable passed to the bounce
            // animation, not directly.
            v.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                @Override
                public void run() {
                    onItemClick(pos);
                }
            }));
        }
    }

    protected abstract void onItemClick(int position);

    protected abstract String getScreenLocation();

    protected abstract void onRefreshRequested();

    void appendItems(List<JContentItem> newItems, Object... args) {
        addItems(false, newItems, args);
    }

    void addItems(boolean replace, List<JContentItem> newItems, Object... args) {
        // Does nothing if the activity is gone; a null list is reported to onItemsLoaded as an
        // empty one.
        if (PopupHelper.isActivityAlive(getActivity())) {
            if (newItems == null) {
                onItemsLoaded(new ArrayList<JContentItem>(), args);
            } else {
                // Ad positions are offset by the current adapter size when appending and start at
                // 0 when replacing; for example, with 10 items present, an ad at index 2 of the
                // new list gets adIndex 12.
                int index = (adapter == null) ? 0 : adapter.getItemCount();
                if (replace) {
                    index = 0;
                }
                for (int i = 0; i < newItems.size(); i++) {
                    JContentItem item = newItems.get(i);
                    if (item instanceof JAdsContent) {
                        final JAdsContent adsContent = (JAdsContent) item;
                        final int adIndex = i + index;
                        AdViewFactory.loadListAd(getActivity(), adsContent, getScreenLocation(), adIndex, new AdViewFactory.ListAdListener() {
                            @Override
                            public void onLoaded(Object ad) {
                                // Only the three native ad types are stored; any other loaded
                                // object leaves the slot as it was.
                                if (ad instanceof NativeAd
                                        || ad instanceof com.google.android.gms.ads.formats.NativeAppInstallAd
                                        || ad instanceof com.google.android.gms.ads.formats.NativeContentAd) {
                                    adsContent.setAd(ad);
                                    // The bounds check skips the refresh while the slot is not yet
                                    // in the adapter, or after a shorter list has replaced it.
                                    if (adapter != null && adIndex < adapter.getItemCount()) {
                                        adapter.notifyItemChanged(adIndex);
                                    }
                                }
                            }

                            @Override
                            public void onFailed() {
                                // A failed load clears the ad and rebinds the slot with no ad.
                                adsContent.setAd(null);
                                if (adapter != null && adIndex < adapter.getItemCount()) {
                                    adapter.notifyItemChanged(adIndex);
                                }
                            }
                        });
                    }
                }

                // Runs after every ad load has been started, so an ad callback may arrive before
                // or after the subclass adds the items.
                onItemsLoaded(newItems, args);
            }
        }
    }

    void trackImpressions(String location) {
        // Any exception is logged and swallowed, so impression tracking never breaks the caller.
        try {
            if (PopupHelper.isActivityAlive(getActivity())) {
                String id;
                int pid;
                int cid;

                ArrayList<String> child = new ArrayList<>();
                // Only the views currently attached to the layout manager, which are the ones on
                // screen, are checked.
                for (
                        int i = 0;
                        i < recyclerView.getLayoutManager().getChildCount();
                        i++) {

                    View childView = recyclerView.getLayoutManager().getChildAt(i);

                    int pos = recyclerView.getLayoutManager().getPosition(childView);

                    // Views of view type 0 are skipped.
                    if (recyclerView.getLayoutManager().getItemViewType(childView) != 0) {

                        id = "0";
                        pid = 0;
                        cid = 0;
                        // Items of type 4 are skipped, as is any position beyond the adapter's
                        // item list.
                        if (pos < adapter.getItemCount() && adapter.getItems().get(pos).getContentType() != 4) {

                            // Types 0 to 3 are news items and report the article, category and
                            // publisher ids; type 5 reports only its billboard id; any other type
                            // uses id -1, and its category and publisher stay 0.
                            if (adapter.getItems().get(pos).getContentType() == 0 || adapter.getItems().get(pos).getContentType() == 3 ||
                                    adapter.getItems().get(pos).getContentType() == 2 || adapter.getItems().get(pos).getContentType() == 1) {
                                JNewsContent item = ((JNewsContent) adapter.getItems().get(pos));
                                id = String.valueOf(item.getNewsAttribute().getId());
                                cid = item.getNewsAttribute().getCategoryId();
                                pid = item.getNewsAttribute().getPublisherId();
                            } else if (adapter.getItems().get(pos).getContentType() == 5) {
                                id = "" + ((JBillboardContent) adapter.getItems().get(pos)).getBillboardAttribute().getId();
                            } else {
                                id = "-1";
                            }

                            Property[] properties = new Property[6];
                            properties[0] = new Property("id", id);
                            properties[1] = new Property("type", String.valueOf(adapter.getItems().get(pos).getContentType()));
                            properties[2] = new Property("cid", String.valueOf(cid));
                            properties[3] = new Property("pid", String.valueOf(pid));
                            properties[4] = new Property("label", adapter.getItems().get(pos).getAnalytics().getLabels());
                            properties[5] = new Property("pos", String.valueOf(pos));

                            // The pinned flag makes each item logged only once, until resetState
                            // clears it.
                            if (!adapter.getItems().get(pos).isPinned()) {
                                child.add(Property.toObjectJson(properties));
                                adapter.getItems().get(pos).setPinned(true);
                            }
                        }
                    }
                }

                // Nothing is logged when no new item was found; otherwise all new items go out
                // together in one show event.
                if (child.size() != 0) {
                    String[] newCArray = new String[child.size()];
                    Map<String, String> params = new HashMap();
                    params.put("item", Property.toArrayJson(child.toArray(newCArray)));
                    params.put("type", "");
                    params.put("loc", location);
                    params.put("pos", "");
                    params.put("data", "[]");
                    TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KShow, 0, params);
                    child.clear();
                    impressionsSent = true;
                }
            }
        } catch (Exception e) {
            AppLogger.log("mstracker", "Exception : " + e.getMessage());
            e.printStackTrace();
        }
    }

    void onItemsLoaded(List<JContentItem> itemsLoaded, Object... callerArgs) {

    }

    /**
     * Keeps, in order, each candidate that is not equal to any item in the pool or to one already
     * accepted; a null or empty pool only removes repeats within the candidates.
     */
    List<JContentItem> filterNewItems(List<JContentItem> currentPool, List<JContentItem> candidates) {
        List<JContentItem> allNewItems = new ArrayList<>();

        for (int i = 0; i < candidates.size(); i++) {
            boolean exists = false;
            search:
            {
                if (currentPool != null && currentPool.size() > 0) {
                    for (JContentItem item : currentPool) {
                        if (candidates.get(i).equals(item)) {
                            exists = true;
                            break search;
                        }
                    }
                }
                for (JContentItem item : allNewItems) {
                    if (candidates.get(i).equals(item)) {
                        exists = true;
                        break search;
                    }
                }
            }

            // type 4 items are only kept when they follow a non-type-4 item
            if (!exists) {
                // For new candidates of types [4, 0, 4, 4], the first 4 is dropped because nothing
                // precedes it, the 0 and the next 4 are kept, and the last 4 is dropped because it
                // follows a 4, giving [0, 4].
                if (candidates.get(i).getContentType() != 4 ||
                        (allNewItems.size() > 0 && allNewItems.get(allNewItems.size() - 1).getContentType() != 4)) {
                    allNewItems.add(candidates.get(i));
                }
            }
        }

        return allNewItems;
    }

    @Override
    public void resetState() {
        impressionsSent = false;
        // Needs the adapter, so the view must have been created first; the hidden flags are
        // cleared along with the pinned ones.
        for (JContentItem item : adapter.getItems()) {
            item.setPinned(false);
            item.setHidden(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after BaseFragment.onResume has delivered any pending login result; the read and
        // saved marks are reapplied, then the whole list is rebound so they show.
        if (adapter.getItemCount() > 0) {
            Managers.getSettingsManager().markReadItems(adapter.getItems());
            Managers.getSettingsManager().markSavedItems(adapter.getItems());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected abstract ArticleListAdapter createAdapter();

    protected abstract void onRetry();
}
