/*
 * Shows a swipeable pager of article detail pages for a list handed over through NewsContentCache,
 * opening at the position given in the launching intent. Each page selection makes the chosen
 * article current, which refreshes the title, footer, favorite icon and comment count placeholder,
 * and logs analytics. Favorite toggles change only local state at once; the server gets the new
 * status later, when the article stops being current or the screen is left, and only if the flag
 * differs from its value on arrival. A PagerListener taken from AppUtils is told of attach, page
 * changes and page requests, and is cleared again in onDestroy.
 */
package id.co.quavinia.ui.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appsee.Appsee;

import id.co.talmetec.event.payload.Property;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.talrolor.core.edition.LocaleUrls;
import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.Category;
import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.news.pager.ArticlePagerAdapter;
import id.co.quavinia.ui.component.FontManager;
import id.co.quavinia.ui.component.PublisherWebView;
import id.co.quavinia.ui.component.SquareImageView;
import id.co.quavinia.ui.fragment.ArticleDetailFragment;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.LoginHelper;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.NewsContentCache;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import technology.mainspring.babenews.R;

/**
 * Subclass of BaseThemeActivity that overrides its setupContent, createDialog, onHomeClicked and
 * onLoginStateChanged hooks; the intent extras below form the launch contract read in onCreate and
 * later.
 */
public class ArticlePagerDetailActivity extends BaseThemeActivity {
    /**
     * Read in onCreate and passed with FROM_CATEGORY to the ArticlePagerAdapter constructor.
     */
    public static final String INTENT_EXTRA_FROM_HOMEPAGE = "id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FROM_HOMEPAGE";
    public static final String INTENT_EXTRA_FROM_CATEGORY = "id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FROM_CATEGORY";
    /**
     * Read with Bundle.getInt, so an absent key gives page 0.
     */
    public static final String INTENT_EXTRA_SELECTED_POSITION = "id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION";
    /**
     * In updateTitle this name always replaces the computed category title; in getLastActionIndex
     * it is used only when the computed title equals the unknown-category string.
     */
    public static final String INTENT_EXTRA_CATEGORY_NAME = "id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_NAME";
    /**
     * Copied back into the preference manager, with a header color, in onActivityResult.
     */
    public static final String INTENT_EXTRA_CATEGORY_ID = "id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_ID";
    /**
     * Returned by getTrackLocation and sent as "loc" in the show and click analytics events.
     */
    public static final String INTENT_EXTRA_TRACK_LOCATION = "id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION";
    /**
     * Nesting depth: isDeepestLayer is true at 2 and getNextLayerLevel never goes past 2.
     */
    public static final String INTENT_EXTRA_LAYER_LEVEL = "id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_LAYER_LEVEL";
    /**
     * Only the starting value; each page selection overwrites firstClickStatus with the new
     * article's hidden flag.
     */
    public static final String INTENT_EXTRA_FIRST_CLICK_STATUS = "id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FIRST_CLICK_STATUS";
    
    /*
     * For page request feedback
     */
    public interface PagerListener{
        /**
         * Called once at the end of onCreate, after the pager has been set up.
         */
        public void onAttached(Activity thisPager);
        /**
         * Called from onPageSelected after the new article has become current.
         */
        public void onPageChanged(int pos);
        /**
         * Called from trackClick, through notifyPageChanged, with the pager's current item.
         */
        public void onPageRequested(int pos);
    }

    private final String TAG = "ArticlePagerDetailActivity";
    /**
     * Same object as Managers.getPrefManager(); used here for the token check and for clearing
     * login data.
     */
    private AppSettings preferences;
    private FrameLayout footerLayout;
    /**
     * Starting translationY of the footer animation; animateFooter sets it back to 0 after each
     * run.
     */
    private int footerOffset;

    private ViewPager pager;
    private ImageView favoriteIcon;
    /**
     * May be null; every call site checks before use.
     */
    private PagerListener pageListener;

    private SquareImageView avatarView;
    private TextView commentCountView;

    /**
     * Saved flag of the current article at the moment it became current; comparing it with
     * isSaved() later shows whether the user changed the favorite and a server post is due.
     */
    private boolean currentFavorite;
    private boolean fromHomepage;
    private boolean fromCategory;

    /**
     * Page index of the last selection; compared against prevPage and nextPage to decide whether
     * the loading spinner should stay.
     */
    private int position = 0;
    /**
     * After a swipe, one of these holds the page just left and the other holds -1; both start at
     * 0.
     */
    private int nextPage = 0;
    private int prevPage = 0;
    private int layerLevel = 0;

    /**
     * Set through markSpinnerVisible and cleared when a selection lands away from the tracked
     * pages.
     */
    private boolean spinnerVisible = false;

