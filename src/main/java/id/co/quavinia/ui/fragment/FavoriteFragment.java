/*
 * Shows the user's saved articles in a list with pull-to-refresh turned off. When the fragment
 * becomes visible and the adapter has no news items, loadContent asks the article manager for
 * recent items, and contentListener passes the response with its ErrorCode to onItemsLoaded. On
 * success, the received items are synced into the settings manager's saved list, and the adapter
 * is rebuilt from that saved list rather than from the response itself. Tapping an item hands the
 * adapter's news items to NewsContentCache and a PagerListener, logs a click only while the item
 * is not yet marked hidden, and opens the detail pager for a result. Impressions are tracked
 * shortly after content first shows and each time scrolling comes to rest.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import technology.mainspring.babenews.R;

public class FavoriteFragment extends ContentListFragment
{
    /**
     * Host activity, set in onCreate and cleared in onDestroy. It is used for the toasts, string
     * lookups, the adapter and the detail intent.
     */
    private BaseThemeActivity activity;
    /**
     * Passes the error code to onItemsLoaded as extras[0]. The items are sent twice because
     * appendItems takes both a list and varargs extras.
     */
    private final ContentManager2.ContentCallback contentListener = new ContentManager2.ContentCallback()
    {
        @Override
        public void onResult(ErrorCode errorCode, List<JContentItem> items)
        {
            appendItems(items, errorCode, items);
        }
    };


    public static FavoriteFragment newInstance()
    {
        FavoriteFragment fragment = new FavoriteFragment();
        // Attaches an empty arguments Bundle, so the fragment has arguments even though it reads
        // no keys from them.
        fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cast assumes the host extends BaseThemeActivity; any other host throws
        // ClassCastException here.
        activity = (BaseThemeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Pull-to-refresh is disabled here, and onRefreshRequested is left empty to match.
        refreshLayout.setEnabled(false);
        // Adds a ScrollListener, which calls trackImpressions each time scrolling stops.
        recyclerView.addOnScrollListener(new ScrollListener());

        return view;
    }

    private void loadContent()
    {
        // The loading state is shown first and stays until onItemsLoaded switches to retry, empty
        // or content.
        showLoading();

        // The result comes back through contentListener; the flag tells the manager whether the
        // device is a tablet.
        Managers.getArticleManager().loadRecent(contentListener, AppUtils.isTablet());
    }

    @Override
    protected void onItemsLoaded(List<JContentItem> newItems, Object...extras)
    {
        // Reads extras[0] as the ErrorCode that contentListener put there. A call with no extras
        // would throw ArrayIndexOutOfBoundsException here, before the try block can catch it.
        ErrorCode errorCode = (ErrorCode) extras[0];
        List<JContentItem> items = newItems;

        try
        {
            // A result that arrives once the host is no longer alive is dropped, with no toast and
            // no change of state.
            if (!PopupHelper.isActivityAlive(activity)) { return;}

            // Any code other than EErrNone shows one of three toasts: bad response, access denied,
            // or a generic message for every other code. It then offers retry.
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
                // An empty response skips the sync but still rebuilds the adapter from whatever is
                // already saved.
                if (items.size() > 0)
                {
                    Managers.getSettingsManager().syncSaved(AppUtils.toNewsContents(items));
                }

                // The adapter is always refilled from the settings manager's saved list, converted
                // back to content items, not from the response list.
                adapter.applyItems(AppUtils.toContentItems(Managers.getSettingsManager().getSavedList()), 0);

                if (adapter.getNewsItems().size() == 0)
                {
                    showEmpty();
                }
                else
                {
                    showContent();

                    // Impressions are scheduled only while impressionsSent is false. The Handler
                    // posts the call 100 ms later on the current thread's looper, after this
                    // method has returned.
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
            // Any exception while handling the result is printed, and the screen falls back to the
            // retry state.
            e.printStackTrace();

            showRetry();
        }
    }

    @Override
    protected String getScreenLocation()
    {
        // One location string feeds the adapter, impression tracking, the click event and the
        // detail intent.
        return "history:4";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (null != recyclerView)
        {
            // Tablets get 3 columns in landscape and 2 in portrait, and phones always get 1. For
            // example, a tablet rotated to landscape sets span count 3.
            int columnCount = AppUtils.isTablet() ? (AppUtils.isLandscape(getActivity()) ? 3 : 2) : 1;

            // The cast assumes the list was set up with a StaggeredGridLayoutManager. The null
            // check only skips the case where the view does not exist yet.
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(columnCount);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy()
    {
        // Drops the reference to the host before the fragment is destroyed.
        activity = null;

        super.onDestroy();
    }

    @Override
    protected void onRefreshRequested()
    {}

    @Override
    protected ArticleListAdapter createAdapter()
    {
        // Starts with an empty list; the items arrive later through applyItems in onItemsLoaded.
        return new ArticleListAdapter(activity, new ArrayList<JContentItem>(), AppUtils.isTablet(), true, false, getScreenLocation());
    }

    @Override
    protected void onRetry()
    {
        // Retry runs the full load again, including the loading state.
        loadContent();
    }

    @Override
    public void onVisible()
    {
        super.onVisible();

        // Only an empty adapter triggers a load. Otherwise the existing list is shown again, and
        // impressions are rescheduled if they have not yet been sent.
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

        // Stores 126 as the current category on every visit; the same value goes into the detail
        // intent's category id.
        Managers.getPrefManager().setCategory(126);
    }

    @Override
    protected void onLoginFailed()
    {
        super.onLoginFailed();

        // Rebinds every row of the adapter after a failed login.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onItemClick(int position)
    {
        // Indexes getItems by the raw adapter position and assumes that row holds a JNewsContent.
        JNewsContent item = (JNewsContent) adapter.getItems().get(position);

        Intent intent = new Intent(activity, ArticlePagerDetailActivity.class);
        // The pager gets getNewsIndex(position), not position, because it is fed getNewsItems, a
        // list separate from getItems.
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION", adapter.getNewsIndex(position));
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_ID", 126);
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_NAME", activity.getString(R.string.txt_category_title_favorite));
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION", getScreenLocation());
        // Read before the tracking block below may set hidden, so the detail screen gets the
        // status from before this click.
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FIRST_CLICK_STATUS", item.isHidden());

        // The shared list and the listener are set before startActivityForResult at the end, since
        // the intent carries only an index into this list.
        NewsContentCache.getInstance().setPendingItems(adapter.getNewsItems());
        AppUtils.setPagerListener(new PagerListener()
        {
            @Override
            public void onAttached(Activity attachedActivity)
            {}

            @Override
            public void onPageChanged(int pos)
            {
                // pos indexes getNewsItems, the same list handed to NewsContentCache, so pager
                // pages line up with adapter news items.
                JNewsContent item = (JNewsContent) adapter.getNewsItems().get(pos);
                item.setPinned(true);
            }

            @Override
            public void onPageRequested(int pos)
            {
                // Marking a requested page hidden also stops onItemClick from logging a click for
                // that item later.
                JNewsContent item = (JNewsContent) adapter.getNewsItems().get(pos);
                item.setHidden(true);
            }
        });

        try
        {
            // Logs a click only for an item not yet marked hidden, and marks it hidden right
            // after, so repeated taps on it log nothing more.
            if (!item.isHidden())
            {
                // The payload is built from six properties: id, content type, category id,
                // publisher id, analytics labels and adapter position. It is wrapped as a
                // one-element array in the item key.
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
                // The remaining keys are sent with empty strings or an empty list.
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
            // A tracking failure is only printed; the detail screen still opens below.
            e.printStackTrace();
        }

        // Opens the detail pager for a result, with request code 200.
        startActivityForResult(intent, 200);
    }

    private class ScrollListener extends RecyclerView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);

            // Only the idle state triggers tracking, so impressions are sent once each time the
            // list comes to rest.
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
            {
                trackImpressions(getScreenLocation());
            }
        }
    }
}
