/*
 * Shows a paged, staggered-grid list of articles and billboards for one topic, described by a
 * parcelable CategoryMenuItem plus a parent category id. The first page (mode 1) loads on creation
 * and on pull-to-refresh, and later pages (mode 0) load when scrolling reaches the end. A position
 * cursor taken from each response is sent with the next request. Responses are parsed into one
 * Category holder per mode and pushed into the adapter, while loadInProgress keeps requests from
 * overlapping. When scrolling stops, visible items not yet pinned are reported as impressions;
 * taps open the article pager or dispatch a billboard target, logging a click the first time.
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
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import id.co.talmetec.event.payload.Property;
import id.co.quavinia.adapter.ArticleListAdapter;
import id.co.quavinia.core.Category;
import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.core.model.TargetRouter;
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

import org.json.JSONObject;

import technology.mainspring.babenews.R;

@SuppressLint("DefaultLocale")
public class ArticleFocusListActivity extends BaseThemeActivity
    implements View.OnClickListener {

    /**
     * The layout is built in onScrollStart, called from onCreate, so this hook stays empty.
     */
    @Override
    @SuppressLint("InflateParams")
    protected void setupContent() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the network callback, which uses it for the API client and for toasts after
        // this method has returned.
        context = this;

        intent = getIntent();
        // Every later step reads this item, so the extra must be present when the activity starts.
        categoryMenuItem = intent.getParcelableExtra(INTENT_EXTRA_CATEGORY_DETAIL);
        // Each mode gets its own Category, so parsing a later page does not overwrite the
        // first-page data, and the reverse.
        firstPageData = new Category(categoryMenuItem.getId(), (byte)categoryMenuItem.getType(), categoryMenuItem.getTitle(), categoryMenuItem.getIcon(), true, 0, categoryMenuItem.getHeaderColor(), (byte)0);
        morePageData = new Category(categoryMenuItem.getId(), (byte)categoryMenuItem.getType(),categoryMenuItem.getTitle(), categoryMenuItem.getIcon(), true, 0, categoryMenuItem.getHeaderColor(), (byte)0);
        // Defaults to 0 and becomes part of the tracking location "topic:<parent>:<id>"; for
        // example, parent 3 and id 12 give "topic:3:12".
        parentFocusCategory = intent.getIntExtra(EXTRA_PARENT_FOCUS_CAT, 0);

        loadingMore = false;

        // Must run before loadContent, because requestNews uses progressHelper and refreshLayout,
        // which are created there.
        onScrollStart();

        String title = intent.getStringExtra(INTENT_EXTRA_TITLE);
        // The title extra is optional and is upper-cased with the device's default locale.
        if ( title != null ) {
            setTitle(title.toUpperCase(Locale.getDefault()));
        }

        Managers.getSettingsManager().loadCategories();

        // Mode 1 does not read the item argument, so null is enough for the first page.
        loadContent(null);

        AppLogger.log(TAG, "onCreate exit");
    }

    /**
     * Inflates the layout and wires up every view, the adapter, the refresh listener and the
     * scroll listener.
     */
    private void onScrollStart() {
        setContentView(R.layout.activity_article_focus_list);

        progressHelper = new LoadingStateController(this,
                (LinearLayout) findViewById(R.id.llProgressBar),
                (JTextView) findViewById(R.id.txtLoad),
                (ProgressBar) findViewById(R.id.pbLoading),
                (FrameLayout) findViewById(R.id.btnLoad));

        infoButton = (JTextView) findViewById(R.id.btnInfo);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until the info dialog is dismissed, which stops
                // repeated taps from stacking dialogs. If detailText is still empty, no dialog
                // opens and the button stays enabled.
                if (!detailText.equals("")) {
                    infoButton.setEnabled(false);
                    showErrorDialog(categoryMenuItem.getTitle(), detailText, categoryMenuItem.getIcon());
                }
            }
        });
        // Type 1 shows the second header block; any other type shows the first.
        if(categoryMenuItem.getType() == 1) {
            findViewById(R.id.llHeaderInfo2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.llHeaderInfo1).setVisibility(View.VISIBLE);
        }

        recyclerView = (RecyclerView) findViewById(R.id.listContainer);
        refreshLayout = (StaggeredRefreshLayout) findViewById(R.id.swipeContainer);

        // The adapter starts empty and gets the same "topic:parent:id" location string that the
        // tracking events use.
        adapter = new ArticleListAdapter(this, new ArrayList<JContentItem>(), AppUtils.isTablet(), true, true, "topic:" + parentFocusCategory + ":" + categoryMenuItem.getId());
        // Taps on list items reach this activity's onClick.
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new ScrollListener());

        // One column on phones, and two columns on tablets in portrait or three in landscape;
        // onConfigurationChanged repeats the same rule.
        int span = 1;
        if(AppUtils.isTablet()) span = AppUtils.isLandscape(ArticleFocusListActivity.this) ? 3 : 2;
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(span, StaggeredGridLayoutManager.VERTICAL));
        PopupHelper.setOverscrollGlowColor(this, recyclerView);

        refreshLayout.setColorSchemeResources(R.color.JTBlue,
                R.color.JTGreen,
                R.color.JTRed,
                R.color.JTYellowLighter);
        refreshLayout.setChildView(recyclerView);
        refreshLayout.setVisibility(View.VISIBLE);
        // A pull-to-refresh logs a refresh event and then reloads the first page.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Map<String, String> tagData = new HashMap<String, String>();
                tagData.put("item", "[]");
                tagData.put("type", "");
                tagData.put("loc", "topic:" + parentFocusCategory + ":" + categoryMenuItem.getId());
                tagData.put("pos", "");
                tagData.put("data", "[]");
                TrackerHub.logEvent2(ArticleFocusListActivity.this, TrackerHub.AnalyticsEvent.KRefresh, 0.0, tagData);

                // The first news item is passed along, but requestNews ignores the item in mode 1,
                // so both branches fetch the same way.
                if (adapter.getItemCount() > 0) {
                    loadContent((JNewsContent) adapter.getNewsItems().get(0));
                } else {
                    loadContent(null);
                }
            }
        });

        progressHelper = new LoadingStateController(this,
                (LinearLayout) findViewById(R.id.llProgressBar),
                (JTextView) findViewById(R.id.txtLoad),
                (ProgressBar) findViewById(R.id.pbLoading),
                (FrameLayout) findViewById(R.id.btnLoad));

        // The visible header and the info header both show the upper-cased topic title.
        JTextView headerCategory = (JTextView) findViewById(R.id.txtHeaderCategory);
        headerInfoView = (JTextView) findViewById(R.id.txtHeaderCategoryInfo);
        headerCategory.setText(categoryMenuItem.getTitle().toUpperCase());
        headerInfoView.setText(categoryMenuItem.getTitle().toUpperCase());
    }

    /**
     * Mode 1 is a first-page fetch or refresh; the callback sends its result to the first page by
     * its mode.
     */
    private void loadContent(JNewsContent newsContent) {
        // loadingMore is set after requestNews returns; the request itself finishes later in the
        // callback.
        requestNews(newsContent, 1);
        loadingMore = false;
    }

    /**
     * Mode 0 asks for the page after the current cursor; lastItem only decides whether a request
     * goes out at all.
     */
    private void loadMore(JNewsContent lastItem) {
        requestNews(lastItem, 0);
        loadingMore = true;
    }

    /**
     * In mode 1 it fetches unless a load is already running; in that case it only stops the
     * refresh spinner, so a pull does not leave it spinning. In mode 0 it fetches only with a
     * non-null lastItem and no load running, and a busy state drops the request silently. A null
     * lastItem in mode 0 only hides the progress overlay.
     */
    private void requestNews(JNewsContent lastItem, int mode) {
        AppLogger.log(TAG, "requesting news");

        // Shows the full-screen loading state on the very first request only.
        onArticleEnd();

        if (mode == 1) {
            if (!loadInProgress) {
                fetchPage(mode);
            } else {
                refreshLayout.setRefreshing(false);
            }
        } else if (lastItem != null) {
            if (!loadInProgress) {
                fetchPage(mode);
            }
        } else {
            onHalfRead();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackerHub.sendScreenIfValid(this, "Article list for event");

        // Redraws the rows so that flags changed while the pager was open (through the listener
        // set in openArticle) show up.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // headerInfoView is assigned in onScrollStart during onCreate, so it is set by the time
        // onResume runs.
        headerInfoView.applyTextScale();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count for the new orientation with the same rule as onScrollStart.
        int span = 1;
        if(AppUtils.isTablet()) span = AppUtils.isLandscape(ArticleFocusListActivity.this) ? 3 : 2;
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(span, StaggeredGridLayoutManager.VERTICAL));
    }

    /**
     * Requests 20 items from the current cursor; nextPosition is null until a response supplies
     * "pos", and it is sent in both modes. The mode decides which indicator shows: the refresh
     * spinner for mode 1, or the adapter's load-more row for mode 0.
     */
    private void fetchPage(final int mode){
        loadInProgress = true;
        if(mode == 1) refreshLayout.setRefreshing(true);
        else adapter.startLoadMore();

        BabeApiClient.getInstance(context).getFocusArticles(parentFocusCategory, categoryMenuItem.getId(), 20, nextPosition, mode, new BabeApiClient.ResultCallback() {
            @Override
            public void onResult(int code, String response) {
                // The flag is cleared before parsing, so an early return or an exception below
                // does not leave further requests blocked.
                loadInProgress = false;
                onHalfRead();
                if(mode==0) adapter.stopLoadMore();
                else refreshLayout.setRefreshing(false);
                try{
                    JSONObject jObj = new JSONObject(response);
                    JSONObject items = jObj.getJSONObject("items");

                    // The cursor moves only when the response has a non-blank "pos"; otherwise the
                    // previous cursor is kept.
                    if(items.has("pos") && !items.getString("pos").trim().equals("")) nextPosition = items.getString("pos");

                    ErrorCode err;
                    if ( mode == 1 ) {
                        // The "detail" text is read only on first-page loads and feeds the info
                        // dialog. If it is missing, getString throws and the generic catch below
                        // shows a toast.
                        detailText = jObj.getString("detail");
                        err = firstPageData.updateFromJson(items.toString());
                    }
                    else err = morePageData.updateFromJson(items.toString());
                    // IllegalStructure maps to the widget-list message, AccessDenied to the
                    // access-denied message, and any other error code to the null-response
                    // message.
                    if (err != ErrorCode.EErrNone) {
                        if (err == ErrorCode.EErrIllegalStructure) {
                            PopupHelper.showToast(context, context.getResources().getString(R.string.txt_load_err_widget_list));
                        } else if ( err == ErrorCode.EErrAccessDenied ) {
                            PopupHelper.showToast(context, context.getResources().getString(R.string.txt_load_err_access_denied));
                        } else {
                            PopupHelper.showToast(context, context.getResources().getString(R.string.txt_load_err_response_null));
                        }

                        // The retry control appears only when the first page fails and the list is
                        // empty; with items already on screen the user only sees the toast.
                        if ( mode == 1 && adapter.getItemCount() == 0 ) {
                            onScrollThresholdPassed();
                        }
                    }
                    else {
                        if ( mode == 1 ) {
                            // Before display, each news item is marked read or saved from the
                            // freshly reloaded history and saved lists, where an index of -1 means
                            // the id is absent.
                            if ( firstPageData.getContents() != null ) {
                                Managers.getSettingsManager().reloadSaved();
                                Managers.getSettingsManager().reloadHistory();
                                for (JContentItem i : firstPageData.getContents()) {
                                    if ( i instanceof JNewsContent ) {
                                        ((JNewsContent)i).setRead(Managers.getSettingsManager().indexOfHistory( ((JNewsContent)i).getNewsAttribute().getId() ) != -1);
                                        ((JNewsContent)i).setSaved(Managers.getSettingsManager().indexOfSaved( ((JNewsContent)i).getNewsAttribute().getId() ) != -1);
                                    }
                                }
                                // applyItems gets 1 for the first page and 2 for later pages.
                                adapter.applyItems(firstPageData.getContents(), 1);
                            }
                        } else {
                            List<JContentItem> data = morePageData.getContents();
                            // An empty later page returns here, so page is not incremented and no
                            // impression task is scheduled.
                            if (data == null || data.size() == 0) {
                                return;
                            }
                            AppLogger.log(TAG, "Load more - result list size: " + data.size());
                            adapter.applyItems(data, 2);
                            page++;
                        }
                    }

                    // The delay gives the list time to lay out the new rows before children are
                    // read. Once a batch has been sent, later impressions come only from the
                    // scroll-idle callback.
                    if(!impressionsSent){
                        // Track impressions after a short delay
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                trackImpressions("topic:" + parentFocusCategory + ":" + categoryMenuItem.getId());
                            }
                        }, 100);
                    }
                } catch (OutOfMemoryError e) {
                    if (adapter.getItemCount() == 0) {
                        onScrollThresholdPassed();
                    }
                    e.printStackTrace();
                    PopupHelper.showToast(ArticleFocusListActivity.this, context.getResources().getString(R.string.txt_load_err_widget_list));
                } catch (Exception e) {
                    if (adapter.getItemCount() == 0) {
                        onScrollThresholdPassed();
                    }
                    e.printStackTrace();
                    PopupHelper.showToast(ArticleFocusListActivity.this, context.getResources().getString(R.string.txt_load_err_widget_list));
                }
            }
        });
    }

    /**
     * Re-enables the info button when the dialog closes, which pairs with the disable in its click
     * handler.
     */
    private void showErrorDialog(String title, String text, String iconUrl) {
        PopupHelper.showInfoDialog(this, title, text, iconUrl, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                infoButton.setEnabled(true);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Trackers start here and stop in onStop, so they run only while the activity is visible.
        TrackerHub.startAll(this, ARTICLE_LIST_TRACKING_TITLE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        TrackerHub.stopAll(this);
    }

    @Override
    protected void onHomeClicked(View v) {
        // Goes back first and then lets the base class handle the home tap.
        onBackPressed();
        super.onHomeClicked(v);
    }

    @Override
    public void onClick(View v) {
        // A position of -1 means the tapped view is no longer bound to an item, so the tap is
        // ignored.
        final int adapterPosition = recyclerView.getChildAdapterPosition(v);
        if(adapterPosition != -1) {
            try {
                // The bounce plays first, and the runnable acts on the item afterwards. Content
                // types 0 to 3 open the article pager, type 5 dispatches a billboard, and any
                // other type does nothing.
                Animation animation = PopupHelper.createBounceAnimation(new Runnable() {
                    @Override
                    public void run() {
                        JContentItem item = adapter.getItems().get(adapterPosition);
                        if (item.getContentType() == 0) {
                            openArticle(adapterPosition);
                        } else if (item.getContentType() == 1) {
                            openArticle(adapterPosition);
                        } else if (item.getContentType() == 2) {
                            openArticle(adapterPosition);
                        } else if (item.getContentType() == 3) {
                            openArticle(adapterPosition);
                        } else if (item.getContentType() == 5) {
                            trackBillboardClick((JBillboardContent) item, adapterPosition);
                        }
                    }
                });
                v.startAnimation(animation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The billboard's target is dispatched on every tap, but the click event is logged only while
     * the item is not yet hidden. Setting hidden afterwards marks the click as logged.
     */
    private void trackBillboardClick(JBillboardContent item, int position) {
        TargetRouter router = new TargetRouter(this, item.getBillboardAttribute().getAction(), item.getBillboardAttribute().getTarget());
        router.dispatch();

        if(!item.isHidden()) {
            Property[] properties = {
                new Property("id", ""+item.getBillboardAttribute().getId()),
                new Property("type", String.valueOf(item.getContentType())),
                new Property("cid", "0"),
                new Property("pid", "0"),
                new Property("label", item.getAnalytics().getLabels()),
                new Property("pos", position)
            };

            Map<String, String> tagData = new HashMap<String, String>();
            // The item field holds a JSON array with a single object built from the properties
            // above.
            tagData.put("item", Property.toArrayJson(new String[] { Property.toObjectJson(properties) } ));
            tagData.put("type", "");
            tagData.put("loc", "topic:" + parentFocusCategory + ":" + categoryMenuItem.getId());
            tagData.put("pos", "");
            tagData.put("data", "[]");
            TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KClick, 0.0, tagData);
            item.setHidden(true);
        }
    }

    /**
     * The adapter position is converted by getNewsIndex into an index within getNewsItems(), the
     * same list handed to the cache and indexed by the pager listener.
     */
    private void openArticle(int position) {
        JNewsContent data = (JNewsContent) adapter.getItems().get(position);

        final Intent nextIntent = new Intent(getApplicationContext(), ArticlePagerDetailActivity.class);
        nextIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION", adapter.getNewsIndex(position));
        // The category id comes from this activity's own intent under the pager's key, and falls
        // back to the preference manager's current category.
        nextIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_ID", intent.getIntExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_ID", Managers.getPrefManager().getCategory()));
        nextIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_NAME", categoryMenuItem.getTitle());
        nextIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION", "topic:" + parentFocusCategory + ":" + categoryMenuItem.getId());
        // The pager gets the hidden flag as it was before this click, because the flag is set only
        // further down.
        nextIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FIRST_CLICK_STATUS", data.isHidden());

        // Setup cache here
        NewsContentCache.getInstance().setPendingItems(adapter.getNewsItems());

        // Keep the list items' flags in sync with the pager
        AppUtils.setPagerListener(new ArticlePagerDetailActivity.PagerListener() {
            @Override
            public void onAttached(Activity host) {
            }

            // Positions here index getNewsItems(): moving to a page marks that item pinned, and
            // requesting a page marks it hidden.
            @Override
            public void onPageChanged(int position) {
                ((JNewsContent)adapter.getNewsItems().get(position)).setPinned(true);
            }

            @Override
            public void onPageRequested(int position) {
                ((JNewsContent)adapter.getNewsItems().get(position)).setHidden(true);
            }
        });

        try{
            // The click is logged and the item marked hidden only on its first tap. A failure
            // while logging still lets the pager open below.
            if(!data.isHidden()) {
                Map<String, String> tagData = new HashMap<String, String>();
                tagData.put("item", Property.toArrayJson(new String[] { Property.toObjectJson( new Property[] {
                        new Property("id", String.valueOf(data.getNewsAttribute().getId())),
                        new Property("type", String.valueOf(data.getContentType())),
                        new Property("cid", String.valueOf(data.getNewsAttribute().getCategoryId())),
                        new Property("pid", String.valueOf(data.getNewsAttribute().getPublisherId())),
                        new Property("label", data.getAnalytics().getLabels()),
                        new Property("pos", Integer.valueOf(position))
                    } ) } ) );
                tagData.put("type", "");
                tagData.put("pos", "");
                tagData.put("data", "[]");
                tagData.put("loc", "topic:" + parentFocusCategory + ":" + categoryMenuItem.getId());
                TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KClick, 0.0, tagData);
                data.setHidden(true);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        startActivity(nextIntent);
    }

    /**
     * Walks the laid-out children, maps each to its adapter position and skips type 4. News types
     * 0 to 3 report their own id, category id and publisher id (as pid), billboards (type 5)
     * report their id with zeros, and any other type reports id "-1". Only unpinned items are
     * added, and each is pinned as it is added, so it is reported once. For example, if positions
     * 3, 4 and 5 are visible and 4 is already pinned, the event carries two objects.
     */
    private void trackImpressions(String location){
        try {
            ArrayList<String> propsList = new ArrayList<>();

            for(int idx = 0; idx < recyclerView.getLayoutManager().getChildCount(); idx++){
                View view = recyclerView.getLayoutManager().getChildAt(idx);
                int pos = recyclerView.getLayoutManager().getPosition(view);
                // A negative position means the child is not bound to an adapter item, so it is
                // skipped.
                if (pos >= 0){
                    if(adapter.getItems().get(pos).getContentType() == 4){}
                    else {
                        String id = "-1";
                        int category_id = 0;
                        int parent_category_id = 0;
                        if(adapter.getItems().get(pos).getContentType() == 0
                                || adapter.getItems().get(pos).getContentType() == 1
                                || adapter.getItems().get(pos).getContentType() == 2
                                || adapter.getItems().get(pos).getContentType() == 3) {
                            JNewsContent newsItem = (JNewsContent) adapter.getItems().get(pos);
                            id = String.valueOf(newsItem.getNewsAttribute().getId());
                            category_id = newsItem.getNewsAttribute().getCategoryId();
                            parent_category_id = newsItem.getNewsAttribute().getPublisherId();
                        } else if(adapter.getItems().get(pos).getContentType() == 5){
                            JBillboardContent billboardItem = (JBillboardContent) adapter.getItems().get(pos);
                            id = ""+billboardItem.getBillboardAttribute().getId();
                            category_id = 0;
                            parent_category_id = 0;
                        } else if(adapter.getItems().get(pos).getContentType() == -1){}

                        Property[] properties = {
                                new Property("id", id),
                                new Property("type", String.valueOf(adapter.getItems().get(pos).getContentType())),
                                new Property("cid", String.valueOf(category_id)),
                                new Property("pid", String.valueOf(parent_category_id)),
                                new Property("label", adapter.getItems().get(pos).getAnalytics().getLabels()),
                                new Property("pos", String.valueOf(pos))
                        };
                        if (!adapter.getItems().get(pos).isPinned()) {
                            propsList.add(Property.toObjectJson(properties));
                            adapter.getItems().get(pos).setPinned(true);
                        }
                    }
                }
            }

            // No event is sent when nothing new is visible, and impressionsSent stays false. The
            // delayed task after the next successful load will then try again.
            if(propsList.size() != 0) {
                String[] props = new String[propsList.size()];
                Map<String, String> tagData = new HashMap<String, String>();
                tagData.put("item", Property.toArrayJson(propsList.toArray(props)));
                tagData.put("type", "");
                tagData.put("loc", location);
                tagData.put("pos", "");
                tagData.put("data", "[]");
                TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KShow, 0.0, tagData);
                propsList.clear();
                impressionsSent = true;
            }

        } catch (Exception e) {
            // Any failure while building the batch is only logged, so tracking never interrupts
            // scrolling.
            AppLogger.log("mstracker","Exception : "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Replaces the loading state with a retry control whose action reloads the first page.
     */
    private void onScrollThresholdPassed() {
        Runnable refreshUiTask = new Runnable() {
            @Override
            public void run() {
                loadContent(null);
            }
        };

        progressHelper.showRetry(refreshUiTask,
                getString(R.string.txt_load_click_to_refresh),
                getResources().getString(R.string.txt_load_news));
    }

    private void onHalfRead() {
        // Hides the loading or retry overlay once a request finishes or is skipped.
        progressHelper.hide();
    }

    private void onArticleEnd() {
        // firstLoad makes the full-screen loading state appear only for the first request; later
        // loads rely on the refresh spinner or the load-more row.
        if (firstLoad) {
            firstLoad = false;
            progressHelper.showLoading(getResources().getString(R.string.txt_load_news));
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Levels below 60 (TRIM_MEMORY_MODERATE) are ignored, so the superclass only handles the
        // moderate and complete levels.
        if(level >= 60) {
            super.onTrimMemory(level);
        }
    }

    /**
     * Callers must set these extras when they start the activity; the category item is required,
     * while the title and the parent id are optional.
     */
    private static final String INTENT_EXTRA_TITLE = "id.co.quavinia.ui.activity.ArticleFocusListActivity.title";
    private static final String INTENT_EXTRA_CATEGORY_DETAIL = "id.co.quavinia.ui.activity.ArticleFocusListActivity.categoryMenuItem";
    private static final String EXTRA_PARENT_FOCUS_CAT = "id.co.quavinia.ui.activity.ArticleFocusListActivity.EXTRA_PARENT_FOCUS_CAT";
    private static final String TAG = "ArticleFocusListActivity";
    private static final String ARTICLE_LIST_TRACKING_TITLE = "Article list for event";

    /**
     * The launching intent is kept so openArticle can read the pager's category id from it.
     */
    private Intent intent;
    private Context context;
    private CategoryMenuItem categoryMenuItem;
    private RecyclerView recyclerView;
    private StaggeredRefreshLayout refreshLayout;

    private boolean loadingMore;
    private Category firstPageData;
    private Category morePageData;

    /**
     * Starts at 2 and goes up by one for each non-empty later page.
     */
    private int page = 2;
    private LoadingStateController progressHelper;
    private JTextView headerInfoView;
    private JTextView infoButton;
    /**
     * Stays empty until a first-page response arrives, and while it is empty the info button opens
     * no dialog.
     */
    private String detailText = "";
    private int parentFocusCategory;
    private ArticleListAdapter adapter;
    /**
     * Set just before a request and cleared at the start of its callback; it stops pull, scroll
     * and retry from starting overlapping requests.
     */
    private boolean loadInProgress = false;
    private boolean firstLoad = true;
    /**
     * The paging cursor from the last response that carried a non-blank "pos".
     */
    private String nextPosition;

    /**
     * Becomes true after the first non-empty impression batch, which stops the delayed post-load
     * reporting from then on.
     */
    private boolean impressionsSent = false;

    /**
     * Reports impressions when scrolling comes to rest and triggers the next page when the last
     * row comes into view.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if(newState == RecyclerView.SCROLL_STATE_IDLE){
                trackImpressions("topic:" + parentFocusCategory + ":" + categoryMenuItem.getId());
            }
        }
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // With several columns, each span has its own last visible position, so the largest
            // one is used. For example, [17, 19] with 20 items gives 19, which reaches
            // getItemCount() - 1 and loads more.
            StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) ArticleFocusListActivity.this.recyclerView.getLayoutManager();
            int maxValue = 0;
            for (int i : sglm.findLastVisibleItemPositions(null)) {
                if (i > maxValue)
                    maxValue = i;
            }
            int visibleThreshold = maxValue;

            // This fires on every scroll step near the end, and repeat calls during a load are
            // dropped by the loadInProgress check in requestNews.
            if (adapter != null && !adapter.isFull() &&
                    visibleThreshold >= adapter.getItemCount() - 1) {
                // Only load more if current list size more than zero (0)
                // which indicates we actually have something to load more
                if (adapter.getNewsItems().size() > 0) {
                    loadMore((JNewsContent) adapter.getNewsItems().get(adapter.getNewsItems().size() - 1));
                }
            }
        }
    }
}
