/*
 * Runs a search result list: it reads the search mode, keyword, publisher id, filter and locale
 * from the launching intent, configures the shared ContentLoader query, and shows the results in a
 * staggered RecyclerView. Requests go through loadArticles, which is guarded by the requesting
 * flag, and results come back through contentListener. The listener de-duplicates the results and
 * passes them to processArticles, which starts ad loads, and then to onArticlesReady, which
 * updates the adapter and the screen state. Tapping a news item opens ArticlePagerDetailActivity.
 * The pager reaches back through a PagerListener to request more pages, and the new items are
 * pushed to it via NewsContentCache. Impressions and clicks are reported to TrackerHub, and each
 * item is marked once so it is reported only one time.
 */
package id.co.quavinia.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.appsee.Appsee;
import com.facebook.ads.NativeAd;

import id.co.talmetec.event.payload.Property;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.adapter.ArticleListAdapter;
import id.co.quavinia.core.ContentManager2;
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
import id.co.quavinia.util.ContentLoader;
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
 * The Activity shown when searching for news.
 */
@SuppressLint("DefaultLocale")
public class SearchArticleListActivity extends BaseThemeActivity implements View.OnClickListener {

    /**
     * Whether loading more items on scroll is disabled.
     */
    private boolean loadDisabled;

    /**
     * The type of this activity: 0 manual search, 1 from publisher, 2 related topic.
     */
    private int sourceType;

    /**
     * Kept from onCreate so that openNewsDetail can later copy the category name extra into the
     * detail intent.
     */
    private Intent intent;
    private JTextView emptyText;
    private JTextView categoryHeader;
    private JTextView filterText;
    private JTextView searchButton;
    private FrameLayout pinContainer;

    /**
     * Set only by the pager's onAttached callback; while it is null, refreshPager, loadMorePager
     * and showPagerEmpty do nothing.
     */
    private ArticlePagerDetailActivity pagerDetail;

    private ArticleListAdapter adapter;
    private LoadingStateController loadingView;
    private boolean canLoadMore;
    /**
     * True while the current request is for a next page; the content callback reads it to choose
     * between appending results and replacing the list.
     */
    private boolean loadingMore;

    private RecyclerView recyclerView;

    private StaggeredRefreshLayout refreshLayout;

    private Context context;
    /**
     * Filter index passed to ContentLoader with every request; it starts from the intent extra and
     * is replaced when the user picks a filter in the dialog.
     */
    private int searchFilter;
    /**
     * Locale sent with each content request; the intent extra, when present, overrides the stored
     * preference.
     */
    private String localeId;

    /**
     * Guard that lets only one request run at a time: loadArticles sets it and returns early while
     * it is set, and onArticlesReady clears it when any result or error arrives.
     */
    private boolean requesting;

    /**
     * Callback for when there is new contents
     */
    private final ContentManager2.ContentCallback contentListener = new ContentManager2.ContentCallback() {
        @Override
        public void onResult(ErrorCode error, List<JContentItem> jContentItems) {
            // Removes items that are already in the adapter or repeated in the batch, then hands
            // the rest on; a null result becomes an empty list, so processArticles receives a
            // non-null list from here.
            List<JContentItem> allItems = adapter.getItems();
            List<JContentItem> newItems = jContentItems;
            if (newItems == null) {
                newItems = new ArrayList<>();
            }
            newItems = filterNewItems(allItems, newItems);
            // A first-page request (loadingMore false) asks for the list to be cleared, so ad
            // positions are counted from 0 instead of after the current items.
            processArticles(!loadingMore, newItems, error);
        }
    };

    @SuppressLint("InflateParams")
    @Override
    protected void setupContent() {
    }

