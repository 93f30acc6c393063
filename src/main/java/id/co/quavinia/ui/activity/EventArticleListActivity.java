/*
 * Shows a paged, pull-to-refresh list of news items for the one category passed in the launch
 * intent, and keeps an article pager opened from it supplied with more items. onCreate builds the
 * list and fires the first refresh. refreshNews and loadMore both go through requestNews to
 * fetchNews, whose HTTP callback parses the page, drops duplicates, starts ad loads in
 * handleNewsResponse and lets applyNewsResponse prepend or append the items. The flags requesting,
 * loadingMore and hasMorePages are shared by the scroll listener, the pager listener and the
 * response callbacks, and nextPagePosition carries the paging cursor from one response into the
 * next request. Impressions and clicks go out through TrackerHub at most once per item, guarded by
 * each item's pinned and hidden flags.
 */
package id.co.quavinia.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.facebook.ads.NativeAd;

import id.co.talmetec.event.payload.Property;
import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.adapter.ArticleListAdapter;
import id.co.quavinia.core.Category;
import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.core.model.TargetRouter;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.core.model.content.JBillboardContent;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.LoadingStateController;
import id.co.quavinia.ui.component.StaggeredRefreshLayout;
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

import org.json.JSONArray;
import org.json.JSONObject;

import technology.mainspring.babenews.R;

/**
 * Also the click listener for list rows: the adapter forwards item clicks to onClick.
 */
@SuppressLint("DefaultLocale")
public class EventArticleListActivity extends BaseThemeActivity implements android.view.View.OnClickListener {
    private RecyclerView recyclerView;
    private ArticleListAdapter adapter;
    private StaggeredRefreshLayout refreshLayout;
    private JTextView categoryHeader;
    /**
     * Lets the open article pager ask for one more page. The pager listener clears it after
     * asking, and every response or failure sets it back to true, so the pager triggers at most
     * one load per round trip.
     */
    private boolean hasMorePages;
    /**
     * Chooses how applyNewsResponse places a result: false prepends the items as a refresh
     * (applyItems mode 1), true appends them (mode 2).
     */
    private boolean loadingMore;
    private LoadingStateController loadingIndicator;
    /**
     * Category built from the menu item in onCreate. applyNewsResponse feeds it each response body
     * and uses the returned ErrorCode to decide whether the items are shown.
     */
    private Category categoryLoader;
    private CategoryMenuItem categoryItem;
    private Intent intent;
    /**
     * Paging cursor taken from the last response whose pos was not blank. It is null until then
     * and is sent with every request.
     */
    private String nextPagePosition;
    private Context context;
    /**
     * Pager opened from this list, set when it attaches through the PagerListener. It is used to
     * tell the pager when more items arrived or none are left.
     */
    private ArticlePagerDetailActivity pagerActivity;
    /**
     * True from the moment fetchNews sends a request until its response is applied or it fails.
     * While it is set, requestNews sends nothing new.
     */
    private boolean requesting = false;
    /**
     * Lets showInitialLoading swap the list for the full-screen loading indicator only on the
     * first request.
     */
    private boolean initialLoad = true;
    /**
     * Checked after each response in fetchNews; when false, the visible items are tracked again at
     * once.
     */
    private boolean trackingSent = true;

    /* (non-Javadoc)
     * @see id.co.quavinia.ui.activity.BaseThemeActivity#setupContent()
     */
    @SuppressLint("InflateParams")
    @Override
    protected void setupContent() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        intent = getIntent();

        // The launch intent must carry this extra; the Category below reads its fields straight
        // away.
        categoryItem = (CategoryMenuItem) intent.getParcelableExtra(
                "id.co.quavinia.ui.activity.EventArticleListActivity.categoryMenuItem");

        // Wraps the menu item's fields in a Category whose updateFromJson later validates every
        // response.
        categoryLoader = new Category(
                categoryItem.getId(),
                (byte) categoryItem.getType(),
                categoryItem.getTitle(),
                categoryItem.getIcon(), true, 0,
                categoryItem.getHeaderColor(),
                (byte) 0);

        loadingMore = false;
        hasMorePages = true;
        // Inflates the layout and wires up the list first, because onHalfRead and refreshNews
        // below use refreshLayout and loadingIndicator.
        onScrollThresholdPassed();

        String title = intent.getStringExtra("id.co.quavinia.ui.activity.EventArticleListActivity.title");
        if (title != null)
            setTitle(title.toUpperCase(Locale.getDefault()));

