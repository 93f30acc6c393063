/*
 * Shows the reading history in a list with pull-to-refresh turned off. When the fragment becomes
 * visible with no news items, loadContent calls the article manager's loadPopular, and
 * contentListener hands the response and its ErrorCode to onItemsLoaded. On success, the stored
 * history is cleared, the received items are synced into it, and the adapter is rebuilt from the
 * settings manager's history list. Tapping an item shares the adapter's news items with the detail
 * pager through NewsContentCache and a PagerListener, logs a click only for an item not yet marked
 * hidden, then starts the pager. Impressions are sent after first display and whenever scrolling
 * stops.
 */
package id.co.quavinia.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import id.co.talmetec.event.payload.Property;
import id.co.quavinia.adapter.ArticleListAdapter;
import id.co.quavinia.core.ContentManager2;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.NewsContentCache;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.ArticlePagerDetailActivity;
import id.co.quavinia.ui.activity.ArticlePagerDetailActivity.PagerListener;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.activity.ProfilePagerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import technology.mainspring.babenews.R;

public class HistoryFragment extends ContentListFragment
{
    /**
     * Host activity, kept from onCreate until onDestroy. It supplies the toasts, string lookups,
     * the adapter context and the detail intent.
     */
    private BaseThemeActivity activity;
    /**
     * The callback hands the ErrorCode through as extras[0] for onItemsLoaded to read.
     */
    private final ContentManager2.ContentCallback contentListener = new ContentManager2.ContentCallback()
    {
        @Override
        public void onResult(ErrorCode errorCode, List<JContentItem> items)
        {
            appendItems(items, errorCode, items);
        }
    };