    /**
     * Sets up the query and the views in a fixed order: the ContentLoader query is set first
     * because getLastActionIndex reads its cache key, the adapter is built before the views so it
     * can be attached to the RecyclerView, and the first load runs last because it uses
     * refreshLayout and loadingView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        intent = getIntent();

        Managers.getPrefManager().setCategory(122);

        // A missing EXTRA_TYPE defaults to 0, which is treated as a manual search.
        sourceType = intent.getIntExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_TYPE", 0);
        searchFilter = intent.getIntExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_SEARCH_FILTER", 0);
        // Uses the locale from preferences unless the caller supplied one explicitly.
        localeId = LocalePrefs.getLocaleId(this);
        if (intent.hasExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_LOCALE_ID")) {
            localeId = intent.getStringExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_LOCALE_ID");
        }

        String type= "";
        // Type 1 sets the shared query through setQuery; types 0, 2 and any other value go through
        // setQueryForId. The type label sent to tracking is "Manual Search" only for type 0 and
        // "Tag" otherwise.
        if(sourceType == 1) {
            ContentLoader.getInstance(this).setQuery(intent.getStringExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_RELATED_TOPIC_ENTITY"),
                    intent.getIntExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_PUBLISHER_ID", -1));
            type = "Tag";
        }else if(sourceType == 0){
            ContentLoader.getInstance(this).setQueryForId(intent.getStringExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_RELATED_TOPIC_ENTITY"),
                    intent.getIntExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_PUBLISHER_ID", -1));
            type = "Manual Search";
        }else{
            ContentLoader.getInstance(this).setQueryForId(intent.getStringExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_RELATED_TOPIC_ENTITY"),
                    intent.getIntExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_PUBLISHER_ID", -1));
            type = "Tag";
        }

        loadDisabled = false;

        canLoadMore = true;

        // Location label used in tracking and by the adapter: 2 gives "related", 0 "search", 1
        // "frompublisher"; any other type keeps an empty label.
        String loc= "";
        if(sourceType == 2)
            loc = "related";
        else if(sourceType == 0)
            loc = "search";
        else if(sourceType == 1)
            loc = "frompublisher";


        adapter = new ArticleListAdapter(this, new ArrayList<JContentItem>(),
                AppUtils.isTablet(),true,true,loc);

        adapter.setOnItemClickListener(this);

        // Inflates the layout and wires every view; it has to run before loadArticles, which
        // touches refreshLayout, loadingView and the adapter.
        getLastActionIndex();

        showList();

        // The first load clears the list, so the full-screen loading view is shown instead of the
        // swipe spinner.
        loadArticles(false, true);

        // Reports the search keyword together with the "Manual Search" or "Tag" label chosen
        // above.
        TrackerHub.trackMoEngage(this, "Search", new String[]{"Keyword", "Type"}, new String[]{intent.getStringExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_RELATED_TOPIC_ENTITY"), type});
        AppLogger.log("SearchArticleListActivity", "onCreate exit");
    }

    /**
     * Builds the screen: it inflates the layout, sets up the pin toggle and the filter button,
     * attaches the adapter and the scroll listener, chooses the column count, configures
     * pull-to-refresh, and fills the header and filter label from the current ContentLoader key
     * and the stored filter.
     */
    @SuppressLint("SetTextI18n")
    private void getLastActionIndex() {
        setContentView(R.layout.activity_search_article_list);
        setTitle(getResources().getString(R.string.txt_tag_search_result));

        pinContainer = (FrameLayout) findViewById(R.id.layoutPin);
        updatePinButton();

        pinContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pins the topic under the current ContentLoader cache key, then refreshes the
                // icon so it shows the new pinned state.
                Managers.getPrefManager().addPinnedTopic(ContentLoader.getInstance(context).getCacheKey());
                updatePinButton();
            }
        });

        // The filter row is only offered for manual searches; publisher and related-topic lists
        // hide it.
        if(sourceType != 0){
            findViewById(R.id.filterContainer).setVisibility(View.GONE);
        }


        // initialize views
        recyclerView = (RecyclerView) findViewById(R.id.listContainer);
        refreshLayout = (StaggeredRefreshLayout) findViewById(R.id.swipeContainer);

        emptyText = (JTextView) findViewById(R.id.txtEmpty);


        filterText = (JTextView) findViewById(R.id.txtSelectedFilter);
        searchButton = (JTextView) findViewById(R.id.btnFilterSearch);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                    @Override
                    public void run() {
                        handleLoginResult();
                    }
                }));
            }
        });


        loadingView = new LoadingStateController(this,
                (LinearLayout) findViewById(R.id.llProgressBar),
                (JTextView) findViewById(R.id.txtLoad),
                (ProgressBar) findViewById(R.id.pbLoading),
                (FrameLayout) findViewById(R.id.btnLoad));



        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerScrollListener());

        // Column count: 1 on phones, 2 on tablets in portrait and 3 on tablets in landscape;
        // onConfigurationChanged repeats the same rule when the device rotates.
        int spanCount = 1;
        boolean isTablet = AppUtils.isTablet();
        if (isTablet) {
            if (AppUtils.isLandscape(this)) {
                spanCount = 3;
            } else {
                spanCount = 2;
            }
        }

        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));

        PopupHelper.setOverscrollGlowColor(this, recyclerView);

        refreshLayout.setColorSchemeResources(
                R.color.JTBlue,
                R.color.JTGreen,
                R.color.JTRed,
                R.color.JTYellowLighter);
        // Gives the refresh layout the list to watch when it decides whether a pull should start a
        // refresh.
        refreshLayout.setChildView(recyclerView);
        // A pull-to-refresh logs a refresh event for the current location and then reloads the
        // first page while keeping the list visible, so only the swipe spinner shows.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String loc = "";
                if (sourceType == 2)
                    loc = "related";
                else if (sourceType == 0)
                    loc = "search";
                else if (sourceType == 1)
                    loc = "frompublisher";

                Map<String, String> params = new HashMap<>();
                params.put("item","[]");
                params.put("type","");
                params.put("loc",loc);
                params.put("pos","");
                params.put("data","[]");

                TrackerHub.logEvent2(SearchArticleListActivity.this, TrackerHub.AnalyticsEvent.KRefresh, 0.0, params);

                loadArticles(false, false);
            }
        });


        categoryHeader = (JTextView)findViewById(R.id.txtHeaderCategory);

        // The cache key is split at the first semicolon only, into a numeric key and a tag; the
        // tag part keeps any later semicolons and is shown in the header as " #tag".
        String cacheKeySrc = ContentLoader.getInstance(this).getCacheKey();
        String[] cachkeyParams = cacheKeySrc.split(";", 2);
        String cacheKey = cachkeyParams[0];
        String cacheTag = cachkeyParams[1];
        if(cacheTag.equals("")) {
            int id = Integer.parseInt(cacheKey);
            if (id == 1) {
                ContentLoader.getInstance(this).setQuery(cacheTag, id);
            } else {
                ContentLoader.getInstance(this).setQueryForId(cacheTag, id);
            }
        }
        categoryHeader.setText(" #" + cacheTag);

        // The stored filter index selects one of the three labels from getFilterLabels, so it must
        // be 0, 1 or 2.
        int filterIndex = Managers.getPrefManager().getSearchFilter();

        final List<String> filters = getFilterLabels();
        filterText.setText(filters.get(filterIndex));
    }

    /**
     * Opens the filter picker with the stored filter preselected; choosing an entry stores it in
     * both the field and the preferences, updates the label, empties the list and reloads from the
     * first page.
     */
    private void handleLoginResult() {

        int defaultIndex = Managers.getPrefManager().getSearchFilter();
        final List<String> labels = getFilterLabels();

        PopupHelper.showRadioListDialog(this,
                getResources().getString(R.string.txt_search_filter),
                labels,
                defaultIndex,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                },
                new PopupHelper.IndexSelectListener() {
                    @Override
                    public void onIndexSelected(int index) {
                        searchFilter = index;
                        filterText.setText(labels.get(index));
                        Managers.getPrefManager().setSearchFilter(index);
                        // The items are cleared before the reload, so the full-screen loading
                        // state starts from an empty adapter and onArticlesReady replaces rather
                        // than merges.
                        adapter.clearItems();
                        loadArticles(false, true);
                    }
                });
    }

    /**
     * Shows the filled or the empty pin icon depending on whether the current cache key is pinned,
     * and always makes the pin button and the header line visible.
     */
    private void updatePinButton(){
        if(Managers.getPrefManager().isPinnedTopic(ContentLoader.getInstance(this).getCacheKey())){
            ((ImageView)pinContainer.findViewById(R.id.imgPin)).setImageResource(R.drawable.ic_system_pinon);
        }else{
            ((ImageView)pinContainer.findViewById(R.id.imgPin)).setImageResource(R.drawable.ic_system_pinoff);
        }
        pinContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.headerLine).setVisibility(View.VISIBLE);
    }

    /**
     * Starts a request unless one is already running. clearList shows the full-screen loader, a
     * plain refresh (loadNext false) shows the swipe spinner, and a next-page load shows the
     * adapter's load-more footer. loadNext alone decides whether the first page or the next page
     * is fetched.
     */
    private void loadArticles(boolean loadNext, boolean clearList) {
        if (!requesting) {
            requesting = true;

            if (clearList) {
                onScrollThresholdPassed();
            } else if (!loadNext) {
                refreshLayout.setRefreshing(true);
            } else {
                adapter.startLoadMore();
            }

            if (!loadNext) {
                requestNews();
            } else {
                requestMoreNews();
            }
        }
    }

    /**
     * Requests the first page for the current query, locale and filter; loadingMore is reset so
     * the callback treats the result as a replacement.
     */
    private void requestNews() {
        AppLogger.log(SearchArticleListActivity.class.getSimpleName(), "requesting news");


        ContentLoader.getInstance(context).loadContent(contentListener, localeId, searchFilter);

        loadingMore = false;
    }

    /**
     * Requests the following page; loadingMore is set so the callback appends the result and
     * forwards it to an open pager.
     */
    private void requestMoreNews() {
        AppLogger.log(SearchArticleListActivity.class.getSimpleName(), "requesting more news");


        ContentLoader.getInstance(context).loadNextPage(contentListener, localeId, searchFilter);

        loadingMore = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLogger.log("appsee", "screen: " + "Article List - Search");
        Appsee.startScreen("Article List - Search");
        TrackerHub.sendScreenIfValid(this, "Article List - Search");

        categoryHeader.applyTextScale();

    }

    /**
     * Request code 200 is the one openNewsDetail uses, so returning from the detail pager redraws
     * the list with any read or pinned flags the pager changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            adapter.notifyDataSetChanged();
        }
    }


    private void showList() {
        refreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Works out the adapter position of the tapped view and acts after the bounce animation;
     * positions that are no longer attached (NO_POSITION) or an empty adapter are ignored, and any
     * exception thrown while starting the animation is caught and printed.
     */
    @Override
    public void onClick(final View v) {
        final int position = recyclerView.getChildAdapterPosition(v);
        if (position != RecyclerView.NO_POSITION && adapter.getItemCount() != 0) {
            try{

                v.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                    @Override
                    public void run() {
                        JContentItem jcontent = adapter.getItems().get(position);
                        // types 0 to 3 open the article pager, 5 is a billboard
                        if (jcontent.getContentType() == 0) {
                            openNewsDetail(position);
                        } else if (jcontent.getContentType() == 1) {
                            openNewsDetail(position);
                        } else if (jcontent.getContentType() == 2) {
                            openNewsDetail(position);
                        } else if (jcontent.getContentType() == 3) {
                            openNewsDetail(position);
                        } else if (jcontent.getContentType() == 5) {
                            // track billboard click
                            trackBillboardClick((JBillboardContent) jcontent, position);
                        }

                    }
                }));

            }catch (Exception e){
                e.printStackTrace();
            }


        }
    }

    /**
     * Routes the billboard's action and target through TargetRouter. Only the first click on a
     * billboard is logged, because it is then marked hidden, which blocks later logs.
     */
    private void trackBillboardClick(JBillboardContent jcontent, int position) {
        TargetRouter router = new TargetRouter(this, jcontent.getBillboardAttribute().getAction(), jcontent.getBillboardAttribute().getTarget());
        router.dispatch();

        if (!jcontent.isHidden()) {
            String loc = "";

            Intent detailIntent = new Intent(getApplicationContext(), ArticlePagerDetailActivity.class);
            detailIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION", adapter.getNewsIndex(position));

            if (sourceType == 2)
                loc = "related";
            else if (sourceType == 0)
                loc = "search";
            else if (sourceType == 1)
                loc = "frompublisher";

            // The billboard has no category or publisher, so cid and pid are reported as "0".
            Property[] property = new Property[] {
                    new Property("id", jcontent.getBillboardAttribute().getId() + ""),
                    new Property("type", jcontent.getContentType() + ""),
                    new Property("cid", "0"),
                    new Property("pid", "0"),
                    new Property("label", jcontent.getAnalytics().getLabels()),
                    new Property("pos", position)
            };
            Map<String, String> params = new HashMap<>();
            params.put("item", Property.toArrayJson(
                    new String[]{Property.toObjectJson(property)}));
            params.put("type","");
            params.put("loc",loc);
            params.put("pos","");
            params.put("data","[]");

            TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KClick, 0.0, params);
            jcontent.setHidden(true);

        }
    }

    /**
     * Opens the article pager at the tapped item. Positions below 0, or a list with no news items,
     * are ignored. The pager gets only the news items (through NewsContentCache), so the selected
     * index is converted with getNewsIndex. Request code 200 is handled in onActivityResult.
     */
    private void openNewsDetail(int position) {


        if (position < 0 || adapter.getNewsItems().size() <= 0) {
            return;
        }

        JNewsContent nc = (JNewsContent) adapter.getItems().get(position);
        String loc = "";
        final Intent detailIntent = new Intent(getApplicationContext(), ArticlePagerDetailActivity.class);
        detailIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION", adapter.getNewsIndex(position));

        if (sourceType == 2)
            loc = "related";
        else if (sourceType == 0)
            loc = "search";
        else if (sourceType == 1)
            loc = "frompublisher";


        detailIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION", loc);
        detailIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_NAME",
                intent.getStringExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_NAME"));
        // Passes the hidden flag as it was before this click, so the pager can tell a first open
        // from a repeat; the flag is set further down.
        detailIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FIRST_CLICK_STATUS", nc.isHidden());

        // Stores the news list for the pager before it starts, because the pager reads its items
        // from this cache and not from the intent.
        NewsContentCache.getInstance().setPendingItems(adapter.getNewsItems());

        // Installs the callbacks through which the pager drives this list. Each page change marks
        // that item as pinned, which also stops trackImpressions from reporting it again. Reaching
        // the last news page starts a next-page load while the adapter is not full.
        AppUtils.setPagerListener(new ArticlePagerDetailActivity.PagerListener() {
            @Override
            public void onPageChanged(int index) {
                ((JNewsContent) adapter.getNewsItems().get(index)).setPinned(true);

                // With 20 news items, index 19 satisfies 19 >= 20 - 1 and triggers loadMorePager
                // plus a next-page request; the requesting guard keeps repeated page changes from
                // stacking requests.
                if (index >= adapter.getNewsItems().size() - 1
                        && !adapter.isFull() && canLoadMore) {
                    loadMorePager();
                    AppLogger.log("SearchArticleListActivity", "load more 1");
                    loadArticles(true, false);
                }
            }


            @Override
            public void onAttached(Activity activity) {
                pagerDetail = (ArticlePagerDetailActivity) activity;
            }

            @Override
            public void onPageRequested(int index) {
                ((JNewsContent) adapter.getNewsItems().get(index)).setHidden(true);
            }
        });

        try {
            // A click is logged only while the item is not hidden, then the item is marked hidden,
            // so each item is reported once; a failure while building the event is printed and the
            // pager still opens.
            if (!nc.isHidden()) {
                Property[] property = new Property[]{
                        new Property("id", nc.getNewsAttribute().getId()+""),
                        new Property("type", nc.getContentType() + ""),
                        new Property("cid", nc.getNewsAttribute().getCategoryId()+""),
                        new Property("pid", nc.getNewsAttribute().getPublisherId()+""),
                        new Property("label", nc.getAnalytics().getLabels()),
                        new Property("pos", position)};
                Map<String, String> params = new HashMap<>();
                params.put("item", Property.toArrayJson(
                        new String[]{Property.toObjectJson(property)}));
                params.put("type","");
                params.put("loc",loc);
                params.put("pos","");
                params.put("data","[]");

                TrackerHub.logEvent2(context, TrackerHub.AnalyticsEvent.KClick, 0.0, params);
                nc.setHidden(true);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        startActivityForResult(detailIntent, 200);
    }

    /**
     * Label order defines the filter index: 0 content, 1 title, 2 source; the filter dialog and
     * the stored preference both rely on this order.
     */
    private List<String> getFilterLabels(){
        ArrayList<String> labels = new ArrayList<>();
        labels.add(getResources().getString(R.string.txt_search_by_article_content));
        labels.add(getResources().getString(R.string.txt_search_by_article_title));
        labels.add(getResources().getString(R.string.txt_search_by_article_source));
        return labels;
    }

    /**
     * Tracks the impression of seen articles.
     *
     * @param location the location info
     */
    private void trackImpressions(String location) {
        // Collects every item currently laid out in the list that has not been reported yet and
        // sends them all in one show event. The isPinned flag marks an item as already reported
        // and is set as each item is added. Any exception is logged and swallowed, so tracking
        // cannot break scrolling.
        try {
            ArrayList<String> items = new ArrayList<>();
            // Walks the attached child views and maps each one to its adapter position; a child
            // with a negative position (not bound to an item) is skipped.
            for (int j = 0; j < recyclerView.getLayoutManager().getChildCount(); j++) {
                View first = recyclerView.getLayoutManager().getChildAt(j);
                int fv = recyclerView.getLayoutManager().getPosition(first);
                if (fv >= 0) {
                    String id = "";
                    int cid = 0;
                    int pid = 0;

                    // items of type 4 are not tracked
                    if (((JContentItem) adapter.getItems().get(fv)).getContentType() != 4) {

                        if (((JContentItem) adapter.getItems().get(fv)).getContentType() == 0
                                || ((JContentItem) adapter.getItems().get(fv)).getContentType() == 3
                                || ((JContentItem) adapter.getItems().get(fv)).getContentType() == 2
                                || ((JContentItem) adapter.getItems().get(fv)).getContentType() == 1) {

                            id = ((JNewsContent) adapter.getItems().get(fv)).getNewsAttribute().getId() + "";
                            cid = ((JNewsContent) adapter.getItems().get(fv)).getNewsAttribute().getCategoryId();
                            pid = ((JNewsContent) adapter.getItems().get(fv)).getNewsAttribute().getPublisherId();

                        } else if (((JContentItem) adapter.getItems().get(fv)).getContentType() == 5) {
                            id = ((JBillboardContent) adapter.getItems().get(fv)).getBillboardAttribute().getId() + "";
                        } else {
                            // Content types other than 0 to 3 and 5 get id "-1", and cid and pid
                            // stay 0.
                            id = "-1";

                        }

                        Property[] property = new Property[] {
                                new Property("id", id),
                                new Property("type", ((JContentItem) adapter.getItems().get(fv)).getContentType() + ""),
                                new Property("cid", cid + ""),
                                new Property("pid", pid + ""),
                                new Property("label", ((JContentItem) adapter.getItems().get(fv)).getAnalytics().getLabels()),
                                new Property("pos", fv + "")};



                        // Items already marked, either here or by the pager's page change, are
                        // skipped, so scrolling back over the same rows sends nothing new.
                        if (((JContentItem) adapter.getItems().get(fv)).isPinned()) {
                            continue;
                        } else {
                            items.add(Property.toObjectJson(property));
                            ((JContentItem) adapter.getItems().get(fv)).setPinned(true);
                        }
                    }
                }

            }
            // No event is sent when every visible item was already reported.
            if (items.size() == 0){
                return;
            }
            String[] items2 = new String[items.size()];
            Map<String, String> params = new HashMap<>();
            params.put("item", Property.toArrayJson(items.toArray(items2)));
            params.put("type","");
            params.put("loc",location);
            params.put("pos","");
            params.put("data","[]");

            TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KShow, 0.0, params);
            items.clear();


        }catch (Exception e){
            AppLogger.log("mstracker", "Exception : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * After a next page is appended, gives the open pager the updated news list from the cache and
     * notifies it.
     */
    private void refreshPager() {
        if (pagerDetail != null) {
            NewsContentCache.getInstance().setPendingItems(adapter.getNewsItems());
            pagerDetail.onScrollThresholdPassed();
        }
    }

    /**
     * Tells the open pager that a next-page load has started.
     */
    private void loadMorePager() {
        if (pagerDetail != null) {
            pagerDetail.onScrollStart();
        }
    }

    /**
     * Tells the open pager that a next-page load brought nothing or failed.
     */
    private void showPagerEmpty() {
        if (pagerDetail != null) {
            pagerDetail.onHalfRead();
        }
    }

    @Override
    protected void onHomeClicked(View v) {
        // back to previous page
        onBackPressed();
        super.onHomeClicked(v);
    }

    /**
     * Always sets RESULT_OK, so the caller gets an OK result however this screen is left through
     * the back path.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    /**
     * The tracker start here is paired with stopAll in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        TrackerHub.startAll(this, "Article List - Search");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        TrackerHub.stopAll(this);
    }

    /**
     * Recomputes the column count with the same phone/tablet/orientation rule as the initial setup
     * and applies it to the existing StaggeredGridLayoutManager, keeping the current items.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        int newSpanCount = 1;
        boolean isTablet = AppUtils.isTablet();
        if (isTablet) {
            if (AppUtils.isLandscape(this)) {
                newSpanCount = 3;
            } else {
                newSpanCount = 2;
            }
        }
        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanCount(newSpanCount);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reports impressions when scrolling stops and starts a next-page load when the last item
     * comes into view.
     */
    private final class RecyclerScrollListener extends RecyclerView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            // Impressions are reported only for related (2) and manual search (0) lists, not for
            // publisher lists.
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
            {
                if (sourceType == 2) {
                    trackImpressions("related");
                } else if (sourceType == 0) {
                    trackImpressions("search");
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy)
        {
            super.onScrolled(rv, dx, dy);

            int pastVisibleItems = 0;

            // Each column reports its own last visible position; the largest is used. With 3
            // columns reporting 17, 19 and 18, the value is 19, and with 20 items 19 >= 20 - 1
            // starts a load.
            int[] lastPositions = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPositions(null);
            for (int pos : lastPositions) {
                if (pos >= pastVisibleItems) {
                    pastVisibleItems = pos;
                }
            }

            // No load is started when loading is disabled, the adapter is full or there are no
            // news items yet; that last check keeps an empty first screen from requesting a second
            // page.
            if (loadDisabled || adapter == null || adapter.isFull() || adapter.getNewsItems().size() <= 0)
            {
                return;
            }

            // loadArticles ignores the call while a request is in flight, so continued scrolling
            // at the bottom sends only one request.
            if (pastVisibleItems >= adapter.getItemCount() - 1) {
                loadArticles(true, false);
            }
        }
    }







    /**
     * Returns a new list containing the new items that match nothing in the current list or
     * earlier in the batch (compared with equals). Example: current [A, B] and new [B, C, C, X4,
     * Y4] with X4 and Y4 of type 4 gives [C, X4]. B and the second C are duplicates, X4 follows C,
     * and Y4 is dropped because it would follow another type-4 item. A type-4 item at the very
     * start of a batch is also dropped.
     */
    private List<JContentItem> filterNewItems(List<JContentItem> currentItems, List<JContentItem> newItems) {
        List<JContentItem> fixedItems = new ArrayList<>();
        if (newItems != null) {
            for (int i = 0; i < newItems.size(); i++) {
                boolean addFlag = false;
                // Despite its name, addFlag set to true means the item was found as a duplicate
                // and must be skipped.
                if (currentItems != null && currentItems.size() > 0) {
                    for (JContentItem removeMe : currentItems) {
                        if (newItems.get(i).equals(removeMe)) {
                            addFlag = true;
                            break;
                        }
                    }
                }

                if (!addFlag) {
                    // Check if fixedItems contains the duplicate item
                    for (JContentItem removeMe : fixedItems) {
                        if (newItems.get(i).equals(removeMe)) {
                            addFlag = true;
                            break;
                        }
                    }
                }

                // an item of type 4 is only added right after an item of another type
                if (!addFlag && (newItems.get(i).getContentType() != 4
                        || fixedItems.size() > 0 && fixedItems.get(fixedItems.size() - 1).getContentType() != 4)) {
                    fixedItems.add(newItems.get(i));
                }
            }
        }
        return fixedItems;
    }

    /**
     * Starts loading the ads among the given articles and hands the articles on.
     *
     * @param clearList Whether the articles start at the top of the list
     * @param entities  The new list of articles
     * @param parameter The error code of the request
     */
    private void processArticles(boolean clearList, final List<JContentItem> entities, Object... parameter) {
        // A null list is passed on as an empty list, with the same error parameters.
        if (entities == null) {
            onArticlesReady(new ArrayList<JContentItem>(), parameter);
        } else {
            // Ads in the batch are positioned relative to the whole list: an appended batch starts
            // at the current item count, and a cleared list starts at 0.
            int index = (adapter == null ? 0 : adapter.getItemCount());
            if (clearList) {
                index = 0;
            }
            for (int i = 0; i < entities.size(); i++) {
                final JContentItem item = entities.get(i);
                if (item instanceof JAdsContent) {
                    ((JAdsContent) item).getAdsAttribute().setPosition(((JAdsContent) item).getAdsAttribute().getPosition() + index);
                    // adPosition is the batch index plus the offset, which is the row the ad will
                    // occupy once the batch is applied; the callbacks redraw that row.
                    final int adPosition = index + i;
                    AdViewFactory.loadListAd(this, item,
                            (sourceType == 2) ?
                                    "related" :
                                    (sourceType == 0) ?
                                    "search" :
                                    (sourceType == 1) ? "frompublisher" : "",
                            ((JAdsContent) item).getAdsAttribute().getPosition(),
                            new AdViewFactory.ListAdListener() {
                                @Override
                                public void onLoaded(Object ad) {
                                    if (ad instanceof NativeAd || ad instanceof com.google.android.gms.ads.formats.NativeAppInstallAd
                                            || ad instanceof com.google.android.gms.ads.formats.NativeContentAd) {
                                        ((JAdsContent) item).setAd(ad);
                                        // The row is redrawn only when it already exists in the
                                        // adapter; the list is still passed on without waiting for
                                        // any ad to load.
                                        if (adapter != null && adPosition < adapter.getItemCount()) {
                                            adapter.notifyItemChanged(adPosition);
                                        }
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    ((JAdsContent) item).setAd((Object) null);
                                    if (adapter != null && adPosition < adapter.getItemCount()) {
                                        adapter.notifyItemChanged(adPosition);
                                    }
                                }
                            });
                }
            }
            onArticlesReady(entities, parameter);
        }
    }


    /**
     * Called after new items have been fetched and pre-processed by {@link #processArticles(boolean, List, Object...)}
     */
    private void onArticlesReady(List<JContentItem> items, Object... parameter){
        // Expects the request's ErrorCode as the first extra argument, as processArticles passes
        // it; the requesting guard is cleared first, so new requests are allowed whatever the
        // outcome.
        final ErrorCode error = (ErrorCode) parameter[0];
        AppLogger.log(SearchArticleListActivity.class.getSimpleName(), "OnArticlesReady");

        requesting = false;

        if (error != ErrorCode.EErrNone) {
            // Keep the list when loading more or when the adapter already has items.
            if (loadingMore || adapter.getItemCount() != 0) {
                onArticleEnd();
            } else {
                onScrollStart();
            }
            if (error == ErrorCode.EErrBadResponse) {
                PopupHelper.showToast(this,
                        getResources().getString(R.string.txt_load_err_response_null));
            } else if (error == ErrorCode.EErrAccessDenied) {
                PopupHelper.showToast(this,
                        getResources().getString(R.string.txt_load_err_access_denied));
            } else {
                PopupHelper.showToast(this,
                        getResources().getString(R.string.txt_load_err_unknown));
            }
            if (loadingMore) {
                showPagerEmpty();
            }
        } else {
            // Before showing a non-empty batch, the saved and history lists are reloaded, and only
            // type 0 news items get their read and saved flags from them.
            if (items.size() > 0) {
                Managers.getSettingsManager().reloadSaved();
                Managers.getSettingsManager().reloadHistory();
                for (JContentItem content : items) {
                    if (content.getContentType() == 0) {
                        ((JNewsContent) content).setRead(Managers.getSettingsManager().indexOfHistory(
                                ((JNewsContent) content).getNewsAttribute().getId())
                                != -1);
                        ((JNewsContent) content).setSaved(Managers.getSettingsManager().indexOfSaved(
                                ((JNewsContent) content).getNewsAttribute().getId())
                                != -1);
                    }
                }
                // Appended pages use applyItems mode 2 and are also pushed to an open pager; a
                // first page uses mode 1 and scrolls back to the top.
                if (loadingMore) {
                    // load more news
                    adapter.applyItems(items, 2);
                    refreshPager();
                } else {
                    adapter.applyItems(items, 1);
                    recyclerView.getLayoutManager().scrollToPosition(0);
                }
            } else {
                showPagerEmpty();
            }

            // Any items in the adapter show the list and clear loadingMore; an empty adapter shows
            // the empty-search message.
            if (adapter.getItemCount() > 0) {
                onArticleEnd();
                loadingMore = false;

                // Impressions are reported 100 ms later on the main thread, giving the list time
                // to lay out the new rows so they are found as children.
                final Handler impressionTimerHandler = new Handler();
                impressionTimerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (sourceType == 2) {
                            trackImpressions("related");
                        } else if (sourceType == 0) {
                            trackImpressions("search");
                        }
                    }
                }, 100L);
            } else {
                onHalfRead();
            }

        }
    }

    /**
     * Shows the tap-to-retry state: the list and empty text are hidden, the spinners stop, and
     * tapping reloads the first page with the list cleared.
     */
    void onScrollStart(){
        refreshLayout.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        adapter.stopLoadMore();
        refreshLayout.setRefreshing(false);

        Runnable retryAction = new Runnable() {
            @Override
            public void run() {
                loadArticles(false, true);
            }
        };

        loadingView.showRetry(retryAction,
                getString(R.string.txt_load_click_to_refresh),
                getString(R.string.txt_load_news));
    }

    /**
     * Shows the full-screen loading state, hiding the list and the empty text and stopping the
     * other spinners.
     */
    void onScrollThresholdPassed(){
        refreshLayout.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        adapter.stopLoadMore();
        refreshLayout.setRefreshing(false);

        loadingView.showLoading(getString(R.string.txt_load_news));
    }

    /**
     * Shows the empty-search message and hides every loading indicator; the list view's visibility
     * is left unchanged.
     */
    void onHalfRead(){
        emptyText.setVisibility(View.VISIBLE);
        adapter.stopLoadMore();
        refreshLayout.setRefreshing(false);
        loadingView.hide();

        emptyText.setText(getResources().getString(R.string.txt_load_empty_search));
    }

    /**
     * Shows the list and hides the empty text and every loading indicator.
     */
    void onArticleEnd(){
        refreshLayout.setVisibility(View.VISIBLE);
        adapter.stopLoadMore();
        refreshLayout.setRefreshing(false);
        emptyText.setVisibility(View.GONE);
        loadingView.hide();
    }

    /**
     * Passes only levels of 60 and above to the superclass and ignores lower levels; an exception
     * from the superclass is logged and printed instead of being thrown.
     */
    @Override
    public void onTrimMemory(int level) {
        if (level >= 60) {
            try {
                super.onTrimMemory(level);
            } catch (Exception e) {
                AppLogger.log("TrimMemory", "error: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