        // A restored instance is closed instead of reloaded. Only a fresh launch loads categories,
        // requests the first page and reports the read count.
        if (savedInstanceState != null) {
            this.finish();
        } else {
            Managers.getSettingsManager().loadCategories();
            onHalfRead();
            // A null last item means a full refresh. Being the first request, it also shows the
            // loading indicator through showInitialLoading.
            this.refreshNews(null);

            AppLogger.log("EventArticleListActivity", "onCreate exit");

            // false sends action 1 (opened) to the read-count endpoint, and only when the intent
            // carries msgtype.
            reportReadCount(false);
        }
    }

    // Inflates the layout and hides the loading indicator
    private void onScrollStart() {
        // Must run before any findViewById call, since every view looked up later comes from this
        // layout.
        setContentView(R.layout.activity_article_list);

        loadingIndicator = new LoadingStateController(this, (LinearLayout) findViewById(R.id.llProgressBar),
                (JTextView) findViewById(R.id.txtLoad),
                (ProgressBar) findViewById(R.id.pbLoading),
                (FrameLayout) findViewById(R.id.btnLoad));
        // Hidden here; showInitialLoading shows it once the first request starts.
        this.loadingIndicator.hide();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Update the column count for the new configuration
        if (recyclerView != null) {
            // Phones get 1 column; tablets get 2 in portrait and 3 in landscape, the same rule
            // used when the list is first set up.
            int columns = AppUtils.isTablet() ? (AppUtils.isLandscape(this) ? 3 : 2) : 1;
            StaggeredGridLayoutManager stl = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager());
            stl.setSpanCount(columns);
        }
    }

    // Sets up the list, its adapter and pull to refresh
    private void onScrollThresholdPassed() {
        onScrollStart();
        this.recyclerView = (RecyclerView) findViewById(R.id.listContainer);

        // setup pull to refresh
        this.refreshLayout = (StaggeredRefreshLayout) findViewById(R.id.swipeContainer);

        // The adapter starts empty; items arrive only through applyItems in applyNewsResponse.
        this.adapter = new ArticleListAdapter(this, new ArrayList<JContentItem>(),
                AppUtils.isTablet(), true, true, "trending");
        this.adapter.setOnItemClickListener(this);
        this.recyclerView.setAdapter(this.adapter);
        // Tracks impressions when scrolling stops and asks for the next page near the end of the
        // list.
        this.recyclerView.addOnScrollListener(new ScrollLoadListener());

        int columns = AppUtils.isTablet() ? (AppUtils.isLandscape(this) ? 3 : 2) : 1;

        // Orientation 1 is StaggeredGridLayoutManager.VERTICAL.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(columns, 1));
        PopupHelper.setOverscrollGlowColor(this, recyclerView);

        refreshLayout.setColorSchemeResources(R.color.JTBlue, R.color.JTGreen, R.color.JTRed, R.color.JTYellowLighter);
        refreshLayout.setChildView(recyclerView);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                TrackerHub.logFlurryEvent("News Refresh");

                TrackerHub.logGaEventWithLabel(EventArticleListActivity.this, TrackerHub.GaAction.KGaNewsListAct, "Refresh List", "Pull To Refresh");

                TrackerHub.logFbEvent(EventArticleListActivity.this, "News Refresh");

                // No item is involved in a refresh, so the item and data fields are sent as empty
                // arrays.
                Map<String, String> eventData = new HashMap<>();

                eventData.put("item", "[]");
                eventData.put("type", "");
                eventData.put("loc", "trending");
                eventData.put("pos", "");
                eventData.put("data", "[]");

                TrackerHub.logEvent2(EventArticleListActivity.this, TrackerHub.AnalyticsEvent.KRefresh, 0.0, eventData);

                // In refresh mode requestNews ignores the item, so both branches lead to the same
                // fetch.
                if (adapter.getItemCount() > 0) {
                    refreshNews((JNewsContent) adapter.getNewsItems().get(0));
                } else {
                    refreshNews(null);
                }
            }
        });

        this.categoryHeader = (JTextView) findViewById(R.id.txtHeaderCategory);
        this.categoryHeader.setText(categoryItem.getTitle().toUpperCase());
    }

    // REQUESTS FRESH NEWS DATA
    private void refreshNews(JNewsContent lastItem) {

        // requestNews always returns EErrNone, so the outcome turns on requesting. With a request
        // in flight, the short-circuit skips requestNews and only the pull-to-refresh spinner is
        // stopped. Otherwise a refresh is sent and loadingMore is cleared, so its result is
        // prepended.
        if (!this.requesting && this.requestNews(lastItem, 1) == ErrorCode.EErrNone) {
            /*
            Not an added load
             */
            this.loadingMore = false;
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    // REQUESTS MORE NEWS DATA
    private ErrorCode loadMore(JNewsContent lastItem) {
        // Mode 0 appends; loadingMore is set so the response is added after the current items,
        // but not while a refresh is still in flight, whose result is prepended.
        boolean busy = this.requesting;
        // busy is read before requestNews because fetchNews sets requesting to true; reading it
        // afterwards would make every successful send look busy.
        ErrorCode ret = this.requestNews(lastItem, 0);

        // Example: a scroll load while idle sets loadingMore to true. If a refresh is pending,
        // requestNews sends nothing and loadingMore keeps its value.
        if (ret == ErrorCode.EErrNone && !busy) {
            /*
            Is an added load
             */
            this.loadingMore = true;
        }

        return ret;
    }

    private ErrorCode requestNews(JNewsContent lastItem, int reqMode) {
        // Never changed below, so callers always get EErrNone.
        ErrorCode ret = ErrorCode.EErrNone;

        AppLogger.log("EventArticleListActivity", "requesting news");

        // SHOW LOADING INDICATOR FOR INITIAL LOAD
        this.showInitialLoading();

        // CHECK NEWS REFETCH STATUS
        if (reqMode == 1) {
            // Refresh mode sends nothing while a request is pending, but the caller still gets
            // EErrNone.
            if (!this.requesting)
                this.fetchNews(reqMode);
        } else {
            // A load-more with no last item has nothing to page from. The list is shown, the
            // loader hidden and the pager notified through onHalfRead.
            if (lastItem == null) {
                // NO MORE NEWS
                this.handleLoginResult();
                this.getLastActionIndex();
            } else {
                if (!this.requesting)
                    this.fetchNews(reqMode);
            }
        }

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackerHub.sendScreenIfValid(this, "Article list for event");

        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

        this.categoryHeader.applyTextScale();
    }

    /**
     * Makes the list visible; unlike handleLoginResult it leaves the loading indicator as it is.
     */
    private void onHalfRead() {
        refreshLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Maps the clicked row view back to its adapter position; NO_POSITION is ignored.
        final int position = recyclerView.getChildAdapterPosition(v);
        if (position != RecyclerView.NO_POSITION) {
            try {
                // The item is read and acted on only when the bounce animation completes, using
                // the position captured at click time.
                Animation anim = PopupHelper.createBounceAnimation(new Runnable() {
                    @Override
                    public void run() {
                        JContentItem item = (JContentItem) adapter.getItems().get(position);
                        // Types 0 to 3 are news items opened in the pager and 5 is a billboard;
                        // any other type does nothing on click.
                        if (item.getContentType() == 0) {
                            openArticle(position);

                        } else if (item.getContentType() == 1) {
                            openArticle(position);

                        } else if (item.getContentType() == 2) {
                            openArticle(position);

                        } else if (item.getContentType() == 3) {
                            openArticle(position);

                        } else if (item.getContentType() == 5) {
                            trackBillboardClick((JBillboardContent) item, position);
                        }
                    }
                });
                v.startAnimation(anim);

            } catch (Exception ex) {
                // Any exception from building or starting the animation is only printed, and the
                // click is then dropped.
                ex.printStackTrace();
            }
        }
    }

    private void trackBillboardClick(JBillboardContent item, int position) {
        // The billboard's action is dispatched on every click; only the analytics below are
        // limited to the first one.
        new TargetRouter(this, item.getBillboardAttribute().getAction(), item.getBillboardAttribute().getTarget()).dispatch();

        // hidden marks an item whose click was already reported, so each billboard sends at most
        // one KClick event.
        if (!item.isHidden()) {
            Property[] properties = new Property[6];
            int cid = 0;
            // Billboards carry no category or publisher, so both are reported as 0.
            int pid = 0;

            properties[0] = new Property("id", "" + item.getBillboardAttribute().getId());
            properties[1] = new Property("type", String.valueOf(item.getContentType()));
            properties[2] = new Property("cid", String.valueOf(cid));
            properties[3] = new Property("pid", String.valueOf(pid));
            properties[4] = new Property("label", item.getAnalytics().getLabels());
            properties[5] = new Property("pos", position);

            Map<String, String> eventData = new HashMap<>();

            eventData.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(properties)}));
            eventData.put("type", "");
            eventData.put("loc", "trending");
            eventData.put("pos", "");
            eventData.put("data", "[]");

            TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KClick, 0.0, eventData);

            item.setHidden(true);
        }
    }

    private void openArticle(int position) {
        // Only called for types 0 to 3, so the cast matches onClick's checks. The GA label joins
        // position, category title and article title, e.g. 4, Sport and T give "4 - Sport - T".
        JNewsContent newsContent = (JNewsContent) adapter.getItems().get(position);
        /**
         * Tracking
         * */
        TrackerHub.logGaEventWithLabel(EventArticleListActivity.this, TrackerHub.GaAction.KGaTrendingAct,
                "Read Trending", (position + " - " + categoryItem.getTitle() + " - " + newsContent.getNewsAttribute().getTitle()));
        Intent articleIntent = new Intent(getApplicationContext(), ArticlePagerDetailActivity.class);

        // The pager indexes only news items, so the list position is converted with getNewsIndex;
        // other row types before this one would otherwise shift the page.
        articleIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION", adapter.getNewsIndex(position));
        // The category id comes from this activity's own intent under the pager's key and falls
        // back to the stored preference category when absent.
        articleIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_ID", this.intent.getIntExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_ID", Managers.getPrefManager().getCategory()));
        articleIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_NAME", categoryItem.getTitle());
        articleIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION", "trending");
        // Sent before hidden is set below, so the pager learns whether this is the first click on
        // the item.
        articleIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FIRST_CLICK_STATUS", newsContent.isHidden());

        // Hands the current news list to the pager through the shared cache; it is set again
        // whenever more items are appended.
        NewsContentCache.getInstance().setPendingItems(adapter.getNewsItems());

        // Registers the callbacks the pager uses to report attaching, page changes and page
        // requests back to this list.
        AppUtils.setPagerListener(new ArticlePagerDetailActivity.PagerListener() {
            @Override
            public void onAttached(Activity activ) {
                pagerActivity = (ArticlePagerDetailActivity) activ;
            }


            @Override
            public void onPageChanged(int atPosition) {
                ((JNewsContent) adapter.getNewsItems().get(atPosition)).setPinned(true);

                // Reaching the last page asks for one more page only if the adapter is not full
                // and no pager-driven load is pending. hasMorePages is then cleared, because
                // loadMore always returns EErrNone, and the response sets it back.
                if (atPosition >= adapter.getNewsItems().size() - 1 && !adapter.isFull() && hasMorePages) {
                    // Calls the pager's onScrollStart before the request is made.
                    onArticleEnd();
                    if (loadMore((JNewsContent) adapter.getNewsItems().get(adapter.getNewsItems().size() - 1)) == ErrorCode.EErrNone)
                        hasMorePages = false;
                }
            }

            // A page the pager requested counts as clicked, so a later tap on that row sends no
            // second click event.
            @Override
            public void onPageRequested(int pos) {
                ((JNewsContent) adapter.getNewsItems().get(pos)).setHidden(true);
            }
        });
        // Reports the click once per item, as a one-element item array holding id, type, category,
        // publisher, labels and position.
        if (!newsContent.isHidden()) {
            Map<String, String> eventData = new HashMap<>();
            eventData.put("item", Property.toArrayJson(new String[]{
                    Property.toObjectJson(new Property[]{
                            new Property("id", String.valueOf(newsContent.getNewsAttribute().getId())),
                            new Property("type", String.valueOf(newsContent.getContentType())),
                            new Property("cid", String.valueOf(newsContent.getNewsAttribute().getCategoryId())),
                            new Property("pid", String.valueOf(newsContent.getNewsAttribute().getPublisherId())),
                            new Property("label", newsContent.getAnalytics().getLabels()),
                            new Property("pos", Integer.valueOf(position))
                    })
            }));
            eventData.put("type", "");
            eventData.put("pos", "");
            eventData.put("data", "[]");
            eventData.put("loc", "trending");
            TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KClick, 0.0, eventData);
            newsContent.setHidden(true);
        }
        // Started last, after the cache and the listener are in place for the pager to pick up.
        startActivity(articleIntent);
    }

    /**
     * Reports the rows currently attached to the layout manager as a single KShow event. Each item
     * is reported only once, since it is pinned as it is added.
     */
    private void trackVisibleItems(String location) {
        try {
            int cid, pid;
            List<String> track = new ArrayList<>();
            // getChildCount counts laid-out child views, not all items, so only the rows currently
            // laid out are checked.
            for (int i = 0; i < recyclerView.getLayoutManager().getChildCount(); i++) {
                View v = recyclerView.getLayoutManager().getChildAt(i);
                int position = recyclerView.getLayoutManager().getPosition(v);
                String id;
                cid = 0;
                pid = 0;
                // Type 4 rows are never reported.
                if (adapter.getItems().get(position).getContentType() == 4)
                    continue;
                else if (adapter.getItems().get(position).getContentType() == 0 ||
                        adapter.getItems().get(position).getContentType() == 3 ||
                        adapter.getItems().get(position).getContentType() == 2 ||
                        adapter.getItems().get(position).getContentType() == 1) {
                    JNewsContent newsItem = (JNewsContent) adapter.getItems().get(position);
                    id = String.valueOf(newsItem.getNewsAttribute().getId());
                    cid = newsItem.getNewsAttribute().getCategoryId();
                    pid = newsItem.getNewsAttribute().getPublisherId();
                } else if (adapter.getItems().get(position).getContentType() == 5) {
                    // Billboards report their own id, with category and publisher left at 0.
                    JBillboardContent billItem = (JBillboardContent) adapter.getItems().get(position);
                    id = billItem.getBillboardAttribute().getId() + "";
                } else
                    id = "-1";

                // A type other than 0 to 5 reaches this point with id -1 and category and
                // publisher 0.
                Property[] properties = new Property[6];
                properties[0] = new Property("id", id);
                properties[1] = new Property("type", String.valueOf(adapter.getItems().get(position).getContentType()));
                properties[2] = new Property("cid", String.valueOf(cid));
                properties[3] = new Property("pid", String.valueOf(pid));
                properties[4] = new Property("label", adapter.getItems().get(position).getAnalytics().getLabels());
                properties[5] = new Property("pos", String.valueOf(position));

                // The pager also sets pinned on every page it shows, so items seen there are not
                // reported as shown here.
                if (!adapter.getItems().get(position).isPinned()) {
                    track.add(Property.toObjectJson(properties));
                    adapter.getItems().get(position).setPinned(true);
                }
            }
            // Nothing is sent when every visible item was already pinned.
            if (track.size() != 0) {
                String[] trackdata = new String[track.size()];
                Map<String, String> eventData = new HashMap<>();
                eventData.put("item", Property.toArrayJson(track.toArray(trackdata)));
                eventData.put("type", "");
                eventData.put("loc", location);
                eventData.put("pos", "");
                eventData.put("data", "[]");
                TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KShow, 0.0, eventData);
                track.clear();
                trackingSent = true;
            }
        } catch (Exception e) {
            // Failures are only logged, and no event is sent for this pass.
            AppLogger.log("mstracker", "Exception" + " : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until a pager has attached.
     */
    private void onArticleEnd() {
        if (pagerActivity != null)
            pagerActivity.onScrollStart();
    }

    /**
     * Tells an attached pager, through its onHalfRead, that no further items came.
     */
    private void getLastActionIndex() {
        if (pagerActivity != null)
            pagerActivity.onHalfRead();
    }

    private void reportReadCount(boolean isClicked) {

        // Only launches that carry a msgtype extra report a read count.
        if (intent.getExtras().containsKey("msgtype")) {

            final String MSGTYPE = "msgtype";

            String msgType = intent.getExtras().getString(MSGTYPE);

            int notifType = 0;

            if (msgType != null) {
                // A non-numeric msgtype throws NumberFormatException here, which propagates out of
                // onCreate.
                notifType = Integer.parseInt(msgType);
            }

            final String USER_ID = "user_id";
            final String CATEGORY_ID = "category_id";
            final String DEVICE_ID = "device_id";
            final String PARAM = "param";
            final String NOTIFICATION_TYPE = "notification_type";

            AppLogger.log("EventArticleListActivity", "postReadCount - " + USER_ID + ": " + Managers.getPrefManager().getUserId());
            AppLogger.log("EventArticleListActivity", "postReadCount - " + CATEGORY_ID + ": " + categoryLoader.getId());
            AppLogger.log("EventArticleListActivity", "postReadCount - " + DEVICE_ID + ": " + AppUtils.getDeviceId(this));
            AppLogger.log("EventArticleListActivity", "postReadCount - " + "param (action): " + (isClicked ? 2 : 1));
            AppLogger.log("EventArticleListActivity", "postReadCount - " + NOTIFICATION_TYPE + ": " + notifType);


            Map<String, String> readCountParam = new HashMap<>();

            readCountParam.put(USER_ID, Managers.getPrefManager().getUserId() + "");
            readCountParam.put(CATEGORY_ID, categoryLoader.getId() + "");
            readCountParam.put(DEVICE_ID, AppUtils.getDeviceId(this) + "");
            // Action 1 means opened and 2 means clicked; onCreate is the only caller and passes
            // false.
            readCountParam.put(PARAM, !isClicked ? 1 + "" : 2 + "");
            readCountParam.put(NOTIFICATION_TYPE, notifType + "");

            // The second argument is null, so nothing here handles the post's result.
            BabeApiClient.getInstance(this).postReadCount(
                    readCountParam,
                    null);
        }
    }

    /**
     * type 1 is a refresh and type 0 a next page. It goes into the request builder and decides how
     * the response is parsed and which indicator is used.
     */
    private void fetchNews(final int type) {
        HttpRequest req = new HttpRequest(
                1,
                new HttpManagerObserver() {

                    @Override
                    public void onComplete(
                            HttpRequest request,
                            int tag,
                            Response2 response) {

                        try {
                            // Decodes the body with the platform default charset.
                            String resp = new String(response.getBody());
                            JSONObject category = new JSONObject(resp);
                            JSONObject actualCategory;

                            // PREPARE NEWS COLLECTION
                            List<JContentItem> news = new ArrayList<>();
                            List<JContentItem> filteredNews;

                            // PROCESS JSON
                            int subLength;
                            JSONArray subCategory;

                            // Refresh responses nest the cursor and the array inside an items
                            // object; page responses carry pos and items at the top level.
                            if (type == 1) {
                                if (category.has("items")) {
                                    actualCategory = category.getJSONObject("items");

                                    if (actualCategory.has("pos")) {
                                        // A blank pos keeps the previous cursor, so the next
                                        // request sends the same position again.
                                        if (!actualCategory.getString("pos").trim().equals(""))
                                            nextPagePosition = actualCategory.getString("pos");
                                    }

                                    subCategory = actualCategory.getJSONArray("items");

                                    subLength = subCategory.length();
                                    for (int index = 0; index < subLength; index++) {
                                        JContentItem element = JContentItem.fromJson(subCategory.getJSONObject(index));
                                        // Entries that fromJson turns into null are skipped.
                                        if (element == null)
                                            continue;

                                        news.add(element);
                                    }
                                }

                                // Refresh items are prepended (applyItems type 1), so items
                                // already shown are dropped from them.
                                filteredNews = filterNewItems(adapter.getItems(), news);
                                // replaceAll true makes handleNewsResponse count ad positions from
                                // 0, since these items go to the top.
                                handleNewsResponse(true, filteredNews, type, response);
                            } else {
                                if (category.has("items")) {
                                    if (category.has("pos")) {
                                        if (!category.getString("pos").trim().equals(""))
                                            nextPagePosition = category.getString("pos");
                                    }

                                    subCategory = category.getJSONArray("items");

                                    subLength = subCategory.length();
                                    for (int index = 0; index < subLength; index++) {
                                        JContentItem element = JContentItem.fromJson(subCategory.getJSONObject(index));
                                        if (element == null)
                                            continue;

                                        news.add(element);
                                    }
                                }
                                // Page items already in the list are dropped as well before they
                                // are appended.
                                filteredNews = filterNewItems(adapter.getItems(), news);
                                handleNewsResponse(false, filteredNews, type, response);
                            }

                            // Tracks impressions again when the flag says the last batch was not
                            // sent.
                            if (!trackingSent)
                                trackVisibleItems("trending");

                        } catch (Exception | OutOfMemoryError e) {
                            e.printStackTrace();
                            // Parse failures, including running out of memory, still finish the
                            // request: a null list resets requesting and the indicators through
                            // applyNewsResponse.
                            handleNewsResponse(false, null, type, response);
                        }
                    }

                    @Override
                    public void onProgress(
                            HttpRequest request,
                            int tag,
                            double value) {
                    }

                    @Override
                    public void onFailure(
                            HttpRequest request,
                            int tag) {
                        // A failure resets the flags as a response would, so the next scroll or
                        // pull can request again; the cursor is left unchanged.
                        hasMorePages = true;
                        requesting = false;
                        handleLoginResult();
                        // Stops whichever indicator fetchNews started for this type.
                        if (type == 0) {
                            adapter.stopLoadMore();
                        } else {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });

        // Set before the request is sent, so calls arriving while it is pending are refused by
        // requestNews.
        requesting = true;
        BabeRequestFactory brf = BabeRequestFactory.getInstance();
        // nextPagePosition is the cursor from the previous response, or null on the very first
        // request.
        brf.sendRequestDefault(req, 0, brf.retrieveNewsShortDesc(context,
                categoryItem.getId(), nextPagePosition, AppUtils.isTablet(), type));

        // SET LOADING INDICATOR
        if (type == 1) {
            // The indicator is started only after the request is handed over; onComplete and
            // onFailure stop the same one.
            refreshLayout.setRefreshing(true);
        } else {
            adapter.startLoadMore();
        }
    }

    /**
     * Returns the fresh items in order, minus any equal to a current item or to an earlier kept
     * fresh item. A type 4 item is kept only right after a kept item of another type, so it is
     * never first and never next to another. Example with no current items and distinct items [x4,
     * A, y4, z4, B]: x4 is dropped because nothing is kept yet, A is kept, y4 is kept after A, z4
     * is dropped after y4 and B is kept, giving [A, y4, B].
     */
    private List<JContentItem> filterNewItems(List<JContentItem> current, List<JContentItem> fresh) {
        List<JContentItem> filtered = new ArrayList<>();

        for (int index = 0; index < fresh.size(); index++) {
            boolean exists = false;

            // A null or empty current list skips only this check; duplicates inside the fresh
            // batch are still removed.
            if (current != null && current.size() > 0) {
                for (JContentItem keep : current) {
                    if (fresh.get(index).equals(keep)) {
                        exists = true;
                        break;
                    }
                }
            }

            for (JContentItem keep : filtered) {
                if (fresh.get(index).equals(keep)) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                if (fresh.get(index).getContentType() != 4 ||
                        (filtered.size() > 0 && filtered.get(filtered.size() - 1).
                                getContentType() != 4)) {
                    filtered.add(fresh.get(index));
                }
            }
        }

        return filtered;
    }

    /**
     * Starts loading the ads among {@code freshItems} at their list positions, then applies the response.
     */
    private void handleNewsResponse(boolean replaceAll, final List<JContentItem> freshItems, final Object... args) {
        // args is {type, response} as fetchNews passes them. A null list still goes to
        // applyNewsResponse with an empty list, so the flags are reset and the error is reported.
        if (freshItems == null) {
            applyNewsResponse(new ArrayList<JContentItem>(), args);
        } else {
            // Appended items start after the current rows; a refresh puts them at the top, so the
            // offset is 0.
            int oldSize = adapter == null ? 0 : adapter.getItemCount();

            if (replaceAll) {
                oldSize = 0;
            }

            for (int index = 0; index < freshItems.size(); index++) {
                final JContentItem item = freshItems.get(index);
                // Shifts each ad's stored position and its adapter index by the same offset.
                // Example: with 20 rows shown, an ad at index 3 of an appended batch gets adapter
                // position 23.
                if (item instanceof JAdsContent) {
                    ((JAdsContent) item).getAdsAttribute().setPosition(((JAdsContent) item).getAdsAttribute().getPosition() + oldSize);
                    final int adPosition = index + oldSize;
                    // Ads load asynchronously. The items are applied below straight away, and the
                    // ad's row is rebound when the ad arrives.
                    AdViewFactory.loadListAd(this, item, "trending",
                            ((JAdsContent) item).getAdsAttribute().getPosition(), new AdViewFactory.ListAdListener() {
                                @Override
                                public void onLoaded(Object ad) {
                                    // Only the three native ad classes are attached; any other
                                    // result leaves the item unchanged and the row is not rebound.
                                    if (ad instanceof NativeAd ||
                                            ad instanceof com.google.android.gms.ads.formats.NativeAppInstallAd ||
                                            ad instanceof com.google.android.gms.ads.formats.NativeContentAd) {
                                        ((JAdsContent) item).setAd(ad);
                                        // Rebinds only when the position still exists in the
                                        // adapter.
                                        if (adapter != null && adPosition < adapter.getItemCount())
                                            adapter.notifyItemChanged(adPosition);
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    ((JAdsContent) item).setAd((Object) null);
                                    // A failed ad is cleared and its row rebound, so the row is
                                    // drawn with no ad.
                                    if (adapter != null && adPosition < adapter.getItemCount())
                                        adapter.notifyItemChanged(adPosition);
                                }
                            });
                }
            }

            applyNewsResponse(freshItems, args);
        }
    }

    private void applyNewsResponse(final List<JContentItem> freshItems, final Object... args) {
        // args[0] is the request type and args[1] the response, in the order fetchNews passes
        // them.
        int type = (Integer) args[0];
        Response2 resp = (Response2) args[1];

        // Reset before anything below can fail, so later scrolls and pager pages can request
        // again.
        hasMorePages = true;
        requesting = false;

        this.handleLoginResult();

        if (type == 0) {
            adapter.stopLoadMore();
        } else {
            refreshLayout.setRefreshing(false);
        }

        try {
            // The body is parsed a second time, this time to validate it through the category
            // loader.
            String sresp = new String(resp.getBody());
            JSONObject category = new JSONObject(sresp);
            JSONObject actualCategory;

            ErrorCode evt;

            // A refresh validates the nested items object and a page load the whole body, matching
            // the shapes fetchNews read.
            if (type == 1) {
                actualCategory = category.getJSONObject("items");
                evt = categoryLoader.updateFromJson(actualCategory.toString());
            } else {
                evt = categoryLoader.updateFromJson(category.toString());
            }

            // Items are applied only when the category loader accepts the response.
            if (evt == ErrorCode.EErrNone) {

                if (freshItems != null) {
                    // UPDATE SETTINGS COLLECTION
                    Managers.getSettingsManager().reloadSaved();
                    Managers.getSettingsManager().reloadHistory();

                    // UPDATE FLAG FOR EACH ITEM
                    for (JContentItem i : freshItems) {
                        // Read and saved marks come from the reloaded history and saved lists,
                        // looked up by article id; an id missing from a list gives -1.
                        if (i instanceof JNewsContent) {
                            ((JNewsContent) i).setRead(
                                    Managers.getSettingsManager().indexOfHistory(((JNewsContent) i).getNewsAttribute().getId()) != -1);

                            ((JNewsContent) i).setSaved(
                                    Managers.getSettingsManager().indexOfSaved(((JNewsContent) i).getNewsAttribute().getId()) != -1);
                        }
                    }

                    // LOADING COMPLETE
                    onHalfRead();

                    // A refresh prepends even an empty list, while an empty page load only tells
                    // the pager nothing more came and leaves the list unchanged.
                    if (!loadingMore) {
                        adapter.applyItems(freshItems, 1);
                    } else {
                        if (freshItems == null || freshItems.size() == 0) {
                            this.getLastActionIndex();
                            this.requesting = false;
                            return;
                        } else {
                            adapter.applyItems(freshItems, 2);
                            // The open pager takes the longer list from the cache.
                            NewsContentCache.getInstance().setPendingItems(adapter.getNewsItems());
                            // Tells an open pager that the cached list has grown.
                            if (pagerActivity != null) pagerActivity.onScrollThresholdPassed();
                        }
                    }

                    // Impressions are checked 100 ms after the adapter update, through a Handler
                    // on the current thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            trackVisibleItems("trending");
                        }
                    }, 100);
                } else {
                    this.getLastActionIndex();
                }
            } else {
                // Each known error code gets its own toast; any other code gets the null-response
                // message.
                if (evt == ErrorCode.EErrIllegalStructure) {
                    PopupHelper.showToast(context,
                            context.getResources().getString(R.string.txt_load_err_widget_list));
                } else if (evt == ErrorCode.EErrAccessDenied) {
                    PopupHelper.showToast(context,
                            context.getResources().getString(R.string.txt_load_err_access_denied));
                } else {
                    PopupHelper.showToast(context,
                            context.getResources().getString(R.string.txt_load_err_response_null));
                }

                // Only a page load informs the pager; a failed refresh just shows the toast.
                if (loadingMore) {
                    this.getLastActionIndex();
                }
            }

        } catch (Exception | OutOfMemoryError ex) {
            // Parse or out-of-memory failures show the generic list error; the flags were already
            // reset above.
            ex.printStackTrace();

            // PROCESSING ERROR
            PopupHelper.showToast(context,
                    context.getResources().getString(R.string.txt_load_err_widget_list));

            if (loadingMore) {
                this.getLastActionIndex();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the trackers under this screen's name; onStop stops them.
        TrackerHub.startAll(this, "Article list for event");
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackerHub.stopAll(this);
    }

    @Override
    protected void onHomeClicked(View v) {
        // Goes back before the base class handles the home click.
        this.onBackPressed();
        super.onHomeClicked(v);
    }

    /**
     * Shows the list and hides the full-screen loading indicator; called on every response, on
     * failures and on an empty page load.
     */
    private void handleLoginResult() {
        refreshLayout.setVisibility(View.VISIBLE);
        loadingIndicator.hide();
    }

    private void showInitialLoading() {
        // Only the first request of this instance hides the list behind the loading indicator;
        // later requests use the swipe spinner or the footer.
        if (this.initialLoad) {
            this.initialLoad = false;

            this.refreshLayout.setVisibility(View.GONE);

            // SHOW LOADING INDICATOR
            this.loadingIndicator.showLoading(getString(R.string.txt_load_data));
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // 60 is ComponentCallbacks2.TRIM_MEMORY_MODERATE, so lower levels, such as those sent
        // while running or when the UI is hidden, never reach the base class.
        if (level >= 60) {
            super.onTrimMemory(level);
        }
    }

    /**
     * Implementation of the {@link RecyclerView.OnScrollListener} that tracks the visible items when scrolling
     * stops and triggers the List to load more items when the content is being scrolled.
     */
    private class ScrollLoadListener extends RecyclerView.OnScrollListener {

        /*
         * (non-Javadoc)
         * @see RecyclerView.OnScrollListener#onScrollStateChanged(RecyclerView, int)
         */
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only the idle state is handled: impressions are sent once scrolling stops.
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE: {
                    trackVisibleItems("trending");
                } break;
            }
        }

        /*
         * (non-Javadoc)
         * @see RecyclerView.OnScrollListener#onScrolled(RecyclerView, int, int)
         */
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) EventArticleListActivity.this.recyclerView.getLayoutManager();

            // LAST VISIBLE POSITIONS PER SPAN
            int[] fixedItem = layoutManager.findLastVisibleItemPositions(null);

            // findLastVisibleItemPositions gives one entry per span; the largest is the furthest
            // row shown.
            int maxVisibleIndex = 0;
            for (int val : fixedItem) {
                maxVisibleIndex = val > maxVisibleIndex ? val : maxVisibleIndex;
            }

            // FIRST VISIBLE POSITIONS PER SPAN
            fixedItem = layoutManager.findFirstVisibleItemPositions(null);

            // Starts at MAX_VALUE so any real position replaces it.
            int minVisibleIndex = Integer.MAX_VALUE;
            for (int val : fixedItem) {
                minVisibleIndex = val < minVisibleIndex ? val : minVisibleIndex;
            }

            // Loads more only when no span shows position 0, so a short list resting at the top
            // does not start paging.
            if (minVisibleIndex > 0) {
                // Example: 3 spans with last visible rows 17, 19 and 18 and 20 items give a
                // maximum of 19, which is at least 19, so the footer starts and the page after the
                // last news item is requested. Scroll events during a pending request call
                // startLoadMore again, while requestNews sends nothing.
                if (adapter != null && !adapter.isFull() &&
                        maxVisibleIndex >= adapter.getItemCount() - 1) {
                    adapter.startLoadMore();
                    loadMore((JNewsContent) adapter.getNewsItems().get(adapter.getNewsItems().size() - 1));
                }
            }
        }
    }
}
