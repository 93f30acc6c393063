/*
 * Shows one tab of a paged news list, either on the home screen or inside a category pager, and
 * keeps it in step with an article detail pager opened from it. requestArticles sends each reload
 * or next-page request to ContentListManager, and requestListener hands the result to the
 * inherited addItems/appendItems path that ends in onItemsLoaded. The flags loading, loadingMore
 * and canLoadMore are shared by the scroll listener, the detail pager listener and both callbacks,
 * and they decide which request may start and how results are applied. Analytics use a location
 * string, "tab:latest" or "category:<id>:<n>", built from the host activity, section and
 * categoryId.
 */
package id.co.quavinia.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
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
import id.co.quavinia.core.Category;
import id.co.quavinia.core.ContentListManager;
import id.co.quavinia.core.callback.ContentCallback;
import id.co.quavinia.core.model.TargetRouter;
import id.co.quavinia.core.model.content.JBillboardContent;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.ArticleListPagerActivity;
import id.co.quavinia.ui.activity.ArticlePagerDetailActivity;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.activity.MainActivity;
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

import technology.mainspring.babenews.R;

/**
 * Also registers itself as a ComponentCallbacks2 with the host activity, so onTrimMemory and
 * onConfigurationChanged reach it until onDestroy unregisters it.
 */
public class ArticleListFragment extends ContentListFragment implements ComponentCallbacks2
{
    /**
     * True after loadMore and false after refreshList, so the callbacks and onItemsLoaded know
     * whether a result extends the list or replaces it.
     */
    private boolean loadingMore;
    /**
     * Set when requestArticles starts a request and cleared by the callbacks, onItemsLoaded or
     * restoreState; while true, loadMore, refreshList and requestArticles do nothing.
     */
    private boolean loading;
    /**
     * Cleared only when a load-more ends with an error in onSingleLoaded, which stops the detail
     * pager from asking for more pages; onItemsLoaded sets it back to true.
     */
    private boolean canLoadMore;
    /**
     * Comes from the fragment arguments and can be replaced by the value saved in restoreState.
     */
    private Category.CategoryTab section;
    /**
     * Read from preferences in onCreate; on the home screen onVisible replaces it with 3, the id
     * that requestArticles sends to loadLatest/loadPopular.
     */
    private int categoryId;
    /**
     * Set by the pager listener's onAttached after openArticle starts the detail screen, and
     * cleared in onDestroy; every use checks it for null.
     */
    private ArticlePagerDetailActivity detailActivity;
    private AppSettings appSettings;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy; without it onTrimMemory would never be
        // called for this fragment.
        getActivity().registerComponentCallbacks(this);

        if (getArguments() != null) {
            // The key matches the one newInstance writes; with no arguments section stays null,
            // and onSaveInstanceState then catches the failure and saves no tab.
            int pos = getArguments().getInt("id.co.quavinia.ui.fragment.ArticleListFragment.ARG_SECTION");
            AppLogger.log("ArticleListFragment", "pos: " + pos);
            section = Category.CategoryTab.fromCode(pos);
            AppLogger.log("ArticleListFragment", "mPos: " + section.getCode());
        }

        appSettings = Managers.getPrefManager();