    /**
     * Same list instance is handed to the adapter; onScrollThresholdPassed may swap it for a
     * longer one.
     */
    private List<JNewsContent> articles;
    private JNewsContent currentArticle;
    private JNewsContent previousArticle;
    /**
     * True only between a login choice in the favorite dialog and its outcome; a successful login
     * replays the favorite toggle.
     */
    private boolean pendingLoginAction = false;
    /**
     * Index before the latest selection, read in onPageSelected to tell a forward swipe from a
     * backward one before it is overwritten.
     */
    private int currentIndex;

    private boolean firstClickStatus = false;

    private ArticlePagerAdapter pagerAdapter;

    private final int sourceNone = 0;
    private final int sourceHomepage = 1;
    private final int sourceCategory = 2;
    private final int sourceDefault = sourceCategory;

    public void onScrollStart() {
    }

    /**
     * Takes the longer list a list screen handed on again through the NewsContentCache after
     * appending items, gives it to the adapter and refreshes the title; errors are only printed.
     */
    public void onScrollThresholdPassed() {
        try {
            List<JNewsContent> pending = NewsContentCache.getInstance().drainPendingItems();
            // Replaces the list only when the drained one is strictly longer, e.g. 20 held and 30
            // pending gives 30; equal or shorter keeps the old list. A null result throws on
            // size() and the catch skips the refresh.
            if (pending.size() > articles.size()) articles = pending;
            pagerAdapter.setArticles(articles);
            pagerAdapter.notifyDataSetChanged();
            updateTitle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only asks the adapter to rebuild its pages; any exception is printed and ignored.
     */
    public void onHalfRead() {
        try {
            pagerAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the intent value until the first page selection, then the hidden flag of the
     * selected article.
     */
    public boolean getFirstClickStatus() {
        return firstClickStatus;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackerHub.getTracker(this);
        setContentView(R.layout.activity_article_pager_detail);
        fromHomepage = getIntent().getBooleanExtra(
                INTENT_EXTRA_FROM_HOMEPAGE, false);
        fromCategory = getIntent().getBooleanExtra(
                INTENT_EXTRA_FROM_CATEGORY, false);
        layerLevel = getIntent().getIntExtra(
                INTENT_EXTRA_LAYER_LEVEL, 0);
        firstClickStatus = getIntent().getBooleanExtra(INTENT_EXTRA_FIRST_CLICK_STATUS, false);
        pager = (ViewPager) findViewById(R.id.pager);
        preferences = Managers.getPrefManager();
        footerLayout = (FrameLayout) findViewById(R.id.layoutFooter);

        /*
         * The list contents are taken from the NewsContentCache.
         */
        articles = NewsContentCache.getInstance().drainPendingItems();
        // Listener placed in AppUtils by the screen that launched this one; it may be null.
        pageListener = AppUtils.consumePagerListener();

        Bundle extra = getIntent().getExtras();
        int selectedPosition = extra.getInt(INTENT_EXTRA_SELECTED_POSITION);

        // Only valid indexes set up the pager, e.g. with 5 articles position 4 works and 5
        // finishes. finish() does not end onCreate, so the listener call and comment setup below
        // still run.
        if (articles != null && articles.size() > selectedPosition) {
            setupPager(selectedPosition);
        } else {
            finish();
        }

        if (pageListener != null) pageListener.onAttached(this);

        // Must follow setContentView because it looks up the comment views in this layout.
        setupCommentViews();
    }
    
    @Override
    @SuppressLint("InflateParams")
    protected void setupContent() {
        // Inflated with no parent root, hence the lint suppression; favoriteIcon is kept because
        // page selection and the favorite toggle change its image.
        FrameLayout layoutFavorite = (FrameLayout) inflater.inflate(R.layout.action_favorite, null);
        // Each button gets its own listener instance, which dispatches on the clicked view's id.
        layoutFavorite.setOnClickListener(new ToolbarClickListener());
        favoriteIcon = (ImageView) layoutFavorite.findViewById(R.id.imgFavorite);

        FrameLayout layoutShare = (FrameLayout) inflater.inflate(R.layout.action_share, null);
        layoutShare.setOnClickListener(new ToolbarClickListener());

        addActionView(layoutFavorite);
        addActionView(layoutShare);
    }

    /**
     * Builds the adapter over the current list, opens page i, and only then attaches the
     * page-change listener.
     */
    private void setupPager(int i) {
        AppLogger.log(TAG, "setup pager after instance state");
        AppLogger.log(TAG, "babe_layout: " + getResources().getString(R.string.babe_layout));

        try {
            pagerAdapter = new ArticlePagerAdapter(getSupportFragmentManager(),
                    articles, fromHomepage,
                    fromCategory);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        pager.setAdapter(pagerAdapter);

        // Runs before addOnPageChangeListener, so opening the first page logs no change event and
        // posts no favorite status.
        pager.setCurrentItem(i);
        currentIndex = i;
        // currentArticle is still null here, so updateCurrentArticle sets previousArticle to the
        // same article and posts nothing.
        updateCurrentArticle(i);
        position = i;

        // Articles with content type 2 have no footer; every other type shows it.
        footerLayout.setVisibility(articles.get(currentIndex).getContentType() == 2 ? View.GONE : View.VISIBLE);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // This method will be invoked when a new page becomes
            // selected.
            @Override
            public void onPageSelected(int position) {

                // Compares with the index before this selection, e.g. 3 to 4 logs "Next", 3 to 2
                // logs "Previous", and a reselection of 3 logs nothing.
                if (currentIndex < position) {
                    TrackerHub.logFlurryEventPairs(
                            "Article Change Article",
                            new Pair<String, String>("", "Next"));
                    TrackerHub.logGaEventWithLabel(
                            ArticlePagerDetailActivity.this,
                            TrackerHub.GaAction.KGaArticleDetailAct,
                            "Change Article", "Next");
                } else if (currentIndex > position) {
                    TrackerHub.logFlurryEventPairs(
                            "Article Change Article",
                            new Pair<String, String>("", "Previous"));
                    TrackerHub.logGaEventWithLabel(
                            ArticlePagerDetailActivity.this,
                            TrackerHub.GaAction.KGaArticleDetailAct,
                            "Change Article", "Previous");
                }
                currentIndex = position;
                footerLayout.setVisibility(articles.get(currentIndex).getContentType() == 2 ? View.GONE : View.VISIBLE);
                // Reset to off first; updateFavoriteIcon below sets the right image once the new
                // article is current.
                favoriteIcon.setImageResource(R.drawable.ic_system_favoff);

                AppLogger.log(TAG, "Page changed: " + position);
                // Must come before updateFavoriteIcon and the firstClickStatus line, which read
                // currentArticle; it also posts the previous article's favorite change if there is
                // one.
                updateCurrentArticle(position);
                if (pageListener != null) pageListener.onPageChanged(position);
                updateFavoriteIcon();
                // The count reads "..." until setCommentCount is called for the new article.
                showCommentLoading();

                animateFooter();

                AppLogger.log(TAG, "prevPage: " + prevPage);
                AppLogger.log(TAG, "currPage: " + ArticlePagerDetailActivity.this.position);
                AppLogger.log(TAG, "nextPage: " + nextPage);
                // Keeps a visible spinner only when returning to a tracked page. Example: from 4
                // to 5 hides it (prevPage and nextPage are 0), then prevPage is 4 and nextPage -1,
                // so going back to 4 keeps it.
                if (position != prevPage && position != ArticlePagerDetailActivity.this.position && position != nextPage && spinnerVisible) {
                    FrameLayout hld = (FrameLayout) findViewById(R.id.spinnerHolder);
                    hld.setVisibility(View.GONE);
                    spinnerVisible = false;
                }

                // Records the page just left on the side it lies; the other side becomes -1.
                if (position > ArticlePagerDetailActivity.this.position) {
                    //swiping right
                    nextPage = -1;
                    prevPage = ArticlePagerDetailActivity.this.position;
                } else if (position < ArticlePagerDetailActivity.this.position) {
                    //swiping left
                    nextPage = ArticlePagerDetailActivity.this.position;
                    prevPage = -1;
                }

                ArticlePagerDetailActivity.this.position = position;
                firstClickStatus = currentArticle.isHidden();
            }

            // This method will be invoked when the current page is
            // scrolled
            @Override
            public void onPageScrolled(int position,
                                       float positionOffset, int positionOffsetPixels) {

            }

            // Called when the scroll state changes:
            // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING,
            // SCROLL_STATE_SETTLING
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Moves the current article into previousArticle and posts its favorite status only if its
     * saved flag changed while it was current, e.g. entered unsaved, toggled on, then swiped away
     * posts status 1; toggling twice posts nothing.
     */
    private void updateCurrentArticle(int pos) {

        if (currentArticle == null) {
            previousArticle = articles.get(pos);
        } else {
            previousArticle = currentArticle;
            // update previous favorite status
            if (previousArticle.isSaved() != currentFavorite) {
                postFavoriteStatus(previousArticle);
            }
        }

        currentArticle = articles.get(pos);
        // Snapshot used later to detect a toggle on this article.
        currentFavorite = currentArticle.isSaved();

        updateTitle();
    }

    private void notifyPageChanged() {
        // Reports the pager's current item rather than a stored index.
        if (pageListener != null) pageListener.onPageRequested(pager.getCurrentItem());
    }

    private void animateFooter() {
        // Handler bound to the calling thread's looper; each call schedules its own animation, so
        // quick swipes queue several.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Slides the footer from footerOffset to 0 in 250 ms, one second after the page
                // changed.
                ObjectAnimator animation = ObjectAnimator.ofFloat(footerLayout, "translationY", footerOffset, 0);
                int duration = 250;
                animation.setDuration(duration);
                animation.start();

                // Later runs start from 0 unless footerOffset is set again.
                footerOffset = 0;
            }
        }, 1000); // delay 1 second, then show the footer
    }

    @SuppressLint("SetTextI18n")
    private void updateTitle() {
        {
            String titleCategory = "";
            List<Category> categories = Managers.getSettingsManager().getCategories();
            for (Category category : categories) {
                if (category.getId() == Managers.getPrefManager().getCategory()) {
                    titleCategory = category.getTitle();
                    break;
                }
            }
            if (titleCategory.equals("")) {
                titleCategory = CategoryMenuItem.getCategoryTitle(this,
                        Managers.getPrefManager().getCategory());
            }
            if (getIntent() != null
                    && getIntent().hasExtra(INTENT_EXTRA_CATEGORY_NAME)) {
                titleCategory = getIntent().getStringExtra(
                        INTENT_EXTRA_CATEGORY_NAME);
                if (titleCategory == null) {
                    titleCategory = "";
                }
            }

            setTitle(titleCategory.toUpperCase(Locale.getDefault()));

            // search result view
            if (Managers.getPrefManager().getCategory() == 122) {
                setTitle(getString(R.string.txt_tag_search_result));
            }
        }
    }

    /**
     * The icon follows the article's favorite flag.
     */
    private void updateFavoriteIcon() {
        if (!currentArticle.isSaved()) {
            AppLogger.log(TAG, "setting as not favorite");
            favoriteIcon.setImageResource(R.drawable.ic_system_favoff);
        } else {
            AppLogger.log(TAG, "setting as favorite");
            favoriteIcon.setImageResource(R.drawable.ic_system_favon);
        }
    }

    /**
     * Counts shorter than three characters get a space on each side, e.g. 7 gives " 7 " and 42
     * gives " 42 ", while 123 gives "123"; -5 also counts as two characters.
     */
    public void setCommentCount(long count){
        if(("" + count).trim().length() < 3) {
            commentCountView.setText(String.format(Locale.getDefault(), " %d ", count));
        } else {
            commentCountView.setText(String.format(Locale.getDefault(), "%d", count));
        }
    }

    private void showCommentLoading() {
        commentCountView.setText("...");
    }

    /**
     * Changes only local state, the icon and the stored favorites; the server is told later by
     * updateCurrentArticle, onHomeClicked or onBackPressed, which compare isSaved() with
     * currentFavorite.
     */
    private void toggleFavorite(ImageView iv) {
        if (currentArticle.isSaved()) {
            TrackerHub.logFlurryEvent("Article Favorite - Remove");
            TrackerHub.logGaEventWithLabel(this,
                    TrackerHub.GaAction.KGaArticleDetailAct, "Favorite",
                    "remove");
            TrackerHub.logFbEvent(this, "Article Favorite - Remove");

            currentArticle.setSaved(false); //set as unfavorite
            iv.setImageResource(R.drawable.ic_system_favoff);
            // Removal passes through removeSaved; adding below passes through markRead.
            Managers.getSettingsManager().removeSaved(currentArticle);

            // 3 is the favorite category
            if (Managers.getPrefManager().getCategory() != 3) {
                // Removal takes 2 hits from the article's own category, while adding takes the
                // preference's current category and adds 2; both skip category 3.
                Managers.getSettingsManager().updateCategoryHits(currentArticle.getNewsAttribute().getCategoryId(), -2);
            }
            AppLogger.log(TAG, "pref index increment done as the fave is toggled");
        } else {
            TrackerHub.logFlurryEvent("Article Favorite - Add");
            TrackerHub.logGaEventWithLabel(this,
                    TrackerHub.GaAction.KGaArticleDetailAct, "Favorite", "add");
            TrackerHub.logFbEvent(this, "Article Favorite - Add");

            //analytics event favorite
            Property[] iP = new Property[]{
                    new Property("id", String.valueOf(currentArticle.getNewsAttribute().getId())),
                    new Property("type", ""),
                    new Property("cid", String.valueOf(currentArticle.getNewsAttribute().getCategoryId())),
                    new Property("pid", String.valueOf(currentArticle.getNewsAttribute().getPublisherId())),
                    new Property("label", currentArticle.getAnalytics().getLabels()),
                    new Property("pos", position)
            };
            Map<String, String> extras = new HashMap<>();
            // "item" holds a JSON array with one object built from the properties above.
            extras.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(iP)}));
            extras.put("type", "");
            extras.put("loc", "");
            extras.put("pos", "");
            extras.put("data", "[]");

            TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KFavorite, 0.0, extras);

            TrackerHub.trackMoEngage(this, "Bookmark Article",
                    new String[]{
                            "Source Name",
                            "Category Name",
                            "Tags",
                            "Article Title"
                    }, new String[]{
                            currentArticle.getNewsAttribute().getPublisher(),
                            currentArticle.getNewsAttribute().getCategoryName(),
                            currentArticle.getNewsAttribute().getTagsText(),
                            currentArticle.getNewsAttribute().getTitle()
                    });

            currentArticle.setSaved(true); //set as favorite
            iv.setImageResource(R.drawable.ic_system_favon);
            //save favorite
            Managers.getSettingsManager().markRead(currentArticle);
            if (Managers.getPrefManager().getCategory() != 3){
                Managers.getSettingsManager().updateCategoryHits(Managers.getPrefManager().getCategory(), 2);
            }
            AppLogger.log(TAG, "pref index increment done as the fave is toggled");
        }
    }

    // share article
    private void shareArticle(String title, String link) {

        TrackerHub.logAppsFlyerEvent(this,
                "Article Share", "");
        TrackerHub.logFlurryEvent("Article Share");
        TrackerHub.logGaEventWithLabel(this,
                TrackerHub.GaAction.KGaArticleDetailAct, "Share article",
                "Native");
        TrackerHub.logFbEvent(this, "Article Share");

        //analytics event share
        Property[] iP = new Property[]{
                new Property("id", String.valueOf(currentArticle.getNewsAttribute().getId())),
                new Property("type", ""),
                new Property("cid", String.valueOf(currentArticle.getNewsAttribute().getCategoryId())),
                new Property("pid", String.valueOf(currentArticle.getNewsAttribute().getPublisherId())),
                new Property("label", currentArticle.getAnalytics().getLabels()),
                new Property("pos", position)
        };
        Map<String, String> extras = new HashMap<>();
        extras.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(iP)}));
        extras.put("type", "");
        extras.put("loc", "");
        extras.put("pos", "");
        extras.put("data", "[]");

        TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KShare, 0.0, extras);


        TrackerHub.trackMoEngage(this, "Share Article",
                new String[]{
                        "Source Name",
                        "Category Name",
                        "Tags",
                        "Article Title"
                }, new String[]{
                        currentArticle.getNewsAttribute().getPublisher(),
                        currentArticle.getNewsAttribute().getCategoryName(),
                        currentArticle.getNewsAttribute().getTagsText(),
                        currentArticle.getNewsAttribute().getTitle()
                });

        PopupHelper.shareText(this, title, link);
    }

    // post status for favorite
    private void postFavoriteStatus(JNewsContent article) {
        AppLogger.log(TAG, "postFavorite : " + article.isSaved());

        HttpRequest request = new HttpRequest(1,
                new HttpManagerObserver() {

                    @Override
                    public void onComplete(HttpRequest req, int requestCode,
                                           Response2 response) {
                        try {
                            AppLogger.log(
                                    TAG,
                                    "OnComplete postFavStatus to server, response code: "
                                            + response.getStatusCode());
                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                AppLogger.log(TAG,
                                        "OnComplete postFavStatus to server, response content: "
                                                + new String(response.getBody()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onProgress(HttpRequest req, int requestCode,
                                           double progressPercentage) {

                    }

                    @Override
                    public void onFailure(HttpRequest req, int requestCode) {

                    }
                });

        Map<String, String> values = new HashMap<String, String>();

        values.put("news_id", String.valueOf(article.getNewsAttribute().getId()));
        values.put("user_id",
                String.valueOf(Managers.getPrefManager().getUserId()));
        values.put("status", String.valueOf(article.isSaved() ? "1" : "0"));
        values.put("token", Managers.getPrefManager().getToken());

        int channelId = 0;
        BabeRequestFactory fac = BabeRequestFactory.getInstance();
        fac.sendRequestDefault(request, channelId,
                fac.postFavoriteStatus(this, values));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with stopAll in onStop, so trackers run only while the screen is visible.
        TrackerHub.startAll(this, "");
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackerHub.stopAll(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHub.sendScreenIfValid(this, "");
        // Refreshes the icon on return from another screen so it matches the current article's
        // saved flag.
        updateFavoriteIcon();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 0 to 2 (openRelatedTopic starts with 0) copy this intent's category id and
        // header color, defaulting to "#212121", back into preferences, since the saved category
        // drives the title and hit counts. Nothing happens unless an article is current and the
        // intent carries a category id.
        switch (requestCode) {
            case 0:
            case 1:
            case 2:
                try {
                    if (currentArticle != null) {
                        if (getIntent() != null
                                && getIntent().hasExtra(INTENT_EXTRA_CATEGORY_ID)) {
                            Bundle extra = getIntent().getExtras();
                            Managers.getPrefManager().setCategory(
                                    extra.getInt(INTENT_EXTRA_CATEGORY_ID));
                            Managers.getPrefManager().setCategoryColor(
                                    extra.getString(
                                            "id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR",
                                            "#212121"));

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onHomeClicked(View view) {
        // Like back, posts any pending favorite change for the current article and returns
        // RESULT_OK before the base handling.
        TrackerHub.logGaEvent(ArticlePagerDetailActivity.this,
                TrackerHub.GaAction.KGaArticleDetailAct, "Back");
        setResult(Activity.RESULT_OK);

        // update previous favorite status
        if (currentArticle.isSaved() != currentFavorite) {
            postFavoriteStatus(currentArticle);
        }

        super.onHomeClicked(view);
    }

    @Override
    public void onBackPressed() {
        // When the current fragment shows its publisher web view (view mode 0) and that view has
        // history, back goes back inside the page. With no fragment, viewMode stays 1 and back
        // leaves the screen.
        boolean propagate = true;
        int currentPagerIndex = pager.getCurrentItem();
        ArticleDetailFragment articleFragment = pagerAdapter
                .getFragmentAt(currentPagerIndex);
        PublisherWebView webview = null;
        byte viewMode = 1;
        if (articleFragment != null) {
            webview = articleFragment.getPublisherWebView();
            viewMode = articleFragment.getViewMode();
        }

        if (viewMode == 0
                && webview != null && webview.canGoBack()) {
            propagate = false;
            webview.stopLoading();
            webview.goBack();
        }

        if (propagate) {
            TrackerHub.logGaEvent(ArticlePagerDetailActivity.this,
                    TrackerHub.GaAction.KGaArticleDetailAct, "Back");
            setResult(RESULT_OK);

            // update previous favorite status
            if (currentArticle.isSaved() != currentFavorite) {
                postFavoriteStatus(currentArticle);
            }

            // The base back handling runs only while PopupHelper reports the activity alive.
            if (PopupHelper.isActivityAlive(this)) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Same category lookup as updateTitle but not uppercased, without the 122 case, and the intent
     * name is used only when the lookup yields the unknown-category string.
     */
    public String getLastActionIndex() {
        String titleCategory = "";
        List<Category> categories = Managers.getSettingsManager().getCategories();
        for (Category category : categories) {
            if (category.getId() == Managers.getPrefManager().getCategory()) {
                titleCategory = category.getTitle();
                break;
            }
        }
        if (titleCategory.equals("")) {
            titleCategory = CategoryMenuItem.getCategoryTitle(this, Managers
                    .getPrefManager().getCategory());
        }
        if (titleCategory
                .equals(getResources().getString(R.string.babe_category_unknown))
                && getIntent() != null
                && getIntent().hasExtra(INTENT_EXTRA_CATEGORY_NAME)) {
            titleCategory = getIntent().getStringExtra(INTENT_EXTRA_CATEGORY_NAME);
        }
        return titleCategory;
    }

    /**
     * Returns the last selected page index and changes no state.
     */
    public int handleLoginResult() {
        return position;
    }

    /**
     * One class serves favorite, share and home views, told apart by view id.
     */
    private class ToolbarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layoutFavorite:
                    // With no token, dialog id 0 is opened, which createDialog maps to the login
                    // prompt; toggling waits for the login result.
                    if (preferences.hasToken()) {
                        toggleFavorite(favoriteIcon);
                    } else {
                        openDialog(0);

                        Appsee.startScreen("Login");
                        AppLogger.log("appsee", "Login");

                    }
                    break;
                case R.id.layoutShare:
                    // Share link is the locale's assets CDN base with the article id appended
                    // directly.
                    shareArticle(currentArticle.getNewsAttribute().getTitle(),
                            LocaleUrls.getAssetsCdnUrl(ArticlePagerDetailActivity.this, LocalePrefs.getLocaleId(ArticlePagerDetailActivity.this)) +
                                    currentArticle.getNewsAttribute().getId());
                    break;
                case R.id.layoutHome:
                    finish();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * An absent extra makes getStringExtra return null, so callers can get null rather than the
     * empty start value.
     */
    public String getTrackLocation(){
        String location = "";
        try{
            location = getIntent().getStringExtra(INTENT_EXTRA_TRACK_LOCATION);
        } catch (Exception e){
            // do nothing
        }
        return location;
    }

    /**
     * "pos" is the article's list position and "loc" comes from the intent; any failure while
     * building or sending is printed and ignored.
     */
    public void trackShow(){
        try {
            Property[] iProperties = new Property[]{
                    new Property("id", String.valueOf(currentArticle.getNewsAttribute().getId())),
                    new Property("type", String.valueOf(currentArticle.getContentType())),
                    new Property("cid", String.valueOf(currentArticle.getNewsAttribute().getCategoryId())),
                    new Property("pid", String.valueOf(currentArticle.getNewsAttribute().getPublisherId())),
                    new Property("label", currentArticle.getAnalytics().getLabels()),
                    new Property("pos", currentArticle.getListPosition())
            };
            Map<String, String> extras = new HashMap<>();
            extras.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(iProperties)}));
            extras.put("type", "");
            extras.put("loc", getIntent().getStringExtra(INTENT_EXTRA_TRACK_LOCATION));
            extras.put("pos", "");
            extras.put("data", "[]");

            TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KShow, 0.0, extras);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Tells the listener which page was requested first, then sends the same payload as trackShow
     * under the click event.
     */
    public void trackClick(){
        notifyPageChanged();
        try {
            Property[] iProperties = new Property[]{
                    new Property("id", String.valueOf(currentArticle.getNewsAttribute().getId())),
                    new Property("type", String.valueOf(currentArticle.getContentType())),
                    new Property("cid", String.valueOf(currentArticle.getNewsAttribute().getCategoryId())),
                    new Property("pid", String.valueOf(currentArticle.getNewsAttribute().getPublisherId())),
                    new Property("label", currentArticle.getAnalytics().getLabels()),
                    new Property("pos", currentArticle.getListPosition())
            };
            Map<String, String> extras = new HashMap<>();
            extras.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(iProperties)}));
            extras.put("type", "");
            extras.put("loc", getIntent().getStringExtra(INTENT_EXTRA_TRACK_LOCATION));
            extras.put("pos", "");
            extras.put("data", "[]");

            TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KClick, 0.0, extras);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public int getContentPosition(){
        return currentArticle.getListPosition();
    }

    /**
     * The entity is lowercased before every log; for the analytics "data" its spaces become
     * underscores, e.g. "World Cup" becomes ["world_cup"]. The search screen opens as type 2 with
     * request code 0.
     */
    public void openRelatedTopic(String entity){
        entity = entity.toLowerCase();
        TrackerHub.logFlurryEventPairs(
                "Article Related Topics",
                new Pair<String, String>("Entity Name", entity));
        TrackerHub.logGaEventWithLabel(this,
                TrackerHub.GaAction.KGaArticleDetailAct,
                "Related Topics", entity);
        TrackerHub.logFbEvent(this, "Article Related Topics"
                + " - " + entity);

        Map<String, String> extra = new HashMap<>();
        extra.put("item","[]");
        extra.put("type","");
        extra.put("pos","");
        extra.put("data",String.format("[\"%s\"]",
                entity.replace(" ", "_")));
        extra.put("loc", "relatedtopics");
        TrackerHub.logEvent2(this,
                TrackerHub.AnalyticsEvent.KNav,
                0.0,
                extra);

        Intent intent = new Intent(this, SearchArticleListActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_RELATED_TOPIC_ENTITY", entity);
        intent.putExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_TYPE", 2);
        startActivityForResult(intent, 0);
    }

    public boolean isDeepestLayer(){
        return layerLevel == 2;
    }

    /**
     * Steps one level deeper with a cap: 0 gives 1, 1 gives 2, 2 stays 2.
     */
    public int getNextLayerLevel(){
        return (layerLevel + 1) <= 2 ?
                (layerLevel + 1) :
                2;
    }

    /**
     * Both comment areas act on the fragment at the pager's current item after a bounce animation:
     * the holder opens comment input, the shortcut opens the list.
     */
    private void setupCommentViews(){
        LinearLayout commentHolder = (LinearLayout) findViewById(R.id.llComment);
        commentHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                    @Override
                    public void run() {
                        ArticleDetailFragment frag = pagerAdapter.getFragmentAt(pager.getCurrentItem());
                        if (frag != null) frag.openCommentInput();
                    }
                }));
            }
        });

        while(commentHolder.getChildCount() > 1) commentHolder.removeViewAt(0);

        avatarView = new SquareImageView(this);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params1.rightMargin = (int) getResources().getDimension(R.dimen.size10);
        params1.gravity = Gravity.CENTER_VERTICAL;
        avatarView.setLayoutParams(params1);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        commentHolder.addView(avatarView, 0);

        commentCountView = (TextView) findViewById(R.id.txtCountComment);

        ((LinearLayout) findViewById(R.id.llGotoComment)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                    @Override
                    public void run() {
                        ArticleDetailFragment frag = pagerAdapter.getFragmentAt(pager.getCurrentItem());
                        if (frag != null) frag.openCommentList();
                        TrackerHub.logGaEventWithLabel(ArticlePagerDetailActivity.this,
                                TrackerHub.GaAction.KGaArticleDetailAct,
                                "Comment", "Comment Shortcut");
                    }
                }));
            }
        });

        commentCountView.setTypeface(FontManager.getInstance(this).loadTypeface(FontManager.getNormalFontName(this)));

        // Loads the stored avatar picture rather than the default one.
        updateAvatar(false);
    }

    /**
     * Does nothing while avatarView is null, before setupCommentViews or after onDestroy.
     */
    public void updateAvatar(boolean isDefault){
        if(avatarView != null){
            if(isDefault){
                avatarView.setImageResource(R.drawable.ic_user_default);
            } else {
                ImageLoader.loadImage(this,
                        Managers.getPrefManager().getAvatar(),
                        avatarView,
                        ImageLoader.ImageType.KAvatarPicture);
            }
        }
    }

    /**
     * Clears the stored login data for the current locale and the login sessions before asking
     * LoginHelper to log out; when it reports logout, the current fragment handles its pending
     * login.
     */
    public void logoutFacebook(byte userAction){
        AppLogger.log(TAG, "doFacebookLogout");
        preferences.removeLoginData(LocalePrefs.getLocaleId(this));

        preferences.clearLoginSessions();

        (new LoginHelper(this, new LoginHelper.LogoutListener() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onFail(String message) {

            }

            @Override
            public void onLogout() {
                AppLogger.log(TAG, "onComplete logoutFacebook");

                ArticleDetailFragment frag = pagerAdapter.getFragmentAt(pager.getCurrentItem());
                if (frag != null) frag.handlePendingLogin();
            }
        })).logoutFacebook2(userAction);
    }

    /**
     * Lets onPageSelected hide spinnerHolder once the user moves away from the tracked pages.
     */
    public void markSpinnerVisible(){
        spinnerVisible = true;
    }

    public void fadeOut(){
        AppLogger.log(TAG, "fadeout");
    }

    /**
     * A successful login refreshes the avatar and, if the favorite dialog started it, toggles the
     * favorite of whichever article is current at that moment.
     */
    @Override
    public void onLoginStateChanged(int loginState, boolean success){
        super.onLoginStateChanged(loginState, success);

        if (success) {
            updateAvatar(false);

            if (pendingLoginAction) {
                // clear state
                pendingLoginAction = false;

                // toggle favorite
                toggleFavorite(favoriteIcon);
            }
        }
    }

    /**
     * Only id 0 builds a dialog; any other id returns null. Both login buttons start login with
     * "Favorite" as the source and set the pending flag, cancel clears it, and each button
     * dismisses the dialog it gets from its view tag.
     */
    @Override
    protected Dialog createDialog(int id, Bundle extras){
        Dialog d = null;

        switch(id){
            // When user toggles favorite
            case 0:
                String title = getResources().getString(R.string.babe_dialog_title_save_favorite_article);
                String msg = getResources().getString(R.string.babe_dialog_login_to_save_categories);
                d = PopupHelper.showLoginDialog(this, title, msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Dialog)v.getTag()).dismiss();

                        startLogin(1, true, "Favorite");

                        // set pending login action
                        pendingLoginAction = true;
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Dialog)v.getTag()).dismiss();

                        startLogin(2, true, "Favorite");

                        // set pending login action
                        pendingLoginAction = true;

                    }
                }, null, "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // clear state
                        pendingLoginAction = false;

                        ((Dialog) v.getTag()).dismiss();
                    }
                }, getResources().getString(R.string.action_cancel).toUpperCase());
        }

        return d;
    }
    
    /**
     * The base class sees only levels at or above TRIM_MEMORY_MODERATE, so TRIM_MEMORY_UI_HIDDEN,
     * for example, skips it; the adapter is told to refresh at every level.
     */
    @Override
    public void onTrimMemory(int level) {
        try{
            if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                super.onTrimMemory(level);
            }
            pagerAdapter.notifyDataSetChanged();
        } catch (Exception ex){
            AppLogger.log("TrimMemory", "error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Drops the article and view references and clears the listener stored in AppUtils, so it is
     * not held after this screen ends.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        currentArticle = null;
        previousArticle = null;
        avatarView = null;
        favoriteIcon = null;

        AppUtils.setPagerListener((PagerListener) null); //reset listener
    }
}