    public static HistoryFragment newInstance()
    {
        HistoryFragment fragment = new HistoryFragment();
        // Attaches an empty arguments Bundle; no arguments are read back.
        fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The host must be a ProfilePagerActivity, otherwise ClassCastException is thrown. Storing
        // it in the BaseThemeActivity field compiles only because it is a subtype of
        // BaseThemeActivity.
        activity = (ProfilePagerActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Refresh gestures are switched off, so the empty onRefreshRequested is never needed.
        refreshLayout.setEnabled(false);
        // After each scroll comes to rest, ScrollListener calls trackImpressions.
        recyclerView.addOnScrollListener(new ScrollListener());

        return view;
    }

    private void loadContent()
    {
        // The loading state stays until onItemsLoaded replaces it with retry, empty or content.
        showLoading();

        // The response returns through contentListener; the flag passes whether the device is a
        // tablet.
        Managers.getArticleManager().loadPopular(contentListener, AppUtils.isTablet());
    }

    @Override
    protected void onItemsLoaded(List<JContentItem> newItems, Object...extras)
    {
        // Casts extras[0] to the ErrorCode supplied by contentListener. This runs outside the try
        // block, so a call with no extras throws here.
        ErrorCode errorCode = (ErrorCode) extras[0];
        List<JContentItem> items = newItems;

        try
        {
            // Stops with no UI change once the host is no longer alive.
            if (!PopupHelper.isActivityAlive(activity)) { return; }

            // The load-more footer is hidden before the error check, so it goes away on both
            // failure and success.
            loadMoreView.hide();

            // A failed load shows the bad-response or access-denied message, or a generic one for
            // any other code, and then shows retry.
            if (errorCode != ErrorCode.EErrNone)
            {
                if (errorCode == ErrorCode.EErrBadResponse)
                {
                    PopupHelper.showToast(activity, activity.getResources().getString(R.string.txt_load_err_response_null));
                }
                else if (errorCode == ErrorCode.EErrAccessDenied)
                {
                    PopupHelper.showToast(activity, activity.getResources().getString(R.string.txt_load_err_access_denied));
                }
                else { PopupHelper.showToast(activity, activity.getResources().getString(R.string.txt_load_err_unknown)); }

                showRetry();
            }
            else
            {
                // Stored history is cleared before syncing, whatever the response holds; with zero
                // items, nothing is synced afterwards.
                Managers.getSettingsManager().clearHistory();

                if (items.size() > 0)
                {
                    Managers.getSettingsManager().syncHistory(AppUtils.toNewsContents(items));
                }

                // The adapter is refilled from the settings manager's history list, not directly
                // from the response items.
                adapter.applyItems(AppUtils.toContentItems(Managers.getSettingsManager().getHistoryList()), 0);

                // The empty state depends on the news items left in the adapter after the rebuild.
                if (adapter.getNewsItems().size() == 0)
                {
                    showEmpty();
                }
                else
                {
                    showContent();

                    // Posts trackImpressions 100 ms later on the current thread's looper, and only
                    // while impressionsSent is false.
                    if (!impressionsSent)
                    {
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                trackImpressions(getScreenLocation());
                            }
                        }, 100);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while handling the result is printed, and the screen shows retry.
            e.printStackTrace();

            showRetry();
        }
    }

    @Override
    protected void onRefreshRequested()
    {
        //  On this fragment, we don't use pull to refresh
    }

    @Override
    protected String getScreenLocation()
    {
        // Shared tracking location for the adapter, impressions, the click payload and the detail
        // intent.
        return "history:2";
    }

    @Override
    protected ArticleListAdapter createAdapter()
    {
        // Created empty; items arrive through applyItems in onItemsLoaded.
        return new ArticleListAdapter(activity, new ArrayList<JContentItem>(), AppUtils.isTablet(), true, false, getScreenLocation());
    }

    @Override
    protected void onRetry()
    {
        // Retry repeats the full load, starting with the loading state.
        loadContent();
    }

    @Override
    public void onVisible()
    {
        super.onVisible();

        // A reload happens only when the adapter has no news items. Otherwise the current list is
        // shown and impressions are scheduled if still unsent.
        if (adapter.getNewsItems().size() == 0) { loadContent(); }
        else
        {
            showContent();

            if (!impressionsSent)
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        trackImpressions(getScreenLocation());
                    }
                }, 100);
            }
        }

        // Sets 127 as the current category on each visit; the detail intent carries the same value
        // as its category id.
        Managers.getPrefManager().setCategory(127);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (null != recyclerView)
        {
            // Tablets use 3 columns in landscape and 2 in portrait, and phones use 1. For example,
            // a phone in landscape keeps span count 1.
            int columnCount = AppUtils.isTablet() ? (AppUtils.isLandscape(getActivity()) ? 3 : 2) : 1;

            // Assumes a StaggeredGridLayoutManager. The null check only skips rotations that
            // happen before the view is created.
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(columnCount);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy()
    {
        // Clears the host reference when the fragment is destroyed.
        activity = null;

        super.onDestroy();
    }

    @Override
    protected void onItemClick(int position)
    {
        // The raw adapter position indexes getItems, and the row is assumed to be a JNewsContent.
        JNewsContent item = (JNewsContent) adapter.getItems().get(position);

        Intent intent = new Intent(activity, ArticlePagerDetailActivity.class);
        // The pager is fed getNewsItems, so it gets getNewsIndex(position) instead of the raw
        // position.
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION", adapter.getNewsIndex(position));
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_ID", 127);
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_NAME", activity.getString(R.string.txt_category_title_history));
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION", getScreenLocation());
        // Taken before the tracking block can mark the item hidden, so it reflects the state
        // before this tap.
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FIRST_CLICK_STATUS", item.isHidden());

        // The list and the listener are set up before startActivity, because the intent carries
        // only an index into this list.
        NewsContentCache.getInstance().setPendingItems(adapter.getNewsItems());
        AppUtils.setPagerListener(new PagerListener()
        {
            @Override
            public void onAttached(Activity attachedActivity)
            {}

            @Override
            public void onPageChanged(int pos)
            {
                // pos indexes getNewsItems, the list just given to NewsContentCache.
                JNewsContent item = (JNewsContent) adapter.getNewsItems().get(pos);
                item.setPinned(true);
            }

            @Override
            public void onPageRequested(int pos)
            {
                // An item whose page was requested is marked hidden, so a later tap on it logs no
                // click.
                JNewsContent item = (JNewsContent) adapter.getNewsItems().get(pos);
                item.setHidden(true);
            }
        });

        try
        {
            // Only an item not yet hidden is logged, and it is hidden immediately after, so each
            // item logs at most one click from this path.
            if (!item.isHidden())
            {
                // Six properties describe the clicked item: id, content type, category, publisher,
                // analytics labels and adapter position. They are wrapped as a single-element
                // array in the item key.
                Property[] array = {
                        new Property("id", String.valueOf(item.getNewsAttribute().getId())),
                        new Property("type", String.valueOf(item.getContentType())),
                        new Property("cid", String.valueOf(item.getNewsAttribute().getCategoryId())),
                        new Property("pid", String.valueOf(item.getNewsAttribute().getPublisherId())),
                        new Property("label", item.getAnalytics().getLabels()),
                        new Property("pos", position)
                };

                Map<String, String> map = new HashMap<>();
                map.put("item", Property.toArrayJson(new String[] { Property.toObjectJson(array) }));
                // The other keys carry empty strings or an empty list.
                map.put("type", "");
                map.put("loc", getScreenLocation());
                map.put("pos", "");
                map.put("data", "[]");

                TrackerHub.logEvent2(activity, TrackerHub.AnalyticsEvent.KClick, 0.0, map);

                item.setHidden(true);
            }
        }
        catch (Exception e)
        {
            // A tracking error is printed and does not stop the detail screen from opening.
            e.printStackTrace();
        }

        // Started with startActivity, so no result returns to this fragment.
        startActivity(intent);
    }

    private class ScrollListener extends RecyclerView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);

            // Tracks impressions only when the scroll state becomes idle, once per settled scroll.
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
            {
                trackImpressions(getScreenLocation());
            }
        }
    }
}
