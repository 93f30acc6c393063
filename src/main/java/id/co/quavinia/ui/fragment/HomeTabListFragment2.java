/*
 * Drives the home feed tab. The list first shows a feed cached on disk, then fetches fresh items
 * and either swaps them in or holds them behind a "new news" popup. loadContent logs analytics and
 * passes to fetchContent, which allows one request at a time through the loading flag and routes
 * results by list type: 1 replaces the list, 0 appends a page, and 2 is a background fetch.
 * onItemsLoaded applies results, adds a refresh marker row and rewrites the cache file that
 * loadCachedContent reads back. Announcements are read from stored JSON on view creation,
 * visibility, resume and each applied load, and taps log one click event per item.
 */
package id.co.quavinia.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.appsee.Appsee;

import id.co.talmetec.event.payload.Property;
import id.co.quavinia.adapter.AnnouncementArticleAdapter;
import id.co.quavinia.adapter.ArticleListAdapter;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.Announcement;
import id.co.quavinia.core.Category;
import id.co.quavinia.core.ContentListManager;
import id.co.quavinia.core.JContentAnalytic;
import id.co.quavinia.core.callback.ContentCallback;
import id.co.quavinia.core.model.TargetRouter;
import id.co.quavinia.core.model.attribute.JNewsAttribute;
import id.co.quavinia.core.model.content.JBillboardContent;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.core.model.content.JRefreshContent;
import id.co.quavinia.ui.activity.ArticlePagerDetailActivity;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.activity.EventWebActivity;
import id.co.quavinia.ui.activity.NotificationNewsDetailsActivity;
import id.co.quavinia.ui.activity.SearchArticleListActivity;
import id.co.quavinia.ui.component.FontManager;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import technology.mainspring.babenews.R;

/**
 * Implements ComponentCallbacks2 so onTrimMemory can shrink the list under memory pressure; the
 * registration is made in onCreate and undone in onDestroy.
 */
public class HomeTabListFragment2 extends ContentListFragment implements ComponentCallbacks2 {

    /**
     * Banner that slides in over the list to announce held-back items or a failed background load;
     * tapping it applies the items or retries.
     */
    private LinearLayout newNewsPopup;
    private JTextView newNewsText;
    /**
     * Items from a background (type 2) fetch, held until the popup is tapped; hidePopup adds them
     * to the list and then clears this list.
     */
    private List<JContentItem> pendingItems;
    /**
     * Categories seen last; onVisible compares their IDs with the current categories to decide
     * whether the feed is stale.
     */
    private List<Category> sectionItems;
    /**
     * Start time of the latest request, used for the 3000 ms window in which a background result
     * may replace the cached list directly.
     */
    private long lastRequestTime;
    /**
     * Set while a request is in flight; fetchContent returns early while it is set, and both
     * callbacks clear it, so only one request runs at a time.
     */
    private boolean loading = false;
    /**
     * Items read from the cache file, already filtered against what the adapter holds.
     */
    private List<JContentItem> cachedItems;
    /**
     * True while the list shows disk-cached items; it lowers the item cap to 20, suppresses the
     * refresh marker and changes which request scrolling to the end triggers.
     */
    private boolean showingCache = false;
    /**
     * Last RecyclerView scroll state; -1 means no scroll state change has been seen yet, and only
     * in that state may a background result replace the list directly.
     */
    private int scrollState = -1;
    private JTextView headerText;
    /**
     * Read from the arguments; when true, the first display of cached items also starts one
     * background fetch, after which the flag is cleared.
     */
    private boolean isSection = false;
    private AppSettings userPrefs;