        // All three flags start idle, so the first refreshList or loadMore may go ahead.
        canLoadMore = true;
        loadingMore = false;
        loading = false;
        categoryId = Managers.getPrefManager().getCategory();
    }

    /**
     * Use this instead of the constructor: onCreate reads the section code only from the arguments
     * written here.
     */
    public static ArticleListFragment newInstance(int pos)
    {
        ArticleListFragment f = new ArticleListFragment();
        Bundle args = new Bundle();
        args.putInt("id.co.quavinia.ui.fragment.ArticleListFragment.ARG_SECTION", pos);
        f.setArguments(args);
        return f;
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The listener loads the next page when the grid reaches its end and sends impressions
        // when scrolling stops.
        recyclerView.addOnScrollListener(new ScrollListener());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Restores saved state only when the adapter is empty, so a list that is already filled is
        // left as it is.
        if (savedInstanceState != null)
            if (adapter.getItemCount() == 0)
                restoreState(savedInstanceState);
    }

    /**
     * userData must hold an ErrorCode at index 0 and an int requester at index 1; a shorter array
     * throws before the alive check runs.
     */
    @Override
    protected void onItemsLoaded(List<JContentItem> items, Object... userData)
    {
        ErrorCode err = (ErrorCode) userData[0];
        int requester = (int) userData[1];

        // Returns before any flag is reset when the activity is gone; in that case
        // requestListener.onSingleLoaded still clears loading, but onListLoaded skips its own
        // reset.
        if (!PopupHelper.isActivityAlive(getActivity())) return;

        canLoadMore = true;
        loading = false;

        // On failure, a load-more or an existing list keeps what is shown; only an empty first
        // load falls back to the cached contents stored for categoryId.
        if (err != ErrorCode.EErrNone) {
            if (loadingMore || adapter.getItemCount() > 0) {
                showContent();
            } else {
                // Load cached news if retry doesn't result in something
                loadCachedContent(categoryId);
            }

            if (err == ErrorCode.EErrBadResponse)
                PopupHelper.showToast(getActivity(), getActivity().getString(R.string.txt_load_err_response_null));
            else if (err == ErrorCode.EErrAccessDenied)
                PopupHelper.showToast(getActivity(), getActivity().getString(R.string.txt_load_err_access_denied));
            else PopupHelper.showToast(getActivity(), getActivity().getString(R.string.txt_load_err_unknown));

            // Updates the read and saved flags of the cached contents for the requester id: an
            // index of -1 from indexOfHistory or indexOfSaved means false, any other index means
            // true.
            for (JContentItem item : Managers.getSettingsManager().getCategoryContents(requester)) {
                if (item instanceof JNewsContent) {
                    int indexLoved = Managers.getSettingsManager().indexOfHistory(((JNewsContent) item).getNewsAttribute().getId());
                    int indexFavorite = Managers.getSettingsManager().indexOfSaved(((JNewsContent) item).getNewsAttribute().getId());
                    ((JNewsContent) item).setRead(indexLoved != -1);
                    ((JNewsContent) item).setSaved(indexFavorite != -1);
                }
            }

            // A failed load-more tells the open detail screen that no further page is coming.
            if (loadingMore) notifyDetailEnd();
        } else {
            // An empty successful result makes no adapter change and calls notifyDetailEnd, so the
            // detail pager stops waiting for more pages.
            if (items.size() > 0) {
                // handle cached state
                Managers.getSettingsManager().reloadSaved();
                // Both lists are reloaded before the flags are set, so articles read or saved on
                // the detail screen show as such in the new items.
                Managers.getSettingsManager().reloadHistory();
                for (JContentItem item: items) {
                    // Items of content type 0 are cast to JNewsContent here; items of any other
                    // type keep their flags as they are.
                    if (item.getContentType() == 0) {
                        int indexLoved = Managers.getSettingsManager().indexOfHistory(((JNewsContent) item).getNewsAttribute().getId());
                        int indexFavorite = Managers.getSettingsManager().indexOfSaved(((JNewsContent) item).getNewsAttribute().getId());
                        ((JNewsContent) item).setRead(indexLoved != -1);
                        ((JNewsContent) item).setSaved(indexFavorite != -1);
                    }
                }

                // Mode 2 is used for a load-more result and mode 1 for a reload; loadCachedContent
                // and onTrimMemory use mode 0.
                if (loadingMore) {
                    adapter.applyItems(items, 2);
                } else {
                    adapter.applyItems(items, 1);
                }
            }
            else notifyDetailEnd();

            if (adapter.getItemCount() > 0) {
                showContent();

                // NOTE: Trigger the first impressions
                if (!impressionsSent) {
                    // The Handler uses the looper of the calling thread; the 100 ms delay leaves
                    // time for the list to lay out before impressions are counted, and the
                    // activity is checked again when the task runs.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (PopupHelper.isActivityAlive(getActivity())) {
                                // Inside the category pager the location is
                                // "category:<categoryId>:<n>", where n is 1, 2 or 3 for the three
                                // sections (for example category 5 on KPopuler gives
                                // "category:5:2"); any other host gives "tab:latest".
                                if (getActivity() instanceof ArticleListPagerActivity) {
                                    if (section == Category.CategoryTab.KTerkini) {
                                        trackImpressions("category:" + categoryId + ":1");
                                    } else if (section == Category.CategoryTab.KPopuler) {
                                        trackImpressions("category:" + categoryId + ":2");
                                    } else if (section == Category.CategoryTab.KSpecial) {
                                        trackImpressions("category:" + categoryId + ":3");
                                    }
                                } else {
                                    trackImpressions("tab:latest");
                                }
                            }
                        }
                    }, 100);
                }

            } else showEmpty();
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    protected String getScreenLocation()
    {
        // Stays "" when the category pager shows a section other than the three checked below.
        String location = "";

        if (getActivity() instanceof ArticleListPagerActivity) {
            if (section == Category.CategoryTab.KTerkini) {
                location = String.format("category:%d:%d", categoryId, 1);
            } else if (section == Category.CategoryTab.KPopuler) {
                location = String.format("category:%d:%d", categoryId, 2);
            } else if (section == Category.CategoryTab.KSpecial) {
                location = String.format("category:%d:%d", categoryId, 3);
            }
        } else {
            location = "tab:latest";
        }

        return location;
    }

    @Override
    protected void onRefreshRequested()
    {
        // The refresh is logged under the news-list action in the category pager and under the
        // home action elsewhere, labelled with the category name.
        if (getActivity() instanceof ArticleListPagerActivity) {
            TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaNewsListAct, "Refresh", Managers.getSettingsManager().getCategoryName(categoryId));
        } else {
            TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct, "Refresh", Managers.getSettingsManager().getCategoryName(categoryId));
        }

        // With nothing on screen the refresh is forced, which shows the full loading view;
        // otherwise only the swipe spinner runs.
        if (adapter.getItemCount() > 0)
            refreshList(false);
        else refreshList(true);
    }

    @Override
    protected ArticleListAdapter createAdapter()
    {
        // The location is read when the adapter is created, from the section and categoryId known
        // at that time.
        return new ArticleListAdapter((BaseThemeActivity)getActivity(), new ArrayList<JContentItem>(), AppUtils.isTablet(), true, true, getScreenLocation());
    }

    /**
     * The target always runs; the click is logged only while the billboard is not hidden, and
     * setting it hidden makes later clicks on it open the target without logging again.
     */
    private void trackBillboardClick(JBillboardContent resp, int pos)
    {
        // open billboard target and track billboard click
        TargetRouter target = new TargetRouter(this, resp.getBillboardAttribute().getAction(), resp.getBillboardAttribute().getTarget());
        target.dispatch();

        if (!resp.isHidden()) {
            Property[] properties = {
                    new Property("id", "" + resp.getBillboardAttribute().getId()),
                    new Property("type", String.valueOf(resp.getContentType())),
                    new Property("cid", "" + "0"),
                    new Property("pid", "" + "0"),
                    new Property("label", resp.getAnalytics().getLabels()),
                    new Property("pos", pos)
            };

            Map<String, String> data = new HashMap<>();
            // The item field is a JSON array with one object; cid and pid are sent as "0".
            data.put("item", Property.toArrayJson(new String[] { Property.toObjectJson(properties) }));
            data.put("type", "");
            data.put("loc", getScreenLocation());
            data.put("pos", "");
            data.put("data", "[]");

            TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KClick, 0, data);

            resp.setHidden(true);
        }
    }

    @Override
    protected void onItemClick(int position)
    {
        // Content types 0 to 3 all open the article pager and type 5 runs a billboard target;
        // other types do nothing, and any exception here, such as a failed cast, is printed and
        // ignored.
        try {
            JContentItem resp = adapter.getItems().get(position);

            if (resp.getContentType() == 0) {
                openArticle(position);
            } else if (resp.getContentType() == 1) {
                openArticle(position);
            } else if (resp.getContentType() == 2) {
                openArticle(position);
            } else if (resp.getContentType() == 3) {
                openArticle(position);
            } else if (resp.getContentType() == 5) {
                trackBillboardClick((JBillboardContent) resp, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openArticle(int position)
    {
        // Assumes the item at this position is a JNewsContent; other items fail the cast and end
        // in onItemClick's catch.
        JNewsContent resp = (JNewsContent) adapter.getItems().get(position);
        String category = Managers.getSettingsManager().getCategoryName(categoryId);

        // These two flags tell the detail screen whether it was opened from the category pager or
        // from the home list; exactly one of them is set.
        boolean indexFromCategory = false;
        boolean indexFromHomepage = false;

        if (getActivity() instanceof ArticleListPagerActivity) {
            TrackerHub.logFlurryEventPairs("News Open", new Pair<String, String>("Category Name", category));
            TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaNewsListAct, "Open News Article", category);
            indexFromCategory = true;
        } else {
            TrackerHub.logFlurryEventPairs("Home Read News", new Pair<String, String>("", "Terbaru"));
            TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaNewsListAct, "Open News Article", category);
            // The label has the form "[cluster] - [position] - [title]", and a blank cluster id
            // becomes 0, so a click at position 4 gives "[0] - [4] - [title]".
            TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct, "Read Terbaru", "[" + (Managers.getPrefManager().getAudienceClusterId().trim().equals("") ? 0 : Managers.getPrefManager().getAudienceClusterId()) + "] - [" + position + "] - [" + resp.getNewsAttribute().getTitle() + "]");
            indexFromHomepage = true;
        }

        // Read before the click below sets the item hidden, so the extra holds whether the item
        // was already hidden, for example because the detail pager requested it earlier.
        final boolean firstClick = resp.isHidden();

        // Logs a click only once for each item; setHidden(true) at the end stops a later open of
        // the same item from logging again.
        if (!resp.isHidden()) {
            // track click event
            Map<String, String> data = new HashMap<>();
            data.put("item", Property.toArrayJson(new String[] { Property.toObjectJson(new Property[] {
                    new Property("id", "" + resp.getNewsAttribute().getId()),
                    new Property("type", String.valueOf(resp.getContentType())),
                    new Property("cid", String.valueOf(resp.getNewsAttribute().getCategoryId())),
                    new Property("pid", String.valueOf(resp.getNewsAttribute().getPublisherId())),
                    new Property("label", resp.getAnalytics().getLabels()),
                    new Property("pos", position)
            }) }));
            data.put("type", "");
            data.put("pos", "");
            data.put("data", "[]");
            data.put("loc", getScreenLocation());
            TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KClick, 0, data);

            resp.setHidden(true);
        }

        // open article
        Intent intent = new Intent(getActivity(), ArticlePagerDetailActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", Managers.getPrefManager().getCategoryColor());
        // The detail pager indexes into adapter.getNewsItems(), so the adapter position is mapped
        // to an index in that list before it is sent.
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION", adapter.getNewsIndex(position));
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FROM_CATEGORY", indexFromCategory);
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FROM_HOMEPAGE", indexFromHomepage);
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_ID", categoryId);
        // Request code 200 is used for both start paths below.
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FIRST_CLICK_STATUS", firstClick);

        // Pass subset value to the detail activity
        NewsContentCache.getInstance().setPendingItems(adapter.getNewsItems());

        // Uses the same location rule as getScreenLocation; if the section matches none of the
        // three, no location extra is added.
        if (getActivity() instanceof ArticleListPagerActivity) {
            if (section == Category.CategoryTab.KTerkini) {
                intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION", "category:" + categoryId + ":1");
            } else if (section == Category.CategoryTab.KPopuler) {
                intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION", "category:" + categoryId + ":2");
            } else if (section == Category.CategoryTab.KSpecial) {
                intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION", "category:" + categoryId + ":3");
            }
        } else {
            intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION", "tab:latest");
        }

        // The listener lets the detail pager reach back into this list: onAttached stores the
        // activity, onPageChanged can fetch more pages, and onPageRequested marks items hidden.
        AppUtils.setPagerListener(new ArticlePagerDetailActivity.PagerListener()
        {
            @Override
            public void onAttached(Activity activity)
            {
                // From here on notifyDetailNext and notifyDetailEnd can reach the detail screen.
                detailActivity = (ArticlePagerDetailActivity) activity;
            }

            @Override
            public void onPageChanged(int pos)
            {
                // pos is an index into the news-only list, the same one handed over through
                // NewsContentCache.
                if (adapter != null && adapter.getNewsItems().size() > 0) {
                    JNewsContent article = adapter.getNewsItems().get(pos);
                    article.setPinned(true);

                    // Reaching the last news item (pos 19 of 20, for example) tells the detail
                    // screen a page is on the way and loads one, unless the adapter is full or a
                    // failed load-more has cleared canLoadMore.
                    if (pos >= adapter.getNewsItems().size() - 1) {
                        if (!adapter.isFull() && canLoadMore) {
                            notifyDetailNext();
                            loadMore();
                        }
                    }
                }
            }

            @Override
            public void onPageRequested(int pos)
            {
                if (adapter != null && adapter.getNewsItems().size() > 0) {
                    JNewsContent article = adapter.getNewsItems().get(pos);
                    // Marks the article hidden so that a later tap on it in the list does not log
                    // another click.
                    article.setHidden(true);
                }
            }

        });

        // When the host activity is nested in a parent activity, the parent starts the detail
        // screen, so the result for code 200 goes to the parent.
        if (getActivity().getParent() != null)
            getActivity().getParent().startActivityForResult(intent, 200);
        else startActivityForResult(intent, 200);
    }

    private class ScrollListener extends RecyclerView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);

            // The activity is checked first because impressions need a live activity.
            if (!PopupHelper.isActivityAlive(getActivity())) return;

            // Impressions are sent only when scrolling stops, using the same location rule as
            // getScreenLocation.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (getActivity() instanceof ArticleListPagerActivity) {
                    if (section == Category.CategoryTab.KTerkini) {
                        trackImpressions("category:" + categoryId + ":1");
                    } else if (section == Category.CategoryTab.KPopuler) {
                        trackImpressions("category:" + categoryId + ":2");
                    } else if (section == Category.CategoryTab.KSpecial) {
                        trackImpressions("category:" + categoryId + ":3");
                    }
                } else {
                    trackImpressions("tab:latest");
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);

            if (adapter != null) {

                int lastVisibleItem = 0;
                // A staggered grid reports one last visible position for each span, so the largest
                // is taken: spans at 7, 9 and 8 give 9; values below 0 are ignored because the max
                // starts at 0.
                int[] visibleItems = ((StaggeredGridLayoutManager) ArticleListFragment.this.recyclerView.getLayoutManager()).findLastVisibleItemPositions(null);
                for (int visibleItemIndex : visibleItems) {
                    if (visibleItemIndex > lastVisibleItem) {
                        lastVisibleItem = visibleItemIndex;
                    }
                }

                // Loads more once the last item, index itemCount-1, is visible and the adapter is
                // not full; an empty news list never triggers it.
                if (!adapter.isFull() && lastVisibleItem >= adapter.getItemCount() - 1) {
                    if (adapter.getNewsItems().size() > 0)
                        loadMore();
                }
            }
        }
    }

    private void loadMore()
    {
        // Guards against the scroll listener firing many times while a request is already running.
        if (loading) return;

        if (getActivity() instanceof ArticleListPagerActivity) {
            TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaNewsListAct, "Load More", Managers.getSettingsManager().getCategoryName(categoryId));
        } else {
            TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct, "Load More", Managers.getSettingsManager().getCategoryName(categoryId));
        }

        // requestArticles sets loading at once, so further scroll events return at the guard
        // above.
        requestArticles(0, false);

        // Set after the request is issued; the callbacks read it to decide whether the result is
        // appended.
        loadingMore = true;
    }

    /**
     * Works on the list returned by adapter.getItems() and fills it from the stored category
     * contents only when it is empty.
     */
    private void loadCachedContent(int categoryId)
    {
        List<JContentItem> items = adapter.getItems();

        if (items.size() == 0) {
            items.addAll(Managers.getSettingsManager().getCategoryContents(categoryId));
        }

        // An empty result still shows the retry view; the list is still reapplied below.
        if (items.size() <= 0) showRetry();

        adapter.applyItems(items, 0);
    }

    private void refreshList(boolean isForced)
    {
        // While a load-more is in flight the refresh is skipped and its spinner stopped, so the
        // load-more result still extends the list.
        if (loading) {
            refreshLayout.setRefreshing(false);
            return;
        }
        // Mode 1 asks for a fresh first page; loadingMore is cleared so the result replaces the
        // list instead of being appended.
        requestArticles(1, isForced);
        loadingMore = false;
    }

    /**
     * @param skipAction 1 reloads the list, 0 loads the next page
     */
    private void requestArticles(int skipAction, boolean isForced)
    {
        // This guard, together with loading being set at once, allows only one request at a time,
        // whether reload or load-more.
        if (loading) return;
        loading = true;

        if (isForced)
            showLoading();
        else {
            if (skipAction == 1) {
                // A non-forced reload resets impressionsSent, so onItemsLoaded sends first
                // impressions again for the new list.
                impressionsSent = false;
                refreshLayout.setRefreshing(true);
            } else if (skipAction == 0) {
                // A load-more shows the adapter's own loading footer instead of the full loading
                // view.
                adapter.startLoadMore();
            }
        }

        ContentListManager manager = ContentListManager.getInstance();

        // Category 3 is served by the latest or popular feed, chosen by section; other categories
        // pass both id and section to loadSortedPage.
        if (categoryId == 3) {
            if (section == Category.CategoryTab.KTerkini)
                manager.loadLatest(getActivity(), skipAction, requestListener);
            else if (section == Category.CategoryTab.KPopuler)
                manager.loadPopular(getActivity(), skipAction, requestListener);
        } else {
            manager.loadSortedPage(getActivity(), categoryId, skipAction, section, requestListener);
        }
    }

    private final ContentCallback requestListener = new ContentCallback()
    {
        @Override
        public void onListLoaded(List<JContentItem> items)
        {
            // Results that arrive after the activity has gone are dropped.
            if (PopupHelper.isActivityAlive(getActivity())) {
                // check dedupe items
                List<JContentItem> uniqueItems = filterNewItems(adapter.getItems(), items);

                // The first argument is false for a load-more and true for a reload; the rest of
                // the call is the same.
                if (loadingMore) {
                    addItems(false, uniqueItems, ErrorCode.EErrNone, categoryId);
                } else {
                    addItems(true, uniqueItems, ErrorCode.EErrNone, categoryId);
                }

                loading = false;
            }
        }

        @Override
        public void onSingleLoaded(ErrorCode errorCode)
        {
            // loading is cleared before the alive check so that a failed request never blocks the
            // next one, even after the activity has gone.
            loading = false;
            if (PopupHelper.isActivityAlive(getActivity()))
                appendItems(null, errorCode, categoryId);

            // A failed load-more clears canLoadMore, which stops the detail pager from asking for
            // more pages until onItemsLoaded sets it back.
            if (loadingMore)
                canLoadMore = false;
        }
    };

    @Override
    protected void onRetry()
    {
        // A retry always forces the full loading view, since it is used when nothing could be
        // shown.
        refreshList(true);
    }

    private void notifyDetailNext()
    {
        // Tells the detail screen that the next page is loading; it has no effect before a detail
        // screen has attached.
        if (detailActivity != null) detailActivity.onScrollStart();
    }

    private void notifyDetailEnd()
    {
        // Tells the detail screen that no more pages will come, either because a load-more failed
        // or because a page came back empty.
        if (detailActivity != null) detailActivity.onHalfRead();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onVisible()
    {
        super.onVisible();

        // Sends first impressions once the tab becomes visible with items, after the same 100 ms
        // delay onItemsLoaded uses.
        if (!impressionsSent && adapter.getItemCount() > 0) {
            // NOTE: Trigger the first impressions
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() instanceof ArticleListPagerActivity) {
                        if (section == Category.CategoryTab.KTerkini) {
                            trackImpressions("category:" + categoryId + ":1");
                        } else if (section == Category.CategoryTab.KPopuler) {
                            trackImpressions("category:" + categoryId + ":2");
                        } else if (section == Category.CategoryTab.KSpecial) {
                            trackImpressions("category:" + categoryId + ":3");
                        }
                    } else {
                        trackImpressions("tab:latest");
                    }
                }
            }, 100);
        }

        // On the home screen this tab is the latest feed: it logs a nav event for "tab:latest",
        // sets categoryId to 3 and stores that id and a dark header colour in preferences, which
        // openArticle then passes to the detail screen.
        if (getActivity() instanceof MainActivity) {
            // track appsee
            AppLogger.log("appsee", "screen: Home - Terbaru");
            Appsee.startScreen("Home - Terbaru");
            TrackerHub.sendScreenIfValid(getActivity(), "Home - Terbaru");

            Map<String, String> data = new HashMap<>();
            data.put("item", "[]");
            data.put("type", "");
            data.put("loc", "tab:latest");
            data.put("pos", "");
            data.put("data", "[]");

            TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KNav, 0, data);

            categoryId = 3;
            Managers.getPrefManager().setCategory(categoryId);
            Managers.getPrefManager().setCategoryColor("#212121");

            // A refresh runs only when nothing has loaded yet; going back to a filled home tab
            // keeps its list.
            if (adapter.getItemCount() == 0)
                refreshList(true);
        } else {
            // The item, type, pos and data fields are the same for every section; only KTerkini
            // and KPopuler add a loc and send the nav event.
            Map<String, String> data = new HashMap<>();
            data.put("item", "[]");
            data.put("type", "");
            data.put("pos", "");
            data.put("data", "[]");

            if (section == Category.CategoryTab.KTerkini) {
                // track appsee
                AppLogger.log("appsee", "screen: Article List - Terkini");
                Appsee.startScreen("Article List - Terkini");
                TrackerHub.sendScreenIfValid(getActivity(), "Article List - Terkini");

                data.put("loc", String.format("category:%d:%d", categoryId, 1));
                TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KNav, 0, data);
            } else if (section == Category.CategoryTab.KPopuler) {
                // track appsee
                AppLogger.log("appsee", "screen: Article List - Populer");
                Appsee.startScreen("Article List - Populer");
                TrackerHub.sendScreenIfValid(getActivity(), "Article List - Populer");

                data.put("loc", String.format("category:%d:%d", categoryId, 2));
                TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KNav, 0, data);
            }

            // An empty list starts a forced load; a filled list clears the loading flag and shows
            // what is already there.
            if (adapter.getItemCount() == 0) {
                showLoading();
                refreshList(true);
            } else {
                loading = false;
                showContent();
            }
        }
    }

    @Override
    protected void onLoginFailed()
    {
        super.onLoginFailed();
        // Rebinds every row after the base class handles the failed login.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy()
    {
        // Relies on the activity still being attached here, to undo the register call in onCreate.
        getActivity().unregisterComponentCallbacks(this);

        // Release references.
        appSettings = null;
        // Dropping the detail activity reference keeps this fragment from holding a closed screen.
        detailActivity = null;
        appSettings = null;

        super.onDestroy();
    }

    private void restoreState(Bundle savedInstanceState)
    {
        try {
            // The saved tab replaces the one read from the arguments; if reading it fails, the
            // argument value stays.
            section = Category.CategoryTab.fromCode(savedInstanceState.getInt("id.co.quavinia.ui.fragment.ArticleListFragment.TAB_POSITION"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The saved and history lists are reloaded before the flags are set, as in onItemsLoaded.
        Managers.getSettingsManager().reloadSaved();
        Managers.getSettingsManager().reloadHistory();
        for (JContentItem item: adapter.getItems()) {
            if (item instanceof JNewsContent) {
                int indexLoved = Managers.getSettingsManager().indexOfHistory(((JNewsContent) item).getNewsAttribute().getId());
                int indexFavorite = Managers.getSettingsManager().indexOfSaved(((JNewsContent) item).getNewsAttribute().getId());
                ((JNewsContent) item).setRead(indexLoved != -1);
                ((JNewsContent) item).setSaved(indexFavorite != -1);
            }
        }

        if (adapter.getItemCount() > 0)
            showContent();

        // Stops the spinner and clears loading, so a request cut short by the state change does
        // not block the next one.
        refreshLayout.setRefreshing(false);
        loading = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        try {
            // If section is null the failure is caught and no key is written; restoreState then
            // reads Bundle.getInt's default of 0.
            savedInstanceState.putInt("id.co.quavinia.ui.fragment.ArticleListFragment.TAB_POSITION", section.getCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (recyclerView != null) {
            // Phones get 1 column; tablets get 2 in portrait and 3 in landscape.
            int columnSize = 1;

            // for tablet
            if (AppUtils.isTablet()) {
                if (AppUtils.isLandscape(getActivity())) {
                    columnSize = 3;
                } else columnSize = 2;
            }

            // Assumes the list uses a StaggeredGridLayoutManager, as the scroll listener does.
            StaggeredGridLayoutManager gridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(columnSize);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    @TargetApi(17)
    public void onTrimMemory(int level)
    {
        try {
            // The article manager is told of every trim level first; only the list trim below
            // depends on the level.
            Managers.getArticleManager().onTrimMemory(level);

            AppLogger.log("TrimMemory", "ArticleListFragment: Level " + level);
            if (adapter != null) {
                // The list may be trimmed only when no detail screen is alive, since that screen
                // indexes into the same news items and would lose its pages.
                boolean detachScreen = true;

                if (detailActivity != null) {
                    // isDestroyed exists only from API 17, so older versions check isFinishing
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (!detailActivity.isDestroyed()) {
                            detachScreen = false;
                        }
                    } else {
                        if (!detailActivity.isFinishing()) {
                            detachScreen = false;
                        }
                    }
                }

                // Trims only at TRIM_MEMORY_COMPLETE or above and only with more than 20 news
                // items, and only if tryTrimMemory(7) allows it.
                if (level >= TRIM_MEMORY_COMPLETE && adapter.getNewsItems().size() > 20) {
                    if (detachScreen) {
                        if (appSettings.tryTrimMemory(7)) {
                            AppLogger.log("TrimMemory", "reduce number of article from " + adapter.getNewsItems().size() + " to 20");
                            // Keeps the first 20 entries of the full item list, news or not,
                            // copied into a new list before it is reapplied with mode 0; 45 news
                            // items, for example, become those 20 entries.
                            List<JContentItem> arts = new ArrayList<>(adapter.getItems().subList(0, 20));
                            adapter.applyItems(arts, 0);
                        }
                    } else {
                        // The trim is skipped while a detail screen is alive; only a log line is
                        // written.
                        AppLogger.log("TrimMemory", "not allowed to reduce number of article from " + adapter.getNewsItems().size() + " to 20");
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log("TrimMemory", "error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