    /**
     * The argument key written here must match the one onCreate reads back.
     */
    public static HomeTabListFragment2 newInstance(boolean isSection) {
        HomeTabListFragment2 fragment = new HomeTabListFragment2();
        Bundle args = new Bundle();
        args.putBoolean("id.co.quavinia.ui.fragment.HomeTabListFragment.ARG_SECTION", isSection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, isSection keeps its default of false.
        if (getArguments() != null) {
            isSection = getArguments().getBoolean("id.co.quavinia.ui.fragment.HomeTabListFragment.ARG_SECTION");
        }

        userPrefs = Managers.getPrefManager();

        // Registering with the activity delivers onTrimMemory to this fragment until onDestroy
        // unregisters it.
        getActivity().registerComponentCallbacks(this);
        List<Category> categories = Managers.getSettingsManager().getSignificantCategories(5, false);
        // A null category result becomes an empty snapshot; otherwise the categories are copied
        // into a list this fragment owns.
        sectionItems = categories == null ? new ArrayList<Category>()
                : new ArrayList<>(categories);
        pendingItems = new ArrayList<>();
        cachedItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // recyclerView is used right after the base call, so it must be set up by the time the
        // base returns.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        newNewsPopup = (LinearLayout) view.findViewById(R.id.llPopupNewNews);
        newNewsText = (JTextView) view.findViewById(R.id.txtPopupNewNews);

        // ScrollListener records scroll state for the background-fetch rules and triggers paging
        // or background fetches near the end of the list.
        recyclerView.addOnScrollListener(new ScrollListener());

        headerText = (JTextView) view.findViewById(R.id.txtHeaderCategoryInfo);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A negative top margin equal to the popup's height parks it above its slot; showPopup and
        // hidePopup then slide it by translation.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newNewsPopup
                .getLayoutParams();
        params.topMargin = -newNewsPopup.getHeight();
        newNewsPopup.setLayoutParams(params);

        // Fills the header banner as soon as the view exists, so a stored announcement appears on
        // first layout.
        showAnnouncement();
    }

    @Override
    public void onVisible() {
        super.onVisible();

        AppLogger.log("appsee", "screen: Home - Beritaku");
        Appsee.startScreen("Home - Beritaku");
        TrackerHub.sendScreenIfValid(getActivity(), "Home - Beritaku");

        // A navigation event with an empty item list is logged each time the tab becomes visible.
        Map<String, String> params = new HashMap<>();
        params.put("item", "[]");
        params.put("type", "");
        params.put("loc", getScreenLocation());
        params.put("pos", "");
        params.put("data", "[]");

        TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KNav,
                0.0, params);

        // The feed is treated as stale when the category count changes or any current ID is
        // missing from the last snapshot; for example, old IDs {3,7,9} against new {3,7,12} drop
        // the list because 12 is not found, while a reordering of the same IDs keeps it.
        List<Category> categories = Managers.getSettingsManager().getSignificantCategories(5, false);
        List<JContentItem> items = adapter.getItems();

        if (categories != null) {
            if (sectionItems == null || categories.size() != sectionItems.size()) {
                // The current items are written to the cache file before the list is cleared, so
                // the empty-list branch below reloads those same items from disk and displays them
                // as cache.
                saveCachedContent();
                items.clear();
                sectionItems = categories;
            } else {
                for (int i = 0; i < categories.size(); i++) {
                    Category category = categories.get(i);
                    int categoryId = category.getId();
                    boolean isCategoryExists = false;

                    // The inner loop keeps scanning after a match; it only sets the flag.
                    for (int j = 0; j < sectionItems.size(); j++) {
                        Category existingCategory = sectionItems.get(j);
                        if (existingCategory.getId() == categoryId) {
                            isCategoryExists = true;
                        }
                    }

                    if (!isCategoryExists) {
                        saveCachedContent();
                        items.clear();
                        sectionItems = categories;
                        break;
                    }
                }
            }
        }

        // An empty adapter means either the first display or a stale feed: cached items are shown
        // if there are any, and otherwise a full load runs behind the loading view.
        if (items.size() == 0) {
            loadCachedContent();
            AppLogger.log("cache", "cache size: " + cachedItems.size());
            if (cachedItems.size() == 0) {
                // With nothing cached, a type 1 request with the loader view is the only way the
                // list gets filled here.
                loadContent(1, true, false);
                adapter.notifyDataSetChanged();
            } else {
                // Marks the list as cache, so a type 2 result arriving within the 3 s window may
                // replace it directly.
                showingCache = true;
                addItems(true, cachedItems, 1, true);
                if (isSection) {
                    // Cleared first, so only the first cached display after creation with this
                    // flag starts a background type 2 fetch.
                    isSection = false;
                    loadContent(2, false, false);
                }
            }
        } else {
            // A non-empty adapter holds live items; a popup left visible is reset, which drops its
            // pending items without applying them.
            showingCache = false;
            if (newNewsPopup.getVisibility() == View.VISIBLE) {
                resetPopup();
                adapter.notifyDataSetChanged();
            }

            // Impressions are sent after 100 ms so the list has time to lay out, unless they have
            // already been sent.
            if (!impressionsSent) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        trackImpressions(getScreenLocation());
                    }
                }, 100L);
            }
        }

        // Runs on every visibility change, so the header reflects the latest stored announcement.
        showAnnouncement();
    }

    @Override
    protected void onLoginFailed() {
        super.onLoginFailed();

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // When the fragment resumes, pending items from a background fetch are dropped rather than
        // applied, and the announcement is read from storage again.
        super.onResume();

        // hide popup if any
        resetPopup();

        // get new announcement list
        loadAnnouncement();
    }

    // ------------------------------------------
    // show announcement
    // ------------------------------------------

    private void showAnnouncement() {
        // Reloads the stored announcement into the adapter first, so the checks below see the
        // latest selection.
        loadAnnouncement();

        AnnouncementArticleAdapter articleAdapter = (AnnouncementArticleAdapter) adapter;
        Announcement cachedAnnouncement = articleAdapter.getAnnouncement();

        // The header banner is filled only for an announcement whose button visibility is
        // View.VISIBLE; otherwise the header is left as it was.
        if (cachedAnnouncement != null && cachedAnnouncement.getButtonVisibility() == View.VISIBLE) {
            View parentView = getView();
            if (parentView != null) {
                parentView.findViewById(R.id.llHeaderInfo).setVisibility(View.VISIBLE);
                headerText.setText(cachedAnnouncement.getMessageText());
                // The text is normal weight when the announcement is applicable and bold
                // otherwise; tapping the button below resets it to normal.
                headerText.setTypeface(FontManager.getInstance(getActivity()).loadTypeface(FontManager.getNormalFontName(getActivity())),
                        cachedAnnouncement.isApplicable() ? Typeface.NORMAL : Typeface.BOLD);
                headerText.setCompoundDrawables(null,null,null,null);

                JTextView buttonInfo = (JTextView) parentView.findViewById(R.id.btnActionInfo);

                buttonInfo.setText(cachedAnnouncement.getButtonText());
                // A blank button label is replaced by a string chosen by announcement type.
                if (cachedAnnouncement.getButtonText().trim().equals("")) {
                    // type 1 is an app update announcement
                    if (cachedAnnouncement.getType() == 1) {
                        buttonInfo.setText(getActivity().getResources().getString(R.string.action_update));
                    } else {
                        buttonInfo.setText(getActivity().getResources().getString(R.string.action_open));
                    }
                }

                buttonInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        headerText.setTypeface(FontManager.getInstance(getActivity()).loadTypeface(FontManager.getNormalFontName(getActivity())),
                                Typeface.NORMAL);
                        openAnnouncement();
                    }
                });
            }
        }
    }

    private void loadAnnouncement() {
        try {
            // A blank stored string leaves the adapter's current announcement untouched.
            String resourceJson = Announcement.loadAnnouncements(getActivity());
            if (!resourceJson.trim().equals("")) {
                JSONArray announcements = new JSONObject(resourceJson).getJSONArray("announcement");
                // parseAnnouncements takes the "announcement" array as a JSON string, and
                // selectAnnouncement picks the entry handed to the adapter.
                Announcement announcement = Announcement.selectAnnouncement(
                        getActivity(), Announcement.parseAnnouncements(announcements.toString()));

                AnnouncementArticleAdapter articleAdapter = (AnnouncementArticleAdapter) adapter;
                articleAdapter.setAnnouncement(announcement);
                articleAdapter.setAnnouncementClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // openAnnouncement runs from the Runnable handed to the bounce animation,
                        // not directly on tap.
                        view.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                            @Override
                            public void run() {
                                openAnnouncement();
                            }
                        }));
                    }
                });
                articleAdapter.setCloseClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAnnouncement();
                    }
                });
            }


        } catch (OutOfMemoryError | Exception e) {
            // Parse failures and OutOfMemoryError are both caught, so a bad stored string only
            // costs the announcement update.
            e.printStackTrace();
        }
    }

    private void openAnnouncement() {
        AnnouncementArticleAdapter articleAdapter = (AnnouncementArticleAdapter) adapter;
        Announcement cachedAnnouncement = articleAdapter.getAnnouncement();
        // Type 1 is checked before button type, so an update announcement opens the store listing
        // whatever its button type. Other announcements dispatch on button type 0, 1 or 2; any
        // other button type opens nothing but still logs the click event below.
        if (cachedAnnouncement != null) {
            if (cachedAnnouncement.getType() == 1) {
                TrackerHub.logFlurryEventPairs("Home Open Announcement",
                        new Pair<String, String>("", "Update"));
                TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct,
                        "Open Announcement", "Update");
                userPrefs.setAnnouncementLastVersion(cachedAnnouncement.getVersionCurrent());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                getActivity().startActivity(i);
            } else if (cachedAnnouncement.getButtonType() == 0) {
                TrackerHub.logFlurryEventPairs("Home Open Announcement",
                        new Pair<String, String>("", "General"));
                TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct,
                        "Open Announcement", "General");
                userPrefs.setAnnouncementLastId(cachedAnnouncement.getLink());

                Intent i = new Intent(getActivity(), NotificationNewsDetailsActivity.class);
                // The link serves as the article ID for the detail screen, sent with message type
                // 1 and category 3.
                i.putExtra("msgtype", String.valueOf(1));
                i.putExtra("id", String.valueOf(cachedAnnouncement.getLink()));
                i.putExtra("cat", 3);
                getActivity().startActivity(i);
            } else if (cachedAnnouncement.getButtonType() == 1) {
                // Button type 1 stores the link and opens it in the in-app browser with external
                // opening allowed; unlike the other branches, it logs no Flurry or GA event.
                userPrefs.setAnnouncementLastId(cachedAnnouncement.getLink());
                Intent i = new Intent(getActivity(), EventWebActivity.class);
                i.putExtra("id.co.quavinia.ui.activity.EventWebActivity.ENABLE_OPEN_EXTERNAL", true);
                i.putExtra("id.co.quavinia.ui.activity.EventWebActivity.PAGE_TITLE",
                        getResources().getString(R.string.txt_internal_browser));
                i.putExtra("id.co.quavinia.ui.activity.EventWebActivity.SOURCE_URL", cachedAnnouncement.getLink());
                getActivity().startActivity(i);
            } else if (cachedAnnouncement.getButtonType() == 2) {
                TrackerHub.logFlurryEventPairs("Home Open Announcement",
                        new Pair<String, String>("", "Query"));
                TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct,
                        "Open Announcement", "Query");
                userPrefs.setAnnouncementLastId(cachedAnnouncement.getLink());
                // Button type 2 passes the link to the search screen as a related topic.
                Intent i = new Intent(getActivity(), SearchArticleListActivity.class);
                i.putExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_RELATED_TOPIC_ENTITY",
                        cachedAnnouncement.getLink());
                getActivity().startActivity(i);
            }

            // The hidden flag makes the click event fire once per announcement object, with fixed
            // id -1 and zero cid and pid.
            if (!cachedAnnouncement.isHidden()) {
                Property prop1 = new Property("id", "-1");
                Property prop2 = new Property("type", cachedAnnouncement.getContentType());
                Property prop3 = new Property("cid", "0");
                Property prop4 = new Property("pid", "0");
                Property prop5 = new Property("label", "");
                Property prop6 = new Property("pos", 0);
                String item = Property.toArrayJson(new String[]{Property.toObjectJson(
                        new Property[]{prop1, prop2, prop3, prop4, prop5, prop6})});

                Map<String, String> params = new HashMap<>();
                params.put("item", item);
                params.put("type", "");
                params.put("loc", getScreenLocation());
                params.put("pos", "");
                params.put("data", "[]");

                TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KClick, 0.0, params);
                cachedAnnouncement.setHidden(true);
            }
        }
    }

    private void dismissAnnouncement() {
        // Writes false to the on-hide preference, then removes the announcement from the adapter.
        userPrefs.setAnnouncementOnHide(false);
        ((AnnouncementArticleAdapter) adapter).removeAnnouncement();
    }

    // ------------------------------------------
    // load remote article
    // ------------------------------------------

    private void loadContent(final int typeList, final boolean isLoader, boolean isRefresh) {

        // Only the analytics differ by type here: type 1 logs a separator refresh or a pull event,
        // type 0 logs a load-more event, and type 2 logs nothing; fetchContent does the actual
        // work.
        if (typeList == 1) { //when swipedown refresh
            if (isRefresh) {
                TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct, "Separator Refresh", "");
            } else {
                // The pull event is labelled by whether the user holds a token.
                TrackerHub.logFlurryEventPairs("Home Pull Beritaku",
                        new Pair<String, String>("", userPrefs.hasToken() ? "Login" : "Non Login"));
                String eventName = "Home Pull Beritaku"
                        + " - " + (userPrefs.hasToken() ? "Login" : "Non Login");
                TrackerHub.logFbEvent(getActivity(), eventName);
            }
        } else if (typeList == 0) { //when scroll down load more
            TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct, "Load More", "Beritaku");
        }

        fetchContent(typeList, isLoader);
    }


    private void fetchContent(final int type, final boolean isLoader) {
        // A request already in flight wins, and the new one is dropped silently, even a user pull.
        if (loading) {
            return;
        }

        loading = true;

        // The loader view covers the list for first loads. Otherwise, type 1 shows the pull
        // spinner and resets impressionsSent so the refreshed list is tracked again, and type 0
        // starts the adapter's load-more state.
        if (isLoader) {
            showLoading();
        } else {
            if (type == 1) {
                impressionsSent = false;
                refreshLayout.setRefreshing(true);
            } else if (type == 0) {
                adapter.startLoadMore();
            }
        }
        lastRequestTime = System.currentTimeMillis();
        ContentListManager.getInstance().loadCategoryItems(getActivity(), type, new ContentCallback() {
            @Override
            public void onListLoaded(List<JContentItem> list) {
                // Results for a dead activity are dropped, but loading is still cleared below so
                // later requests can run.
                if (PopupHelper.isActivityAlive(getActivity())) {
                    // Items already in the adapter are filtered out of the result before any
                    // branch uses it.
                    list = filterNewItems(adapter.getItems(), list);
                    if (type == 1) { //when swipedown refresh
                        showingCache = false;
                        addItems(true, list, type);
                    } else if (type == 0) { //paging / load more
                        showingCache = false;
                        appendItems(list, type);
                    } else if (type == 2) {
                        adapter.stopLoadMore();

                        // An empty background result changes nothing beyond stopping load-more.
                        if (list.size() > 0) {

                            // replace the cached list directly only right after the request and while not scrolling
                            if (System.currentTimeMillis() - lastRequestTime <= 3000 &&
                                    scrollState == -1 &&
                                    showingCache) {
                                // For example, a result arriving 1200 ms after the request, before
                                // any scroll state change and while cache is shown, replaces the
                                // list; at 3500 ms, or after a scroll, it waits behind the popup
                                // instead.
                                addItems(true, list, type);
                            } else {
                                // The pending list is replaced, not extended, so only the newest
                                // background result is offered.
                                pendingItems.clear();
                                pendingItems.addAll(list);
                                // The popup text carries the count of held items.
                                showNewNewsPopup(list.size());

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
                loading = false;
            }

            @Override
            public void onSingleLoaded(ErrorCode errorCode) {
                // A failed background fetch shows the error popup only when there are items on
                // screen to keep; showContent then ends the loading state.
                if (PopupHelper.isActivityAlive(getActivity())) {
                    if (type == 2) {
                        if (adapter.getItemCount() > 0) {
                            showLoadError();
                        }
                        showContent();
                    } else if (type == 1) {
                        // A failed refresh over an empty list offers retry; otherwise the old
                        // items stay.
                        if (adapter.getItemCount() == 0) {
                            showRetry();
                        } else {
                            showContent();
                        }
                    } else if (type == 0) {
                        showContent();
                    }
                }
                loading = false;
            }
        });

    }

    @Override
    protected void onItemsLoaded(List<JContentItem> list, Object... extra) {
        // extra[0] is the list type, and the optional extra[1] is a footer flag that, when true,
        // skips the impression tracking below.
        int typeList = (int) extra[0];
        boolean hasFooter = (extra.length > 1) ? ((boolean) extra[1]) : false;

        // A type 2 result replacing the cached list caps the adapter at 20 items, the same count
        // saveCachedContent writes at most; all other loads cap it at 50.
        if (typeList == 2 && showingCache) {
            adapter.setMaxItems(20);
        } else {
            adapter.setMaxItems(50);
        }

        if (list.size() > 0) {
            // Type 0 pages are applied with mode 2; types 1 and 2 are applied with mode 1 after
            // the old refresh marker is removed.
            if (typeList == 0) {
                adapter.applyItems(list, 2);
            } else {
                removeRefreshItem();

                // A refresh marker is appended to the incoming list only when live items are
                // already on screen; for example, 10 new items over 30 existing become 11 rows
                // passed to applyItems.
                if (adapter.getItemCount() > 0 && !showingCache) {
                    JRefreshContent refreshContent = new JRefreshContent();
                    JContentAnalytic analytic = new JContentAnalytic();
                    analytic.addLabels(new String[]{"type:" + refreshContent.getContentType()});
                    refreshContent.setAnalytics(analytic);
                    list.add(refreshContent);
                }

                adapter.applyItems(list, 1);

                // Every non-paging load with items rewrites the cache file and reloads the
                // announcement into the adapter.
                saveCachedContent();
                loadAnnouncement();
            }
        }

        // The empty view shows only when the adapter ends with zero items, so an empty page over
        // existing items still shows content.
        if (adapter.getItemCount() > 0) {
            showContent();
            if (!impressionsSent && !hasFooter) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        trackImpressions(getScreenLocation());
                    }
                }, 100L);
            }
        } else {
            showEmpty();
        }
    }

    /**
     * Removes only the first row with content type -1, the type onItemClick treats as the refresh
     * marker.
     */
    private void removeRefreshItem() {
        for (int i = 0; i < adapter.getItems().size(); i++) {
            JContentItem item = adapter.getItems().get(i);
            if (item.getContentType() == -1) {
                adapter.getItems().remove(i);
                break;
            }
        }
    }

    @Override
    protected String getScreenLocation() {
        // This location string is used by every impression and click event from this tab.
        return "tab:main";
    }

    @Override
    protected void onRefreshRequested() {
        // A user pull is not a separator refresh, so it logs the GA Refresh event.
        refresh(false);

    }

    private void refresh(boolean isSeparator) {
        // While a request is in flight, the pull spinner is stopped at once instead of queueing
        // another fetch.
        if (loading) {
            refreshLayout.setRefreshing(false);
        } else {
            if (!isSeparator) {
                TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct, "Refresh", "Beritaku");
            }
            // A visible popup means items are already waiting, so the pull applies them through
            // hidePopup instead of fetching.
            if (newNewsPopup.getVisibility() == View.VISIBLE) {
                refreshLayout.setRefreshing(false);
                hidePopup();
            } else {
                loadContent(1, false, isSeparator);
            }
        }
    }

    @Override
    protected ArticleListAdapter createAdapter() {
        // The adapter must be an AnnouncementArticleAdapter, because the announcement methods cast
        // it without checks.
        return new AnnouncementArticleAdapter((BaseThemeActivity) getActivity(), new ArrayList<JContentItem>(),
                AppUtils.isTablet(), true, false, true, getScreenLocation());
    }

    // ------------------------------------------
    // new news popup
    // ------------------------------------------

    private void showNewNewsPopup(int count) {
        // The count is inserted as text into the action_new_news format string.
        newNewsText.setText(String.format(getActivity().getString(R.string.action_new_news), "" + count));
        ImageView imgIcon = (ImageView) newNewsPopup.findViewById(R.id.imgPopupIcon);
        imgIcon.setImageResource(R.drawable.ic_artikel_baru);

        // Tapping applies the held items through hidePopup, then writes the cache and shows
        // content.
        newNewsPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showingCache = false;
                TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct, "Refresh", "Personalize");

                hidePopup();
                saveCachedContent();
                showContent();
            }
        });

        showPopup();
    }

    private void showLoadError() {
        newNewsText.setText(getActivity().getString(R.string.txt_load_err_notif));
        ImageView imgIcon = (ImageView) newNewsPopup.findViewById(R.id.imgPopupIcon);
        imgIcon.setImageResource(R.drawable.ic_no_content);

        // Tapping retries as a pull-style type 1 request and hides the popup.
        newNewsPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadContent(1, false, false);
                hidePopup();
                refreshLayout.setRefreshing(true);
            }
        });

        showPopup();
    }

    private void showPopup() {
        // Slides to a 20 px translation in 200 ms; the popup becomes visible as the animation
        // starts, and only if the activity is still alive.
        newNewsPopup.animate()
                .translationY(20)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (PopupHelper.isActivityAlive(getActivity())) {
                            newNewsPopup.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .start();
    }

    private void hidePopup() {
        // Slides up by its own height; held items are added as the animation starts, and the popup
        // is cleared and the list scrolled to the top when it ends.
        newNewsPopup.animate()
                .translationY(-newNewsPopup.getHeight())
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        addItems(true, pendingItems, 1);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // onDestroy nulls pendingItems and newNewsPopup, so an end callback
                        // arriving after destroy throws here; the catch absorbs it.
                        try {
                            pendingItems.clear();
                            newNewsPopup.setVisibility(View.GONE);
                            recyclerView.smoothScrollToPosition(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .start();
    }

    private void resetPopup() {
        // Hides the popup instantly with no animation and discards the held items without showing
        // them.
        pendingItems.clear();
        newNewsPopup.setTranslationY(-newNewsPopup.getHeight());
        newNewsPopup.setVisibility(View.GONE);
    }

    // ------------------------------------------
    // cache content
    // ------------------------------------------

    private void loadCachedContent() {
        // This local list shadows the field; the field is assigned only at the end, after
        // filtering.
        List<JContentItem> cachedItems = new ArrayList<>();

        try {
            String cache = AppUtils
                    .readFromFile(getActivity(), "recommended_content_list.json");
            AppLogger.log("cache", "cache content: " + cache);

            // Any read or parse failure lands in the catch, keeping the items parsed before it.
            JSONObject json = new JSONObject(cache);
            if (json.has("items")) {
                JSONArray items = json.getJSONArray("items");
                AppLogger.log("cache", "cache content size: " + items.length());

                for (int i = 0; i < items.length(); i++) {
                    JContentItem item = JContentItem.fromJson(items.getJSONObject(i));
                    // Rows for which JContentItem.fromJson returns null are skipped.
                    if (item != null) {
                        cachedItems.add(item);
                    }
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }

        // Items already in the adapter are removed from the cached set.
        this.cachedItems = filterNewItems(adapter.getItems(), cachedItems);
    }

    private void saveCachedContent() {
        try {
            List<JContentItem> sublist;
            // At most the first 20 adapter rows are considered; for example, with 35 rows only
            // rows 0 to 19 are scanned.
            boolean isCacheLimitReached = adapter.getItems().size() > 20;
            if (isCacheLimitReached) {
                sublist = adapter.getItems().subList(0, 20);
            } else {
                sublist = adapter.getItems();
            }
            Iterator<JContentItem> iterator = sublist.iterator();
            // The JSON is assembled by hand around each item's own JSON, under the same "items"
            // key that loadCachedContent reads.
            String json =
                    "{\n  \"statusCode\": 0,\n  \"status\": \"OK\",\n  \"items\": [";

            boolean first = true;
            while (iterator.hasNext()) {
                JContentItem item = iterator.next();
                // Content types -3, -1 and 4 are not written; -1 is the refresh marker, so 20
                // scanned rows that include one marker save 19 items.
                if (item.getContentType() != -3 &&
                        item.getContentType() != -1 &&
                        item.getContentType() != 4) {
                    // A comma goes before each written item but the first, so skipped rows
                    // leave no trailing comma.
                    json = json + (first ? "" : ",") + JContentItem.toJson(item);
                    first = false;
                }
            }

            json = json + "]\n}";
            AppUtils.saveToFile(getActivity(), "recommended_content_list.json", json);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------
    // lifecycle
    // ------------------------------------------

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate, so the activity stops sending trim callbacks
        // to this fragment.
        getActivity().unregisterComponentCallbacks(this);
        headerText = null;
        newNewsText = null;
        if (newNewsPopup != null) {
            // The popup's children are removed, and the shared lists are cleared and dropped
            // before the base class tears down.
            newNewsPopup.removeAllViews();
            newNewsPopup = null;
        }
        if (sectionItems != null) {
            sectionItems.clear();
            sectionItems = null;
        }
        if (pendingItems != null) {
            pendingItems.clear();
            pendingItems = null;
        }
        userPrefs = null;
        super.onDestroy();
    }

    @Override
    protected void onRetry() {
        // Retry always runs a full type 1 load behind the loader view.
        loadContent(1, true, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (recyclerView != null) {
            // Uses three columns on a tablet in landscape, two on a tablet in portrait and one on
            // phones.
            int spancount = AppUtils.isTablet() ?
                    AppUtils.isLandscape(getActivity()) ? 3 : 2 : 1;
            ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spancount);
            adapter.notifyDataSetChanged();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTrimMemory(int level) {
        try {
            if (adapter != null) {
                String tag = "TrimMemory";
                AppLogger.log(tag, "HomeTabListFragment: Level " + level);
                if (PopupHelper.isActivityAlive(getActivity())) {
                    // Trimming happens only at TRIM_MEMORY_COMPLETE or above with more than 20
                    // rows, and only when tryTrimMemory(11) agrees; for example, 48 rows become
                    // the first 20.
                    if (level >= TRIM_MEMORY_COMPLETE && adapter.getItemCount() > 20) {
                        if (userPrefs.tryTrimMemory(10 + 1)) {
                            AppLogger.log(tag, "reduce number of article from " + adapter.getItemCount() + " to 20");
                            ArrayList<JContentItem> temp = new ArrayList<>(adapter.getItems().subList(0, 20));
                            adapter.applyItems(temp, 0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log("TrimMemory", "error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onItemClick(int position) {
        // Types 0 to 3 open an article, 5 a billboard and -1 the refresh marker; other types do
        // nothing, and a cast that does not match the item's class is caught and printed.
        try {
            JContentItem item = (JContentItem) adapter.getItems().get(position);
            if (item.getContentType() == 0) {
                openArticle(position);
            } else if (item.getContentType() == 1) {
                openArticle(position);
            } else if (item.getContentType() == 2) {
                openArticle(position);
            } else if (item.getContentType() == 3) {
                openArticle(position);
            } else if (item.getContentType() == 5) {
                onBillboardClick((JBillboardContent) item, position);
            } else if (item.getContentType() == -1) {
                onRefreshItemClick((JRefreshContent) item, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRefreshItemClick(JRefreshContent item, int position) {
        // The click event is sent once per marker, while scrolling to the top and refreshing
        // happen on every tap.
        if (!item.isHidden()) {
            Property prop1 = new Property("id", "-1");
            Property prop2 = new Property("type", String.valueOf(item.getContentType()));
            Property prop3 = new Property("cid", "0");
            Property prop4 = new Property("pid", "0");
            Property prop5 = new Property("label", item.getAnalytics().getLabels());
            Property prop6 = new Property("pos", position);

            String jItem = Property.toArrayJson(new String[]{Property.toObjectJson(
                    new Property[]{prop1, prop2, prop3, prop4, prop5, prop6})});

            Map<String, String> params = new HashMap<>();
            params.put("item", jItem);
            params.put("type", "");
            params.put("loc", getScreenLocation());
            params.put("pos", "");
            params.put("data", "[]");

            TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KClick, 0.0, params);
            item.setHidden(true);
        }
        recyclerView.smoothScrollToPosition(0);
        refreshLayout.setRefreshing(true);
        // Passing true skips the GA Refresh event in refresh and makes loadContent log Separator
        // Refresh instead.
        refresh(true);


    }

    private void onBillboardClick(JBillboardContent item, int position) {
        // Routing runs first; the click event fires once per billboard, while the GA event below
        // is logged on every tap.
        new TargetRouter(HomeTabListFragment2.this,
                item.getBillboardAttribute().getAction(),
                item.getBillboardAttribute().getTarget()).dispatch();

        if (!item.isHidden()) {
            Property prop1 = new Property("id", "" + item.getBillboardAttribute().getId());
            Property prop2 = new Property("type", String.valueOf(item.getContentType()));
            Property prop3 = new Property("cid", "0");
            Property prop4 = new Property("pid", "0");
            Property prop5 = new Property("label", item.getAnalytics().getLabels());
            Property prop6 = new Property("pos", position);

            String jItem = Property.toArrayJson(new String[]{Property.toObjectJson(
                    new Property[]{prop1, prop2, prop3, prop4, prop5, prop6})});

            Map<String, String> params = new HashMap<>();
            params.put("item", jItem);
            params.put("type", "");
            params.put("loc", getScreenLocation());
            params.put("pos", "");
            params.put("data", "[]");

            TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KClick, 0.0, params);
            item.setHidden(true);
        }
        TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct, "Open Billboard", "" + item.getBillboardAttribute().getId());
    }

    private void openArticle(int position) {
        JNewsContent contentItem = (JNewsContent) adapter.getItems().get(position);
        JNewsAttribute news = contentItem.getNewsAttribute();

        Intent detail = new Intent(getActivity(), ArticlePagerDetailActivity.class);
        detail.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FROM_HOMEPAGE", true);
        // The pager receives the adapter's news index for this row, and the adapter's news list is
        // handed to NewsContentCache below.
        detail.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION",
                adapter.getNewsIndex(position));
        detail.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION", getScreenLocation());
        // Sent before the hidden flag is set at the end of this method, so it is false on the
        // first click of this item.
        detail.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FIRST_CLICK_STATUS",
                contentItem.isHidden());
        NewsContentCache.getInstance().setPendingItems(adapter.getNewsItems());

        TrackerHub.logFlurryEventPairs("Home Read News",
                new Pair<String, String>("", "Beritaku"));

        //category analytic
        String valueGaString = "[";
        // For example, a blank audience cluster ID, position 4 and category name Sports build the
        // label [0] - [4] - [Sports].
        valueGaString += Managers.getPrefManager().getAudienceClusterId().trim().equals("") ? 0 : Managers.getPrefManager().getAudienceClusterId();
        valueGaString += "]";
        valueGaString += " - ";
        valueGaString += "[" + position + "]";
        valueGaString += " - ";
        valueGaString += "[" + news.getCategoryName() + "]";

        TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaHomeAct, "Read Personalized News", valueGaString);

        // Category 104 is both sent to the pager and written to preferences.
        detail.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_ID", 104);
        Managers.getPrefManager().setCategory(104);
        detail.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", "#0075F8");
        // The pager reports back by news index: a requested page is marked read and a page changed
        // to is marked hidden, and indexes past the end of the list are ignored.
        AppUtils.setPagerListener(new ArticlePagerDetailActivity.PagerListener() {
            @Override
            public void onAttached(Activity activity) {
            }

            @Override
            public void onPageRequested(int position) {
                if (adapter != null) {
                    ArrayList<JNewsContent> news = adapter.getNewsItems();
                    if (position < news.size()) {
                        news.get(position).setRead(true);
                    }
                }
            }

            @Override
            public void onPageChanged(int position) {
                if (adapter != null) {
                    ArrayList<JNewsContent> news = adapter.getNewsItems();
                    if (position < news.size()) {
                        news.get(position).setHidden(true);
                    }
                }
            }
        });

        // Like the other click events, this one is sent once per item, here with the article's own
        // ID, category and publisher.
        if (!contentItem.isHidden()) {
            Property prop1 = new Property("id", String.valueOf(news.getId()));
            Property prop2 = new Property("type", String.valueOf(contentItem.getContentType()));
            Property prop3 = new Property("cid", String.valueOf(news.getCategoryId()));
            Property prop4 = new Property("pid", String.valueOf(news.getPublisherId()));
            Property prop5 = new Property("label", contentItem.getAnalytics().getLabels());
            Property prop6 = new Property("pos", position);

            String item = Property.toArrayJson(new String[]{Property.toObjectJson(
                    new Property[]{prop1, prop2, prop3, prop4, prop5, prop6})});

            Map<String, String> params = new HashMap<>();
            params.put("item", item);
            params.put("type", "");
            params.put("loc", getScreenLocation());
            params.put("pos", "");
            params.put("data", "[]");

            TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KClick, 0.0, params);

            contentItem.setHidden(true);
        }

        // Started from the activity, so request code 200 is delivered to the activity's
        // onActivityResult, not to this fragment's.
        getActivity().startActivityForResult(detail, 200);
    }

    /**
     * Feeds scroll state into scrollState and turns reaching the end of the list into paging or
     * background requests.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (PopupHelper.isActivityAlive(getActivity())) {
                // Any state change, including idle, overwrites the -1 sentinel, so the direct
                // replace in fetchContent no longer applies after the first scroll.
                scrollState = newState;
                // Impressions are sent 100 ms after each stop.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            trackImpressions(getScreenLocation());
                        }
                    }, 100L);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            StaggeredGridLayoutManager layoutManager =
                    (StaggeredGridLayoutManager) HomeTabListFragment2.this.recyclerView.getLayoutManager();

            // Staggered grids report one last visible position per span, and the largest one is
            // used; for example, [7, 9] gives 9.
            int[] positions = layoutManager.findLastVisibleItemPositions((int[]) null);

            int maxPosition = 0;
            for (int pos : positions) {
                if (pos > maxPosition) {
                    maxPosition = pos;
                }
            }

            if (adapter != null) {
                boolean isAdapterFull = adapter.isFull();
                // When the adapter is full and shows live items, reaching the end starts a
                // background type 2 fetch instead of paging; otherwise, making the last row
                // visible pages with type 0.
                if (isAdapterFull && !showingCache) {
                    int highestRange = layoutManager.getItemCount() - 1;

                    // the last item counts as reached only while its bottom is inside the list
                    boolean isBottomReach = true;
                    // With 40 items, highestRange is 39. At position 39 the request fires only if
                    // the last attached child's bottom is at or below the list height, or if that
                    // check throws; past 39 it always fires; below 39 nothing fires.
                    if (maxPosition >= highestRange) {
                        if (maxPosition == highestRange) {
                            try {
                                int itemBottom = layoutManager
                                        .getChildAt(layoutManager.getChildCount() - 1)
                                        .getBottom();
                                int bottom = recyclerView.getHeight();
                                if (itemBottom >= bottom) {
                                    isBottomReach = false;
                                }
                            } catch (Exception e) {
                                isBottomReach = false;
                                e.printStackTrace();
                            }
                        } else {
                            isBottomReach = false;
                        }
                    }

                    // Requires the popup to be GONE, so no background fetch starts while items are
                    // held.
                    if (!isBottomReach && newNewsPopup.getVisibility() == View.GONE) {
                        loadContent(2, false, false);
                    }
                } else if (maxPosition >= adapter.getItemCount() - 1
                        && adapter.getItemCount() > 0) {
                    loadContent(0, false, false);
                }
            }
        }
    }
}
