/*
 * Shows one news article whose id and locale come from the launching intent: widget or top-comment
 * extras, notification extras, an install-time "article"/"locale" extra pair, or an http or "babe"
 * link. Loading goes through JNewsContent, which answers through onLoaded or onError. On success
 * it fills the header and shows either the in-app body (viewMode 1) or the publisher page in a
 * PublisherWebView (viewMode 0). It then fetches the first comment page and adds the comment list
 * and a direct-share view below the article. ArticleScrollView callbacks drive the read counters,
 * history, the one-time publisher load and the read analytics; read flags are sent from onPause.
 * Back or home posts a changed favorite, flushes the comment store and returns the chosen locale
 * as the activity result. Shared flags (viewMode, articleLoaded, urlLoading, retrying, loadError,
 * fadeStarted) keep the article loader and the web overlay in step, and any running request is
 * cancelled before a new one and in onDestroy.
 */
package id.co.quavinia.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appsee.Appsee;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.common.api.GoogleApiClient;

import id.co.a.util.ResultCode;
import id.co.talrolor.core.edition.CountryPrefs;
import id.co.talrolor.core.edition.LanguagePrefs;
import id.co.talrolor.core.edition.LocaleLoader;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.talrolor.core.edition.LocaleUrls;
import id.co.talrolor.core.edition.ManifestCallback;
import id.co.talrolor.core.edition.UrlManager;
import id.co.talrolor.net.model.Country;
import id.co.talrolor.net.parse.dto.CountriesResponse;
import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.talmetec.event.payload.Property;
import id.co.quavinia.util.AppIndexingHelper;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;
import id.co.quavinia.util.TrackingWebViewClient;
import id.co.quavinia.data.ContentRepository;
import id.co.quavinia.data.NotificationRepository;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.Comment;
import id.co.quavinia.core.CommentStore;
import id.co.quavinia.core.model.attribute.JNewsAttribute;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.service.GcmTokenRegisterService;
import id.co.quavinia.ui.component.ArticleScrollView;
import id.co.quavinia.ui.component.CommentListView;
import id.co.quavinia.ui.component.DirectShareView;
import id.co.quavinia.ui.component.FontManager;
import id.co.quavinia.ui.component.JButton;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.KilatTextView;
import id.co.quavinia.ui.component.PublisherWebView;
import id.co.quavinia.ui.component.SquareImageView;
import id.co.quavinia.ui.component.TappableSpan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import technology.mainspring.babenews.R;

/**
 * Shows a single news article opened from a notification, a widget or a link.
 */
public class NotificationNewsDetailsActivity extends BaseThemeActivity
        implements Comment.CommentActionListener, JNewsContent.ContentCallback, ArticleScrollView.ScrollEventListener {
    /**
     * Hosts the in-app article body; this activity is its scroll listener, so scrolling drives
     * onScrollStart, onScrollThresholdPassed, onHalfRead and onArticleEnd.
     */
    private ArticleScrollView scrollView;
    /**
     * The article being shown. retrieveArticle replaces it with a fresh object holding only the
     * id, the comment_id path may load it from ContentRepository first, and onDestroy sets it back
     * to null.
     */
    private JNewsContent article = null;
    private KilatTextView bodyView;
    private JTextView titleView;

    private JTextView publisherView;
    private JTextView dateView;
    /**
     * Preference manager taken from Managers in onCreate; it supplies the login token, the picture
     * setting, the preferred viewer mode and the open counter.
     */
    private AppSettings preferences;
    /**
     * Local copy of the comments handed to CommentListView. updateCommentList refills it from the
     * article on every successful fetch.
     */
    private List<Comment> comments;

    /**
     * Favorite star in the action bar. It is hidden when the article's locale differs from the
     * stored locale, because the saved list belongs to the stored locale only.
     */
    private ImageView favoriteIcon;
    private GoogleApiClient apiClient;

    /**
     * Current view mode: 0 is the publisher web page and 1 is the in-app body. It starts at -1 so
     * that the first switchArticleMode call, to either mode, passes its "already in this mode"
     * check.
     */
    private byte viewMode = -1;
    private JTextView babeViewButton, originalViewButton;
    /**
     * Holds the PublisherWebView at index 0 and the loading overlay above it; it is visible only
     * in mode 0.
     */
    private FrameLayout webContainer;
    private SquareImageView avatarView;

    /**
     * Article id as read from the intent or link. retrieveArticle parses it to a long, and a
     * non-numeric value shows the retry state instead of loading.
     */
    private String newsId = null;
    /**
     * Three loading controllers: loadingView covers the article load, originalLoadingView is
     * rebuilt by initLoadingOriginal for the web overlay, and summaryLoadingView is created lazily
     * by initSummaryLoading for the comment section.
     */
    private id.co.quavinia.ui.component.LoadingStateController loadingView, summaryLoadingView, originalLoadingView;
    private LinearLayout postArticleLayout;

    private FrameLayout directShareLayout;
    private LinearLayout commentLayout;
    private FrameLayout commentListLayout;

    private JTextView emptyCommentView;
    private JButton loadCommentsButton;
    private TextView commentCountView;
    private JTextView commentHeaderView;

    /**
     * Saved state captured by setupFavorite when the article loads. submitOnBackPressed compares
     * it with the article's current state so that only a net change is posted.
     */
    private boolean favoriteState;
    /**
     * Which action started the login dialog, read from the dialog bundle in createDialog.
     * applyPendingLoginAction consumes it after a successful login and resets it to 0.
     */
    private int loginTriggerButtonId;
    /**
     * Comment that the pending login action applies to; null when the action concerns the article
     * itself, such as writing a new comment.
     */
    private Comment pendingComment;

    /**
     * Set by the web client's onError. After it is set, initLoadingOriginal builds the overlay in
     * its retry state instead of the plain loading state.
     */
    private boolean loadError;
    /**
     * True once the overlay fade-out has started. It stops onLoadFinished, which can fire again
     * for later page loads, from scheduling the hide a second time; showOriginalView clears it.
     */
    private boolean fadeStarted;

    private LinearLayout originalLoadingLayout;
    private PublisherWebView webView;
    /**
     * Value passed to setResult. It starts at -1, which equals Activity.RESULT_OK, and becomes 211
     * on the first app open when the link's locale differs from the stored one.
     */
    private int resultCode2 = -1;

    /**
     * Locale of the article, taken from the link, the extras or the stored preference. It is
     * compared case-insensitively with LocalePrefs throughout to decide whether locale-bound
     * features (favorite, comments, history) apply.
     */
    private String localeId;
    /**
     * localeCountry and localeLanguage are filled only by applyLocaleFromRecords and are returned
     * to the caller in setResultIntent.
     */
    private String localeCountry;
    private String localeLanguage;

    /**
     * Created while the activity is constructed on the main thread, so the tasks it posts run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * partialReadSent and completeReadSent are set by the scroll callbacks and cleared by
     * saveReadTracking after it sends the matching events. wasCompleted stops the callbacks from
     * setting them again.
     */
    private boolean partialReadSent = false;
    private boolean completeReadSent = false;
    private boolean wasCompleted = false;

    /**
     * Makes openCommentList send the pending read events at most once per activity.
     */
    private boolean commentsTracked = false;

    /**
     * While false, onLoaded sends the show and click events. It is set false for widget and
     * notification intents and for links that carry the track-location extra, and it is forced
     * back to true on the comment_id path and after the first send.
     */
    private boolean trackingPending = true;

    /**
     * articleLoaded decides whether switching to mode 1 fills the body or starts a fetch;
     * commentsLoaded lets scrollToLastComment act only after a comment list exists.
     */
    private boolean articleLoaded, commentsLoaded;
    /**
     * Set by handleNewComment so that the next successful comment refresh scrolls to the comment
     * section and then clears the flag.
     */
    private boolean scrollToCommentPending;

    /**
     * Allows one publisher page load, triggered by the first scroll. Switching to mode 0 clears
     * it, because the page is already loaded there.
     */
    private boolean shouldHitPublisher;
    /**
     * Start time in milliseconds, used to report how many seconds had passed when partial and
     * complete reads are sent.
     */
    private long openTime;

    /**
     * Running comment-page and article requests. Each is cancelled before it is replaced and in
     * onDestroy, so an older response cannot overwrite a newer one.
     */
    private Call commentCall = null;
    private Call articleCall = null;
    /**
     * urlLoading is true from loadUrl until onLoadFinished. retrying is read by switchArticleMode
     * and showOriginalView and cleared by the retry tasks.
     */
    private boolean urlLoading = false, retrying = false;

    /**
     * Turns image loading back on in the web view. It is posted after a successful load in mode 0,
     * and on entering mode 0 while a retry is in progress.
     */
    private final Runnable restoreImagesTask = new Runnable() {
        @Override public void run() {
            webView.getSettings().setLoadsImagesAutomatically(true);
        }
    };

    /**
     * Hides the web overlay: the controller and the layout are hidden, the page is shown, and a
     * 1000 ms fade from 0.6 to 0 alpha runs on the overlay. With fill-after off, the view returns
     * to full alpha once the fade ends.
     */
    private final Runnable hideLoadingTask = new Runnable() {
        @Override public void run() {
            originalLoadingView.hide();
            originalLoadingLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            Animation fadeout = new AlphaAnimation(0.6f, 0.0f);
            fadeout.setDuration(1000);
            fadeout.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeout.setFillAfter(false);
            fadeout.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Marks the fade as running so that onLoadFinished will not post this task
                    // again.
                    fadeStarted = true;

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Image loading is switched on again and the overlay is kept gone after the
                    // animation.
                    webView.getSettings().setLoadsImagesAutomatically(true);
                    originalLoadingLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            originalLoadingLayout.startAnimation(fadeout);
        }
    };

    /**
     * Adds the favorite and share buttons to the action bar of the base theme activity. Favorite
     * needs a login token and otherwise opens login dialog 2.
     */
    @Override
    @SuppressLint("InflateParams")
    protected void setupContent() {
        // Action bar buttons
        final FrameLayout favoriteButton = (FrameLayout) inflater.inflate(R.layout.action_favorite, null);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (preferences.hasToken()) {
                    toggleFavorite(favoriteIcon);
                } else {
                    openDialog(2);
                }
            }
        });
        favoriteIcon = favoriteButton.findViewById(R.id.imgFavorite);

        final FrameLayout shareButton = (FrameLayout) inflater.inflate(R.layout.action_share, null);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Sharing needs a loaded title. The shared link is the web URL for the article's
                // own locale followed by the numeric article id.
                if (article != null &&
                        article.getNewsAttribute() != null &&
                        article.getNewsAttribute().getTitle() != null) {
                    shareArticle(article.getNewsAttribute().getTitle(),
                            LocaleUrls.getWebUrl(NotificationNewsDetailsActivity.this, localeId) + article.getNewsAttribute().getId());
                }
            }
        });
        addActionView(favoriteButton);
        addActionView(shareButton);
    }

    /**
     * Handles a new intent delivered to the running activity. It parses the same sources as
     * onCreate except the install extras, and reloads only when the new id differs, ignoring case,
     * from the one shown. If no article is open yet (newsId is null), the intent is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.log("NotificationNewsDetailsActivity", "onNewIntent");
        String oldId = newsId;
        String newId = null;
        int msgtype = Integer.MIN_VALUE;

        if (oldId != null) {
            // Intents with both "id" and "msgtype" extras come from the widget, the top-comment
            // list or a notification; every other intent is treated as a link.
            if (intent.getExtras() != null && intent.getExtras().containsKey("id") && intent.getExtras().containsKey("msgtype")) {
                if (intent.getExtras().containsKey("id.co.quavinia.ui.receiver.JWidgetProvider.openArticleByWidget")) {
                    AppLogger.log("NotificationNewsDetailsActivity", "new intent from widget, id = " + intent.getExtras().getString("id"));
                    newId = intent.getExtras().getString("id");

                    localeId = LocalePrefs.getLocaleId(this);

                    // Get the details parameters
                    int catId = intent.getExtras().getInt("cat");

                    String title = Managers.getSettingsManager().getCategoryName(catId);

                    // Category names are shown in upper case under the default locale; an empty
                    // name stays empty.
                    title = title.equals("") ? "" : title.toUpperCase(Locale.getDefault());
                    setTitle(title);
                    msgtype = -2;
                } else if (intent.getExtras().containsKey("id.co.quavinia.ui.component.ListViewCommentArticle.EXTRA_COMMENT_LIST_ARTICLE_LABEL")) {
                    AppLogger.log("NotificationNewsDetailsActivity", "new intent from top comment, id = " + intent.getExtras().getString("id"));
                    newId = intent.getExtras().getString("id");

                    localeId = LocalePrefs.getLocaleId(this);

                    // Get the details parameters
                    int catId = intent.getExtras().getInt("cat");

                    String title = Managers.getSettingsManager().getCategoryName(catId);

                    title = title.equals("") ? "" : title.toUpperCase(Locale.getDefault());
                    setTitle(title);
                    // The comment-list label replaces the category title that was just set.
                    setTitle(intent.getExtras().getString("id.co.quavinia.ui.component.ListViewCommentArticle.EXTRA_COMMENT_LIST_ARTICLE_LABEL"));
                    msgtype = -3;
                } else {
                    AppLogger.log("NotificationNewsDetailsActivity", "new intent from notif");
                    newId = intent.getExtras().getString("id");

                    localeId = LocalePrefs.getLocaleId(this);

                    // msgtype arrives as a string extra. It chooses the title and which
                    // notification kind is marked read.
                    msgtype = Integer.parseInt(intent.getExtras().getString("msgtype"));

                    // Update the title
                    switch (msgtype) {
                        case 4:
                            setTitle(getString(R.string.notification_breaking_news).toUpperCase(Locale.getDefault()));
                            NotificationRepository notifDb = new NotificationRepository(this);
                            notifDb.open();
                            notifDb.markAsRead(4, newId, "");
                            notifDb.close();
                            break;
                        case 5:
                            setTitle(getString(R.string.notification_new_feature).toUpperCase(Locale.getDefault()));
                            break;
                        case 6:
                            setTitle(getString(R.string.notification_info_babe).toUpperCase(Locale.getDefault()));
                            notifDb = new NotificationRepository(this);
                            notifDb.open();
                            notifDb.markAsRead(6, newId, "");
                            notifDb.close();
                            break;
                        default:
                            setTitle(getString(R.string.notification_info_babe).toUpperCase(Locale.getDefault()));
                            notifDb = new NotificationRepository(this);
                            notifDb.open();
                            notifDb.markAsRead(1, newId, "");
                            notifDb.close();
                            break;
                    }
                }
            } else {
                setTitle(getString(R.string.txt_category_title_preffix).toUpperCase(Locale.getDefault()));
                AppLogger.log("NotificationNewsDetailsActivity", "new intent from url");
                Uri data = intent.getData();

                String scheme = data.getScheme();
                String host = data.getHost();

                // For this host the locale is always "id-id". The id is the last path segment,
                // unless there are at least two segments and the first is not "acId", in which
                // case the first segment is the id. For example, /12345/some-title gives 12345,
                // and /acId/12345 also gives 12345.
                if (scheme.equalsIgnoreCase("http") && host.equalsIgnoreCase("portal.example")) {
                    try {
                        // only when articles are indonesian articles
                        newId = data.getLastPathSegment();
                        localeId = "id-id";
                        if (data.getPathSegments().size() > 1 && !data.getPathSegments().get(0).equalsIgnoreCase("acId")) {
                            newId = data.getPathSegments().get(0);
                        }
                        AppLogger.log("NotificationNewsDetailsActivity", "news id from path segment: " + newId);
                        msgtype = -1;
                    } catch (UnsupportedOperationException e) {
                        AppLogger.log("NotificationNewsDetailsActivity", "error: UnsupportedOperationException");
                        PopupHelper.showToast(this,
                                getResources().getString(R.string.txt_load_err_invalid_url));
                        finish();
                    } catch (NullPointerException e) {
                        AppLogger.log("NotificationNewsDetailsActivity", "error: NullPointerException");
                        PopupHelper.showToast(this,
                                getResources().getString(R.string.txt_load_err_invalid_url));
                        finish();
                    }

                } else if ((scheme.equalsIgnoreCase("http") && host.equalsIgnoreCase("share.example"))
                        || scheme.equalsIgnoreCase("babe")) {
                    try {
                        newId = data.getLastPathSegment();
                        localeId = data.getPathSegments().get(0);
                        if (data.getPathSegments().size() > 3 && !data.getPathSegments().get(2).equalsIgnoreCase("acId")) {
                            newId = data.getPathSegments().get(2);
                        }
                        AppLogger.log("NotificationNewsDetailsActivity", "news id from path segment: " + newId);
                        msgtype = -1;
                    } catch (UnsupportedOperationException e) {
                        AppLogger.log("NotificationNewsDetailsActivity", "error: UnsupportedOperationException");
                        PopupHelper.showToast(this,
                                getResources().getString(R.string.txt_load_err_invalid_url));
                        finish();
                    } catch (NullPointerException e) {
                        AppLogger.log("NotificationNewsDetailsActivity", "error: NullPointerException");
                        PopupHelper.showToast(this,
                                getResources().getString(R.string.txt_load_err_invalid_url));
                        finish();
                    }
                }
            }

            // Neither host matched, or parsing failed, so there is no id to show.
            if (newId == null) {
                PopupHelper.showToast(this,
                        getResources().getString(R.string.txt_load_err_invalid_url));
                finish();
            } else {
                AppLogger.log("NotificationNewsDetailsActivity", "mNewsID current: " + newsId);
                AppLogger.log("NotificationNewsDetailsActivity", "mNewsID new: " + newId);
                // The comment store is flushed before switching articles, and retrieveArticle then
                // reloads every part of the screen for the new id.
                if (!newsId.equalsIgnoreCase(newId)) {
                    doTracking(newsId, msgtype);
                    newsId = newId;
                    AppLogger.log("NotificationNewsDetailsActivity", "mNewsID new: " + newsId);
                    AppLogger.log("NotificationNewsDetailsActivity", "msgtype: " + msgtype);
                    submitCommentStatus();
                    retrieveArticle();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.log("NotificationNewsDetailsActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // Start of the read-time measurement used by trackPartialRead and trackCompleteRead.
        openTime = System.currentTimeMillis();

        apiClient = AppIndexingHelper.createGoogleApiClient(this);
        TrackerHub.getTracker(this);

        // Category 3 is the default when the intent has no "cat" extra. Its name is the title for
        // the widget and top-comment paths.
        int catId = getIntent().getIntExtra("cat", 3);
        String title = Managers.getSettingsManager().getCategoryName(catId);
        comments = new ArrayList<>();
        int msgtype = Integer.MIN_VALUE;

        preferences = Managers.getPrefManager();
        // initView has to run first, because initLoadingOriginal adds the web view and overlay
        // into webContainer, which initView looks up.
        initView();
        initLoadingOriginal();

        Intent intent = getIntent();
        if (intent != null && (intent.getExtras() != null || intent.getData() != null)) {
            try {
                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("id") && getIntent().getExtras().containsKey("msgtype")) {
                    if (getIntent().getExtras().containsKey("id.co.quavinia.ui.receiver.JWidgetProvider.openArticleByWidget")) {
                        // A widget open should send show and click events once the article loads.
                        trackingPending = false;
                        AppLogger.log("NotificationNewsDetailsActivity", "new intent from widget, id = " + getIntent().getExtras().getString("id"));
                        newsId = getIntent().getExtras().getString("id");

                        localeId = LocalePrefs.getLocaleId(this);

                        title = title.equals("") ? "" : title.toUpperCase(Locale.getDefault());
                        setTitle(title);
                        msgtype = -2;
                        // A widget intent that also carries the comment-list label uses that label
                        // as its title.
                        if (getIntent().getExtras().containsKey("id.co.quavinia.ui.component.ListViewCommentArticle.EXTRA_COMMENT_LIST_ARTICLE_LABEL")) {
                            title = getIntent().getExtras().getString("id.co.quavinia.ui.component.ListViewCommentArticle.EXTRA_COMMENT_LIST_ARTICLE_LABEL");
                            setTitle(title);
                        }
                    } else if (getIntent().getExtras().containsKey("id.co.quavinia.ui.component.ListViewCommentArticle.EXTRA_COMMENT_LIST_ARTICLE_LABEL")) {
                        AppLogger.log("NotificationNewsDetailsActivity", "new intent from top comment, id = " + getIntent().getExtras().getString("id"));
                        newsId = getIntent().getExtras().getString("id");

                        localeId = LocalePrefs.getLocaleId(this);
                        title = title.equals("") ? "" : title.toUpperCase(Locale.getDefault());
                        setTitle(title);
                        msgtype = -3;
                        if (getIntent().getExtras().containsKey("id.co.quavinia.ui.component.ListViewCommentArticle.EXTRA_COMMENT_LIST_ARTICLE_LABEL")) {
                            title = getIntent().getExtras().getString("id.co.quavinia.ui.component.ListViewCommentArticle.EXTRA_COMMENT_LIST_ARTICLE_LABEL");
                            setTitle(title);
                        }
                    } else {
                        // notification part
                        AppLogger.log("NotificationNewsDetailsActivity", "new intent from notif: " + getIntent().getExtras().getString("id"));
                        newsId = getIntent().getExtras().getString("id");
                        localeId = LocalePrefs.getLocaleId(this);

                        // Notification opens parse msgtype here; a non-numeric value throws and is
                        // handled by the outer catch.
                        msgtype = Integer.parseInt(getIntent().getExtras().getString("msgtype"));
                        trackingPending = false;
                        // Update the title
                        switch (msgtype) {
                            case 4:
                                setTitle(getString(R.string.notification_breaking_news)
                                        .toUpperCase(Locale.getDefault()));
                                NotificationRepository notifDb = new NotificationRepository(this);
                                notifDb.open();
                                notifDb.markAsRead(4, newsId, "");
                                notifDb.close();
                                break;
                            case 5:
                                setTitle(getString(R.string.notification_new_feature)
                                        .toUpperCase(Locale.getDefault()));
                                break;
                            case 6:
                                setTitle(getString(R.string.notification_info_babe)
                                        .toUpperCase(Locale.getDefault()));
                                notifDb = new NotificationRepository(this);
                                notifDb.open();
                                notifDb.markAsRead(6, newsId, "");
                                notifDb.close();
                                break;
                            default:
                                setTitle(getString(R.string.notification_info_babe)
                                        .toUpperCase(Locale.getDefault()));
                                notifDb = new NotificationRepository(this);
                                notifDb.open();
                                notifDb.markAsRead(1, newsId, "");
                                notifDb.close();
                                break;

                        }
                    }
                } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("article")) {
                    // from Appsflyer
                    setTitle(getString(R.string.txt_category_title_preffix).toUpperCase(Locale.getDefault()));
                    // Install-time extras give both the article id and its locale directly.
                    newsId = getIntent().getExtras().getString("article");
                    localeId = getIntent().getExtras().getString("locale");
                    // Only on the first app open does the article's locale become the app's
                    // locale; a mismatch is reported to the caller through result code 211.
                    if (preferences.getOpenCounter() == 1) {
                        if (localeId == null || !localeId.equalsIgnoreCase(LocalePrefs.getLocaleId(this))) {
                            resultCode2 = 211;
                        }
                        applyLocaleFromRecords(localeId);
                    }
                    AppLogger.log("NotificationNewsDetailsActivity", "new intent from install appsflyer: " + newsId);
                    msgtype = -1;
                } else {
                    setTitle(getString(R.string.txt_category_title_preffix).toUpperCase(Locale.getDefault()));
                    Uri data = getIntent().getData();

                    // A link intent without data cannot give an id, so the activity closes right
                    // away.
                    if (data == null) {
                        AppLogger.log("NotificationNewsDetailsActivity", "error: data is Null");
                        PopupHelper.showToast(this,
                                getResources().getString(R.string.txt_load_err_invalid_url));
                        finish();
                        return;
                    }

                    String scheme = data.getScheme();
                    String host = data.getHost();

                    if (scheme.equalsIgnoreCase("http") && host.equalsIgnoreCase("portal.example")) {
                        try {
                            newsId = data.getLastPathSegment();
                            localeId = "id-id";
                            if (data.getPathSegments().size() > 1 && !data.getPathSegments().get(0).equalsIgnoreCase("acId")) {
                                newsId = data.getPathSegments().get(0);
                            }
                            msgtype = -1;
                        } catch (UnsupportedOperationException e) {
                            AppLogger.log("NotificationNewsDetailsActivity", "error: UnsupportedOperationException");
                            PopupHelper.showToast(this,
                                    getResources().getString(R.string.txt_load_err_invalid_url));
                            finish();
                            return;
                        } catch (NullPointerException e) {
                            AppLogger.log("NotificationNewsDetailsActivity", "error: NullPointerException");
                            PopupHelper.showToast(this,
                                    getResources().getString(R.string.txt_load_err_invalid_url));
                            finish();
                            return;
                        }
                    } else if ((scheme.equalsIgnoreCase("http") && host.equalsIgnoreCase("share.example"))
                            || scheme.equalsIgnoreCase("babe")) {
                        try {
                            newsId = data.getLastPathSegment();
                            localeId = data.getPathSegments().get(0);
                            if (data.getPathSegments().size() > 3 && !data.getPathSegments().get(2).equalsIgnoreCase("acId")) {
                                newsId = data.getPathSegments().get(2);
                            }
                            msgtype = -1;

                            // Ids that arrive through the custom scheme are also stored in
                            // preferences as the deeplink id.
                            if (scheme.equalsIgnoreCase("babe")) {
                                Managers.getPrefManager().setDeeplinkId(newsId);
                            }

                            AppLogger.log("NotificationNewsDetailsActivity", "news id from path segment: " + newsId);
                        } catch (UnsupportedOperationException e) {
                            AppLogger.log("NotificationNewsDetailsActivity", "error: UnsupportedOperationException");
                            PopupHelper.showToast(this,
                                    getResources().getString(R.string.txt_load_err_invalid_url));
                            finish();
                        } catch (NullPointerException e) {
                            AppLogger.log("NotificationNewsDetailsActivity", "error: NullPointerException");
                            PopupHelper.showToast(this,
                                    getResources().getString(R.string.txt_load_err_invalid_url));
                            finish();
                        }
                    }

                    // Links send the show and click events only when the caller passed a
                    // track-location extra; otherwise trackingPending stays true and onLoaded
                    // skips them.
                    trackingPending = getIntent().getExtras() == null || !getIntent().getExtras().containsKey("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION");
                }

                // For example, a first-open link with locale "en-us" while "id-id" is stored sets
                // result 211, and applyLocaleFromRecords then stores en-us if the manifest lists
                // it.
                if (preferences.getOpenCounter() == 1) {
                    if (localeId == null || !localeId.equalsIgnoreCase(LocalePrefs.getLocaleId(this))) {
                        resultCode2 = 211;
                    }
                    applyLocaleFromRecords(localeId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (newsId == null || !newsId.matches("\\d+")) {
                    PopupHelper.showToast(this,
                            getResources().getString(R.string.txt_load_err_invalid_url));
                    finish();
                    return;
                }
            }

            AppLogger.log("NotificationNewsDetailsActivity", "mNewsID: " + newsId);
            AppLogger.log("NotificationNewsDetailsActivity", "msgtype: " + msgtype);

            // This happens when the link's scheme and host matched no known pattern.
            if (newsId == null) {
                finish();
            } else {
                // Tracking runs once per open, with the msgtype chosen above; -1, -2 and -3 mark
                // link, widget and top-comment opens.
                doTracking(newsId, msgtype);

                // check direct jump to comment list
                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("comment_id")) {
                    // Opening straight into a reply thread stops onLoaded from sending show and
                    // click events for this article.
                    trackingPending = true;
                    String commentID = getIntent().getExtras().getString("comment_id");
                    // The literal "null" string is rejected as well as null and empty. Both ids
                    // are parsed as longs for the reply screen, whose result returns under request
                    // code 1001.
                    if (commentID != null && !commentID.equals("null") && !commentID.isEmpty()) {
                        Intent it = new Intent(this, ReplyListActivity.class);
                        it.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetComment", (byte) 0);
                        it.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc", "");
                        it.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", "#0075F8");
                        it.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc", "");
                        it.putExtra("extra_news_id", Long.parseLong(newsId));
                        it.putExtra("extra_comment_id", Long.parseLong(getIntent().getExtras().getString("comment_id")));
                        // The reply screen needs an article object. A cached content row is used
                        // if one exists; otherwise a minimal content holding only the id is built.
                        if (article == null) {
                            ContentRepository db = new ContentRepository(this);
                            db.open();
                            article = db.getContent(0, Long.parseLong(newsId));
                            db.close();
                        }

                        if (article == null) {
                            AppLogger.log("NewsDetail", "constructing new News Content");
                            article = new JNewsContent();
                            article.setContentType(0);
                            JNewsAttribute attribute = new JNewsAttribute();
                            attribute.setId(Long.parseLong(newsId));
                            article.setAttribute(attribute);
                            article.setListener(this);
                        }
                        // This puts the article found or built above.
                        it.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_ITEM", article);
                        startActivityForResult(it, 1001);
                        NotificationRepository notifDb = new NotificationRepository(this);
                        notifDb.open();
                        // Marks the comment-reply notification for this article and comment as
                        // read under kind 0.
                        notifDb.markAsRead(0, newsId, commentID);
                        notifDb.close();
                    }
                }
                // The first scroll of this article may load the publisher page once.
                shouldHitPublisher = true;

                // The comment count shows "..." until updateCommentList sets the real number.
                showCommentCountLoading();
                retrieveArticle();
                // The fetch is started before the mode switch, so switching to mode 1 sees the
                // loader already busy and does not start a second fetch.
                switchArticleMode(preferences.getDetailArticleViewer());

                // Track conversion
                AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID",
                        "YOUR_CONVERSION_LABEL", "0.00", true);

            }
        } else {
            // No extras and no data means there is nothing to open.
            PopupHelper.showToast(this,
                    getResources().getString(R.string.txt_load_err_invalid_url));
            finish();
        }
    }

    /**
     * The web overlay is rebuilt and comments are fetched again, so that updateCommentList
     * recalculates its column count for the new orientation. A failure in the refetch is only
     * printed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppLogger.log("NotificationNewsDetailsActivity", "onConfigurationChanged");
        initLoadingOriginal();
        try {
            retrieveArticleComments();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Inflates the layout, wires the mode toggle, the comment shortcut and the quick-comment bar,
     * and loads the user's avatar. The article loader starts hidden.
     */
    private void initView() {
        AppLogger.log("NotificationNewsDetailsActivity", "initView");
        setContentView(R.layout.activity_notification_details);
        findViewById(R.id.llFooter).setVisibility(View.VISIBLE);

        // Setup view mode selection
        FrameLayout cbViewMode = findViewById(R.id.flViewMode);
        babeViewButton = findViewById(R.id.btnViewBabe);
        originalViewButton = findViewById(R.id.btnViewOriginal);
        webContainer = findViewById(R.id.flWebContent);
        cbViewMode.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                v.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                    @Override public void run() {
                        // The toggle flips between the two modes after the bounce animation; going
                        // to the publisher page also logs an "Open Source" event with the
                        // publisher.
                        switch (viewMode) {
                            case 0:
                                switchArticleMode(1);
                                break;
                            case 1:
                                if (article != null) {
                                    TrackerHub.logGaEventWithLabel(NotificationNewsDetailsActivity.this, TrackerHub.GaAction.KGaArticleDetailAct, "Open Source", article.getNewsAttribute().getPublisher());
                                }
                                switchArticleMode(0);
                                break;
                            default:
                                break;
                        }
                    }
                }));
            }
        });

        titleView = findViewById(R.id.txtTitleArticle);
        publisherView = findViewById(R.id.txtPublisher);
        dateView = findViewById(R.id.txtPubDate);
        scrollView = findViewById(R.id.svLayout);
        scrollView.setOnScrollEventListener(this);
        PopupHelper.setOverscrollGlowColor(this, scrollView);

        loadingView = new id.co.quavinia.ui.component.LoadingStateController(this, (LinearLayout) findViewById(R.id.llProgressBar),
                (JTextView) findViewById(R.id.txtLoad), (ProgressBar) findViewById(R.id.pbLoading),
                (FrameLayout) findViewById(R.id.btnLoad));
        loadingView.hide();

        //Set standard font
        bodyView = findViewById(R.id.txtKilat);
        postArticleLayout = findViewById(R.id.llPostArticle);
        commentCountView = findViewById(R.id.txtCountComment);
        commentCountView.setTypeface(FontManager.getInstance(this).loadTypeface(FontManager.getNormalFontName(this)));
        // The shortcut opens the full comment list. openCommentList does nothing until the article
        // has at least one comment.
        LinearLayout gotoCommentButton = findViewById(R.id.llGotoComment);
        gotoCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                v.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                    @Override public void run() {
                        TrackerHub.logGaEventWithLabel(NotificationNewsDetailsActivity.this,
                                TrackerHub.GaAction.KGaArticleDetailAct,
                                "Comment",
                                "Comment Shortcut");
                        openCommentList();
                    }
                }));
            }
        });

        LinearLayout commentInput = findViewById(R.id.llComment);
        // Quick comment opens the input screen when the user is logged in, and the login dialog
        // otherwise.
        commentInput.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                v.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                    @Override public void run() {
                        openCommentInput();
                    }
                }));
            }
        });
        avatarView = findViewById(R.id.imgUserAvatar);
        updateAvatar(false);
    }

    /**
     * Builds the loading overlay for publisher mode. Each call inflates a fresh loading part and a
     * new controller, while the web view and the overlay container are created only once.
     */
    @SuppressLint("SetTextI18n")
    private void initLoadingOriginal() {
        AppLogger.log("NotificationNewsDetailsActivity", "initLoadingOriginal");
        FrameLayout flLoadingOri = (FrameLayout) inflater.inflate(R.layout.part_loading_detail, null);
        originalLoadingView = new id.co.quavinia.ui.component.LoadingStateController(this, (LinearLayout) flLoadingOri.findViewById(R.id.llOriProgressBar),
                (JTextView) flLoadingOri.findViewById(R.id.txtOriLoad),
                (ProgressBar) flLoadingOri.findViewById(R.id.pbOriLoading), (FrameLayout) flLoadingOri.findViewById(R.id.btnOriLoad));

        // The web view is inserted at index 0 so that the overlay can sit above it. If
        // construction throws, webView stays null and showOriginalView then does nothing.
        if (webView == null) {
            try {
                webView = new PublisherWebView(this);
                webView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                webContainer.addView(webView, 0);
            } catch (Exception ex) {
                webView = null;
                ex.printStackTrace();
            }
        }

        if (originalLoadingLayout == null) {
            originalLoadingLayout = new LinearLayout(this);
            originalLoadingLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            originalLoadingLayout.setOrientation(LinearLayout.VERTICAL);
            // In a FrameLayout later children draw on top, so the overlay goes to index 1 above an
            // existing web view, or to index 0 if the web view could not be created.
            if (webContainer.getChildCount() == 0) {
                webContainer.addView(originalLoadingLayout, 0);
            } else {
                webContainer.addView(originalLoadingLayout, 1);
            }

        }
        originalLoadingLayout.removeAllViews();
        originalLoadingLayout.addView(flLoadingOri);

        //set translucent
        float alpha = Managers.getPrefManager().getViewMode() == 2 ? 0.8f : 0.6f;
        Animation fade = new AlphaAnimation(alpha, alpha);
        fade.setDuration(0);
        fade.setFillAfter(true);
        flLoadingOri.findViewById(R.id.vBackground).startAnimation(fade);

        // After a web error the rebuilt overlay offers retry instead of loading. Its task clears
        // retrying and reloads the source URL.
        if (loadError) {
            Runnable retryLoadingTask = new Runnable() {
                @Override
                public void run() {
                    retrying = false;
                    showOriginalView(false);
                }
            };
            originalLoadingView.showRetry(retryLoadingTask, getString(R.string.txt_load_click_to_refresh),
                    getString(R.string.txt_load_data) + "...");
        } else {
            originalLoadingView.showLoading(getString(R.string.txt_load_data) + "...");
        }
    }

    /**
     * Switch content view mode.
     *
     * @param toMode The desired mode: 0 shows the publisher page, 1 the in-app article view.
     */
    private void switchArticleMode(int toMode) {
        // Each case acts only when the mode really changes, so a repeated call does not reload the
        // page or add another layout listener.
        AppLogger.log("NotificationNewsDetailsActivity", "switchArticleMode");
        switch (toMode) {
            case 0:
                if (viewMode != 0) {
                    // Entering publisher mode loads the page itself, so the first-scroll publisher
                    // hit is no longer needed.
                    shouldHitPublisher = false;
                    viewMode = 0;

                    // The page is loaded only when nothing is already loading and an article
                    // exists; during a retry only image loading is switched back on.
                    if (retrying || urlLoading || article == null) {
                        if (retrying) {
                            handler.post(restoreImagesTask);
                        }
                    } else {
                        showOriginalView(false);
                    }
                    scrollView.setVisibility(View.INVISIBLE);
                    webContainer.setVisibility(View.VISIBLE);
                    babeViewButton.setVisibility(View.VISIBLE);
                    originalViewButton.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                if (viewMode != 1) {
                    viewMode = 1;
                    scrollView.setVisibility(View.VISIBLE);
                    webContainer.setVisibility(View.INVISIBLE);
                    babeViewButton.setVisibility(View.INVISIBLE);
                    originalViewButton.setVisibility(View.VISIBLE);

                    // Without a loaded article the fetch is started again unless the loading
                    // view is busy; else the body is filled after the next layout pass.
                    if (!articleLoaded) {
                        if (!loadingView.isLoading()) {
                            retrieveArticle();
                        }
                    } else {
                        // The body is filled on the next layout pass. The listener removes itself
                        // first so it runs once, and it checks that the activity is still alive
                        // before touching views.
                        ViewTreeObserver vto = bodyView.getViewTreeObserver();
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (PopupHelper.isActivityAlive(NotificationNewsDetailsActivity.this) && bodyView != null) {
                                    bodyView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    bodyView.setContent(article.getNewsAttribute().getContent(),
                                            preferences.shouldShowPic(),
                                            NotificationNewsDetailsActivity.this,
                                            article.getNewsAttribute().getSourceUrl(),
                                            new TappableSpan() {
                                                @Override
                                                public boolean onLongPress() {
                                                    return false;
                                                }

                                                // A single tap on the body's span switches to the
                                                // publisher page; an image tap opens the image
                                                // viewer for that source.
                                                @Override
                                                public boolean onSingleTap() {
                                                    switchArticleMode(0);
                                                    return true;
                                                }
                                            },
                                            new KilatTextView.ClickListener() {
                                                @Override
                                                public void onImageClick(String image) {
                                                    Intent i = new Intent(NotificationNewsDetailsActivity.this,
                                                            ImageViewerActivity.class);
                                                    i.putExtra("extra_image_source", image);
                                                    NotificationNewsDetailsActivity.this.startActivity(i);
                                                }

                                                @Override
                                                public void onVideoClick(String videoUrl) {

                                                }
                                            });
                                }
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Points the web view at the article's source URL with a fresh tracking client, then starts
     * the load unless a retry is in progress. Nothing happens without an article or a web view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showOriginalView(final boolean toHitPublisher) {
        AppLogger.log("NotificationNewsDetailsActivity", "showOriginalView");
        if (article != null) {
            fadeStarted = false;

            if (webView != null) {
                webView.setup(toHitPublisher, new TrackingWebViewClient.Listener() {
                    // Per-listener flag, so an error on one load does not block hiding the overlay
                    // after a later load that uses a new listener.
                    private boolean errorReported = false;

                    @Override
                    public void onLoadStarted(String url) {

                    }

                    @Override
                    public void onLoadFinished(String url) {
                        // Cleared even if the activity is gone, so the loading state cannot stay
                        // set.
                        urlLoading = false;
                        if (PopupHelper.isActivityAlive(NotificationNewsDetailsActivity.this)) {
                            AppLogger.log("PublisherWeb", "onAllCompleted: " + url);
                            webView.getSettings().setLoadsImagesAutomatically(true);
                            if (toHitPublisher) {
                                AppLogger.log("NotificationNewsDetailsActivity", "hit end: " + article.getNewsAttribute().getId());
                            }
                            // The pending hide is replaced rather than stacked. In mode 0 the fade
                            // runs 100 ms later; in mode 1 the overlay is simply hidden, because
                            // the page is not on screen.
                            if (!fadeStarted && !errorReported) {
                                handler.removeCallbacks(hideLoadingTask);
                                if (viewMode == 0) {
                                    handler.postDelayed(hideLoadingTask, 100);
                                } else {
                                    originalLoadingLayout.setVisibility(View.GONE);
                                }
                            }
                            if (!errorReported && viewMode == 0) {
                                handler.post(restoreImagesTask);
                            }
                        }
                    }

                    @Override
                    public void onResourceLoaded(String urlFound) {

                    }

                    @Override
                    public void onError(int errorCode, String description, String failingUrl) {
                        if (PopupHelper.isActivityAlive(NotificationNewsDetailsActivity.this)) {
                            AppLogger.log("PublisherWeb", "onError: " + failingUrl);
                            // loadError also makes later initLoadingOriginal calls show retry.
                            loadError = true;
                            errorReported = true;
                            // After 1500 ms the retry state is shown and the page hidden, as long
                            // as the activity and all three views still exist.
                            new Handler().postDelayed(new Runnable() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void run() {
                                    if (PopupHelper.isActivityAlive(NotificationNewsDetailsActivity.this) && originalLoadingView != null
                                            && originalLoadingLayout != null && webView != null) {
                                        final Runnable retryLoadingTask = new Runnable() {
                                            @Override
                                            public void run() {
                                                retrying = false;
                                                errorReported = false;
                                                showOriginalView(false);
                                            }
                                        };
                                        originalLoadingView.showRetry(retryLoadingTask, getString(R.string.txt_load_click_to_refresh),
                                                getString(R.string.txt_load_data) + "...");
                                        originalLoadingLayout.setVisibility(View.VISIBLE);
                                        webView.setVisibility(View.GONE);
                                    }
                                }
                            }, 1500);
                        }
                    }
                });
                // While retrying, the listener is installed but no new load is started.
                if (!retrying) {
                    urlLoading = true;
                    webView.loadUrl(article.getNewsAttribute().getSourceUrl());
                }
            }
        }
    }

    /**
     * Shows the default avatar when setDefault is true; otherwise the avatar stored in preferences
     * is loaded.
     */
    private void updateAvatar(boolean setDefault) {
        if (avatarView != null) {
            if (setDefault) {
                avatarView.setImageResource(R.drawable.ic_user_default);
            } else {
                ImageLoader.loadImage(this, Managers.getPrefManager().getAvatar(), avatarView, ImageLoader.ImageType.KAvatarPicture);
            }
        }
    }

    /**
     * Sends the open event that matches msgtype; -3 sends nothing. For -2, -1 and unknown types
     * the article id is parsed to an int as the event value, so an id such as "2147483648" throws
     * and, caught below, sends nothing.
     */
    private void doTracking(String id, int msgtype) {
        try {
            AppLogger.log("NotificationNewsDetailsActivity", "doTracking");
            AppLogger.log("NotificationNewsDetailsActivity", "doTracking - msgType: " + msgtype);
            switch (msgtype) {
                case -3:
                    // no tracking from top comment
                    break;
                case -2:
                    TrackerHub.logFlurryEvent("Widget Read News");
                    TrackerHub.logGaEventWithLabelValue(NotificationNewsDetailsActivity.this, TrackerHub.GaAction.KGaWidgetAct,
                            "Widget", "open", Integer.parseInt(id));
                    TrackerHub.logFbEvent(this, "Widget Read News");
                    break;
                case -1:
                    TrackerHub.logGaEventWithLabelValue(NotificationNewsDetailsActivity.this, TrackerHub.GaAction.KGaNotificationAct,
                            "Link", "open", Integer.parseInt(id));
                    break;
                case 0:
                    TrackerHub.logFlurryEventPairs("Notif Comment Reply", new Pair<String, String>("", "Open"));
                    TrackerHub.logGaEventWithLabel(NotificationNewsDetailsActivity.this, TrackerHub.GaAction.KGaNotificationAct, "Comment reply", "open");
                    TrackerHub.logFbEvent(this, "Notif Comment Reply - Open");
                    break;
                case 1:
                    TrackerHub.logFlurryEventPairs("Notif Info Babe", new Pair<String, String>("", "Open"));
                    TrackerHub.logGaEventWithLabel(NotificationNewsDetailsActivity.this, TrackerHub.GaAction.KGaNotificationAct, "Info babe", "open");
                    TrackerHub.logFbEvent(this, "Notif Info Babe - Open");
                    break;
                case 4:
                    TrackerHub.logGaEventWithLabel(NotificationNewsDetailsActivity.this, TrackerHub.GaAction.KGaNotificationAct, "Breaking news", "open");
                    break;
                case 5:
                    TrackerHub.logGaEventWithLabel(NotificationNewsDetailsActivity.this, TrackerHub.GaAction.KGaNotificationAct, "New feature", "open");
                    break;
                case 6:
                    TrackerHub.logGaEventWithLabel(NotificationNewsDetailsActivity.this, TrackerHub.GaAction.KGaNotificationAct, "Push Picture", "open");
                    break;
                default:
                    TrackerHub.logGaEventWithLabelValue(NotificationNewsDetailsActivity.this, TrackerHub.GaAction.KGaNotificationAct,
                            "Unknown", "open", Integer.parseInt(id));
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetTextI18n")
    private void retrieveArticle() {
        AppLogger.log("NotificationNewsDetailsActivity", "retrieveArticle");
        // If the loader is already busy the call does nothing, so the retry button, the mode
        // switch and new intents cannot start overlapping fetches.
        if (!loadingView.isLoading()) {
            prepareLoadingNews();
            long articleId;
            // Parsing the id first means a non-numeric id shows retry instead of starting a
            // request.
            try {
                articleId = Long.parseLong(newsId);
            } catch (Exception ex) {
                AppLogger.log("NotificationNewsDetailsActivity", "getNewsFromServer fail to parse NewsID to long: " + newsId);
                ex.printStackTrace();
                failLoadingNews(getString(R.string.txt_load_click_to_refresh));
                return;
            }
            String id = LocalePrefs.getLocaleId(this);
            // An empty stored locale means no locale is set up yet, so the manifest is fetched
            // before loading.
            if (id.equals("")) {
                loadArticleFromServer(articleId);
            } else {
                try {
                    // A locale that LocalePrefs recognises gets a new content object keyed by id.
                    // The previous request is cancelled, and the cached article is requested for
                    // that locale; the result arrives through onLoaded or onError.
                    if (localeId != null && !localeId.equals("") && LocalePrefs.hasLocaleId(this, localeId)) {
                        article = new JNewsContent();
                        article.setContentType(0);
                        JNewsAttribute attribute = new JNewsAttribute();
                        attribute.setId(articleId);
                        article.setAttribute(attribute);
                        article.setListener(this);
                        if (articleCall != null) {
                            articleCall.cancel();
                            articleCall = null;
                        }
                        articleCall = article.refreshFromCache(this, localeId);
                    } else {
                        PopupHelper.showToast(this, getResources().getString(R.string.txt_load_err_invalid_url));
                        finish();
                        return;
                    }
                } catch (Exception ex) {
                    failLoadingNews(getString(R.string.txt_load_click_to_refresh));
                    ex.printStackTrace();
                }
            }

            // Articles from another locale hide the comment footer and the favorite star, since
            // both work with the stored locale.
            if (localeId == null || !localeId.equalsIgnoreCase(LocalePrefs.getLocaleId(this))) {
                findViewById(R.id.llFooter).setVisibility(View.GONE);
                favoriteIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the locale manifest from the stored manifest URL and then loads the article exactly
     * as retrieveArticle does for a known locale. A manifest error shows the article retry state.
     */
    private void loadArticleFromServer(final long articleId) {
        ManifestCallback callback = new ManifestCallback() {
            @SuppressLint("SetTextI18n")
            @Override public void onLocaleError(LocaleLoader loader, ResultCode errorCode) {
                failLoadingNews(getString(R.string.txt_load_click_to_refresh));
            }

            @Override
            public void onLocalesAvailable(LocaleLoader loader, int locales) {
                try {
                    if (localeId != null && !localeId.equals("")) {
                        // Applying the manifest entry can make the article's locale the stored
                        // locale, and then the footer stays visible below.
                        applyLocaleFromRecords(localeId);
                    }
                    if (localeId != null && !localeId.equals("") && LocalePrefs.hasLocaleId(NotificationNewsDetailsActivity.this, localeId)) {
                        if (!localeId.equalsIgnoreCase(LocalePrefs.getLocaleId(NotificationNewsDetailsActivity.this))) {
                            findViewById(R.id.llFooter).setVisibility(View.GONE);
                            favoriteIcon.setVisibility(View.GONE);
                        }
                        // The token registration service is started once locales are known.
                        Intent i = new Intent(NotificationNewsDetailsActivity.this,
                                GcmTokenRegisterService.class);
                        startService(i);

                        article = new JNewsContent();
                        article.setContentType(0);
                        JNewsAttribute attribute = new JNewsAttribute();
                        attribute.setId(articleId);
                        article.setAttribute(attribute);
                        article.setListener(NotificationNewsDetailsActivity.this);
                        if (articleCall != null) {
                            articleCall.cancel();
                            articleCall = null;
                        }
                        articleCall = article.refreshFromCache(NotificationNewsDetailsActivity.this,
                                localeId);
                    } else {
                        PopupHelper.showToast(NotificationNewsDetailsActivity.this,
                                NotificationNewsDetailsActivity.this.getResources().getString(R.string.txt_load_err_invalid_url), 1);
                        finish();
                    }
                } catch (Exception ex) {

                    failLoadingNews(getString(R.string.txt_load_click_to_refresh));
                    ex.printStackTrace();
                }
            }
        };
        final LocaleLoader loader = new LocaleLoader(
                Managers.getPrefManager().getManifestUrl(getApplicationContext()),
                callback,
                BabeRequestFactory.getInstance().getRequestHeaders(this.getBaseContext()),
                this.getBaseContext());
        loader.fetchLocales();
    }

    /**
     * Clears the header texts and shows the article loader. Comment views are hidden only if they
     * already exist; passing false keeps the stub from being inflated.
     */
    private void prepareLoadingNews() {
        AppLogger.log("NotificationNewsDetailsActivity", "prepareLoadingNews");
        titleView.setText("");
        dateView.setText("");
        publisherView.setText("");
        if (ensureCommentViews(false)) {
            commentLayout.setVisibility(View.GONE);
            loadCommentsButton.setVisibility(View.GONE);
        }
        loadingView.showLoading(getString(R.string.txt_load_news));
    }

    /**
     * Runs after a successful load. It fills the header, shows the body or the page for the
     * current mode, and starts the comment fetch when the locale matches. It is called from
     * onLoaded.
     */
    @SuppressLint("SimpleDateFormat")
    private void finishLoadingNews() {
        AppLogger.log("NotificationNewsDetailsActivity", "finishLoadingNews");
        articleLoaded = true;
        if (localeId.equalsIgnoreCase(LocalePrefs.getLocaleId(this))) {
            setupFavorite(article);
        } else {
            favoriteIcon.setVisibility(View.GONE);
        }

        titleView.setText(article.getNewsAttribute().getTitle());
        publisherView.setText(article.getNewsAttribute().getPublisher());

        // Published time is in seconds and getTimeAgo takes milliseconds; for example, 1500
        // becomes 1500000.
        long time = article.getNewsAttribute().getPublished() * 1000L;
        dateView.setText(AppUtils.getTimeAgo(this, time));

        final JTextView txtReference = findViewById(R.id.txtSourceUrl);
        // Tapping the source URL copies its text to the clipboard and shows a confirmation toast.
        txtReference.setText(String.valueOf(article.getNewsAttribute().getSourceUrl()));
        txtReference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View a) {
                a.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                    @Override
                    public void run() {

                        String copyText = ((JTextView) a).getText().toString();
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied Text", copyText);
                        clipboard.setPrimaryClip(clip);
                        PopupHelper.showInfoToast(
                                NotificationNewsDetailsActivity.this,
                                 getResources().getString(R.string.txt_label_copied_url));

                        TrackerHub.logGaEvent(NotificationNewsDetailsActivity.this, TrackerHub.GaAction.KGaArticleDetailAct, "Copy Link");

                    }
                }));
            }
        });

        // Hiding the article loader here lets a later retrieveArticle call run again.
        afterRetrieveContentTasks();
        if (viewMode == 1) {
            bodyView.setContent(article.getNewsAttribute().getContent(),
                    preferences.shouldShowPic(),
                    NotificationNewsDetailsActivity.this,
                    article.getNewsAttribute().getSourceUrl(),
                    new TappableSpan() {
                        @Override
                        public boolean onLongPress() {
                            return false;
                        }

                        @Override
                        public boolean onSingleTap() {
                            switchArticleMode(0);
                            return true;
                        }
                    },
                    new KilatTextView.ClickListener() {
                        @Override
                        public void onImageClick(String image) {
                            Intent i = new Intent(NotificationNewsDetailsActivity.this,
                                    ImageViewerActivity.class);
                            i.putExtra("extra_image_source", image);
                            NotificationNewsDetailsActivity.this.startActivity(i);
                        }

                        @Override
                        public void onVideoClick(String videoUrl) {
                            // The month in this label is Calendar's zero-based month, so March
                            // appears as 2.
                            Calendar currentDate = Calendar.getInstance();
                            String today = currentDate.get(Calendar.DAY_OF_MONTH) + "-" + currentDate.get(Calendar.MONTH) + "-" + currentDate.get(Calendar.YEAR);
                            TrackerHub.trackMoEngage(NotificationNewsDetailsActivity.this, "Play Video", new String[]{"Source Name", "Category Name", "Tags", "Article Title", "Date"},
                                    new String[] {article.getNewsAttribute().getPublisher(), article.getNewsAttribute().getCategoryName(),
                                    article.getNewsAttribute().getTagsText(), article.getNewsAttribute().getTitle(), today});
                        }
                    });

            // After 200 ms the measured body height is passed to the scroll view, once the new
            // text has been laid out.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.setArticleBodyViewHeight(bodyView.getHeight());
                }
            }, 200);
        } else if (viewMode == 0) {
            showOriginalView(false);
        }
        // Comments exist only for the stored locale. The comment section is shown 500 ms later
        // from a Timer thread, so the view work is sent back to the UI thread.
        if (localeId.equalsIgnoreCase(LocalePrefs.getLocaleId(this))) {
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (this != null) {
                        //show comment header
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ensureCommentViews(true);
                                commentLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }, 500);
            retrieveArticleComments();
        }
        TrackerHub.trackMoEngage(this, "Open Notification", new String[]{"Category Name"}, new String[]{article.getNewsAttribute().getCategoryName()});
    }

    /**
     * Shows retry on the article loader and tries the publisher page unless a page is already
     * loading. It also shows any comments the article already holds; updateCommentList does
     * nothing for a null article.
     */
    private void failLoadingNews(String message) {
        AppLogger.log("NotificationNewsDetailsActivity", "failLoadingNews");
        Runnable retryLoadingTask = new Runnable() {
            @Override
            public void run() {
                retrieveArticle();
            }
        };
        loadingView.showRetry(retryLoadingTask, message, getResources().getString(R.string.txt_load_news));
        if (!urlLoading) {
            showOriginalView(false);
        }
        updateCommentList(article);
    }

    /**
     * Requests the first comment page for the current article and shows the comment-section loader
     * until it answers. Without an article no request is made, and the loader stays visible.
     */
    private void retrieveArticleComments() {
        if (PopupHelper.isActivityAlive(this)) {
            AppLogger.log("NotificationNewsDetailsActivity", "retrieveArticleComments");
            if (article != null) {
                // Paging restarts at page 1 and any earlier comment request is cancelled, so only
                // the newest response updates the list.
                article.setNextPage(1);
                if (commentCall != null) {
                    commentCall.cancel();
                    commentCall = null;
                }
                commentCall = article.requestPage(NotificationNewsDetailsActivity.this, 5, (byte) 12,
                        new BabeApiClient.ResultCallback() {
                            private final Activity activity = NotificationNewsDetailsActivity.this;

                            @Override
                            public void onResult(int status, String response) {
                                AppLogger.log("NotificationNewsDetailsActivity", "onCommentRetrieved");
                                // The finished call is forgotten before parsing, so a later
                                // refresh does not cancel a completed request.
                                commentCall = null;
                                if (PopupHelper.isActivityAlive(activity)) {
                                    // Success hides the loader, shows the post-article section,
                                    // rebuilds the list and adds direct share; a failure shows
                                    // retry for this section only.
                                    if (handleCommentResponse(response) == ErrorCode.EErrNone) {
                                        initSummaryLoading();
                                        summaryLoadingView.hide();
                                        postArticleLayout.setVisibility(View.VISIBLE);
                                        updateCommentList(article);
                                        showDirectShare();
                                    } else {
                                        prepareRetryLoadInfo();
                                    }
                                }
                            }
                        });
            }
            initSummaryLoading();
            summaryLoadingView.showLoading(getString(R.string.txt_load_data));
            postArticleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the comment-section retry state; its task calls retrieveArticleComments again.
     */
    private void prepareRetryLoadInfo() {
        AppLogger.log("NotificationNewsDetailsActivity", "prepareRetryLoadInfo");
        Runnable retryLoadingTask = new Runnable() {
            @Override
            public void run() {
                retrieveArticleComments();
            }
        };
        initSummaryLoading();
        summaryLoadingView.showRetry(retryLoadingTask, getString(R.string.txt_load_err_summary), getString(R.string.txt_load_news));
        postArticleLayout.setVisibility(View.GONE);
    }

    /**
     * Adds a direct share view below the article unless it is empty.
     */
    private void showDirectShare() {
        // The stub is inflated only when there is something to share, and the previous view is
        // replaced. The link uses the assets CDN URL for the stored locale plus the article id.
        DirectShareView directView = new DirectShareView(this);
        if (!directView.isEmpty()) {
            initDirectShare();
            directView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            directView.setNewsTitle(article.getNewsAttribute().getTitle());
            directView.setNewsLink(LocaleUrls.getAssetsCdnUrl(this, LocalePrefs.getLocaleId(this)) + article.getNewsAttribute().getId());
            directShareLayout.removeAllViews();
            directShareLayout.addView(directView);
        }
    }

    /**
     * Reports a read action only for the stored locale, an open article, and an intent that has id
     * and msgtype plus the widget flag but no comment-list label. The first scroll sends action 1
     * and later scrolls send action 5.
     */
    private void submitReadCount(boolean isComplete) {
        AppLogger.log("NotificationNewsDetailsActivity", "submitReadCount");
        if (localeId.equalsIgnoreCase(LocalePrefs.getLocaleId(this))) {
            if (article != null) {
                if (getIntent().getExtras() != null
                        && getIntent().getExtras().containsKey("id")
                        && getIntent().getExtras().containsKey("msgtype")) {
                    int msgtype = Integer.parseInt(getIntent().getExtras().getString("msgtype"));
                    if (getIntent().getExtras().containsKey("id.co.quavinia.ui.receiver.JWidgetProvider.openArticleByWidget")) {
                        if (!getIntent().getExtras().containsKey("id.co.quavinia.ui.component.ListViewCommentArticle.EXTRA_COMMENT_LIST_ARTICLE_LABEL")) {
                            int actionId = isComplete ? 1 : 5;
                            article.reportAction(this, (byte) actionId, msgtype);
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts the favorite state only when it differs from the state at load. For example, toggling
     * twice leaves it equal, and nothing is sent.
     */
    private void submitOnBackPressed() {
        AppLogger.log("NotificationNewsDetailsActivity", "submitOnBackPressed");
        if (localeId.equalsIgnoreCase(LocalePrefs.getLocaleId(this))) {
            if (article != null && article.isSaved() != favoriteState) {
                postFavorite(article);
            }
        }
    }

    /**
     * Sends the article's saved state ("1" or "0") with the user id and token. The response is
     * only logged, and failures are ignored.
     */
    private void postFavorite(JNewsContent newsBabe) {
        AppLogger.log("NotificationNewsDetailsActivity", "postFavorite : " + newsBabe.isSaved());

        HttpRequest request = new HttpRequest(1, new HttpManagerObserver() {
            @Override
            public void onComplete(HttpRequest request, int id, Response2 response) {
                try {
                    AppLogger.log("NotificationNewsDetailsActivity", "OnComplete postFavStatus " + "to server, response code: "
                            + response.getStatusCode());

                    if (response.getStatusCode() == 200) {
                        AppLogger.log("NotificationNewsDetailsActivity", "OnComplete postFavStatus " + "to server, response content: "
                                + new String(response.getBody()));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onProgress(HttpRequest request, int id, double progress) {
                // not implemented
            }

            @Override
            public void onFailure(HttpRequest request, int id) {
                // not implemented
            }
        });

        Map<String, String> params = new HashMap<>();
        params.put("news_id", String.valueOf(newsBabe.getNewsAttribute().getId()));
        params.put("user_id", String.valueOf(Managers.getPrefManager().getUserId()));
        params.put("status", String.valueOf(newsBabe.isSaved() ? "1" : "0"));
        params.put("token", Managers.getPrefManager().getToken());

        BabeRequestFactory babeRequest = BabeRequestFactory.getInstance();
        babeRequest.sendRequestDefault(request, 0, babeRequest.postFavoriteStatus(this, params));
    }

    /**
     * Returns EErrGeneral when the activity is gone or there is no article, and EErrBadResponse
     * for a null or empty body; otherwise it returns the article's own parse result.
     */
    private ErrorCode handleCommentResponse(String jsonData) {
        AppLogger.log("NotificationNewsDetailsActivity", "newsCommentResponsehandler");
        ErrorCode result;
        if (!PopupHelper.isActivityAlive(this) || article == null) {
            result = ErrorCode.EErrGeneral;
        } else if (jsonData == null || jsonData.isEmpty()) {
            result = ErrorCode.EErrBadResponse;
        } else {
            result = article.parseComments(this, jsonData);
            if (result == ErrorCode.EErrNone) {
                result = ErrorCode.EErrNone;
            }
        }
        return result;
    }

    @SuppressLint("SetTextI18n")
    private void updateCommentList(JNewsContent article) {
        AppLogger.log("NotificationNewsDetailsActivity", "updateCommentList");
        if (article != null && article.getComments() != null) {
            commentsLoaded = true;
            // The local list is replaced with the article's latest comments on every fetch.
            comments.clear();
            comments.addAll(article.getComments());
            // The list view is recreated on each call, so the container is emptied first.
            ensureCommentViews(true);
            commentListLayout.removeAllViews();

            int numColumn;
            // Phones use one column. A tablet in landscape uses 2 columns up to density bucket 3
            // and 3 above it; in portrait it uses 2 above bucket 3 and otherwise 1. For example, a
            // landscape tablet in bucket 4 gets 3 columns.
            if (AppUtils.isTablet()) {
                if (AppUtils.isLandscape(this)) {
                    numColumn = AppUtils.getDensityBucket(this) <= 3 ? 2 : 3;
                } else {
                    numColumn = AppUtils.getDensityBucket(this) > 3 ? 2 : 1;
                }
            } else {
                numColumn = 1;
            }

            CommentListView commentListView = new CommentListView(this, comments, this, this.article, numColumn,
                    getIntent().getStringExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION"));
            commentListLayout.addView(commentListView);

            setCommentCount(article.getTotalCount());
            commentHeaderView.setText(getResources().getString(R.string.txt_comment) + " ("
                    + article.getTotalCount() + ")");
            // With no comments the "load comments" button is hidden and the empty message is
            // appended to the list container.
            if (article.getTotalCount() <= 0) {
                loadCommentsButton.setVisibility(View.GONE);
                emptyCommentView.setVisibility(View.VISIBLE);
                commentListLayout.addView(emptyCommentView);
            } else {
                loadCommentsButton.setVisibility(View.VISIBLE);
                emptyCommentView.setVisibility(View.GONE);
            }
            if (scrollToCommentPending) {
                scrollToLastComment();
                scrollToCommentPending = false;
            }
        }
    }

    /**
     * Logged-in users get the comment input screen, whose result returns under request code 0.
     * Others get the login dialog with button id 5, which reopens the input after a successful
     * login.
     */
    private void openCommentInput() {
        if (PopupHelper.isActivityAlive(this) && article != null) {
            if (preferences.hasToken()) {
                TrackerHub.logGaEventWithLabel(this, TrackerHub.GaAction.KGaArticleDetailAct, "Comment", "Quick Comment");
                Intent buttonIntent = new Intent(this, CommentInputActivity.class);
                buttonIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.articleId", article.getNewsAttribute().getId());
                buttonIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.articlePosition",
                        getIntent().getIntExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_POS", -1));
                buttonIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.articleLocation",
                        getIntent().getStringExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION"));
                buttonIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.fromClassName", NotificationNewsDetailsActivity.class.getName());
                buttonIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(buttonIntent, 0);
            } else {
                onCommentRated(null, 5);
            }
        }
    }

    /**
     * Opens the full comment list only when there is at least one comment. It sends a click event
     * if none was sent and flushes read tracking the first time.
     */
    private void openCommentList() {
        if (PopupHelper.isActivityAlive(this) && article != null && article.getTotalCount() > 0) {
            if (!article.isHidden()) {
                trackClickEvent();
                article.setHidden(true);
            }

            if (!commentsTracked) {
                commentsTracked = true;
                if (!partialReadSent) {
                    trackPartialRead();
                }

                if (!completeReadSent) {
                    trackCompleteRead();
                }
            }
            TrackerHub.logGaEventWithLabel(this.getApplicationContext(),
                    TrackerHub.GaAction.KGaArticleDetailAct,
                    "Comment",
                    "Read comments (notif/widget)");

            TrackerHub.trackMoEngage(this,
                    "Comment Interaction",
                    new String[]{"Source Name", "Category Name", "Tags", "Article Title", "Action Type"},
                    new String[]{article.getNewsAttribute().getPublisher(),
                            article.getNewsAttribute().getCategoryName(),
                            article.getNewsAttribute().getTagsText(),
                            article.getNewsAttribute().getTitle(),
                            "Read All Comments"});

            Intent buttonIntent = new Intent(this, CommentListActivity.class);
            buttonIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetComment", (byte) 0);
            buttonIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentPos",
                    getIntent().getIntExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_POS", -1));
            buttonIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc", "");
            buttonIntent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR",
                    "#0075F8");
            buttonIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_ITEM", article);
            // The result of the full list returns under request code 0x0A and is checked for a
            // new-comment flag.
            startActivityForResult(buttonIntent, 0x0000000A);
        }
    }

    /**
     * A new comment refreshes the list, and the next successful refresh scrolls down to the
     * comments.
     */
    private void handleNewComment() {
        AppLogger.log("NotificationNewsDetailsActivity", "handleNewComment");
        scrollToCommentPending = true;
        retrieveArticleComments();
    }

    /**
     * Builds the dialogs by id: 0 reports a failed login with a retry that reopens login dialog 2,
     * 1 confirms deleting a comment and refreshes the list afterwards, and 2 is the login dialog.
     * Other ids return null.
     */
    @Override
    protected Dialog createDialog(int id, Bundle bundle) {
        Dialog result = null;
        if (id == 0) {
            String message = getResources().getString(R.string.babe_dialog_login_fail_message);

            result = PopupHelper.showConfirmDialog(
                    this,
                    getResources().getString(R.string.babe_dialog_login_fail),
                    message,
                    getString(R.string.action_retry), new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            ((Dialog) v.getTag()).dismiss();
                            openDialog(2);
                            Appsee.startScreen("Login");
                            AppLogger.log("appsee", "Login");
                        }
                    }, getString(R.string.action_cancel), new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            ((Dialog) v.getTag()).dismiss();
                        }
                    });
        } else if (id == 1) {
            result = PopupHelper.showDeleteCommentDialog(this,
                    (Comment) bundle.getSerializable("comment"),
                    new Comment.CommentLoadListener() {

                        @Override
                        public void onCommentLoaded(Comment comment) {
                            PopupHelper.showInfoToast(NotificationNewsDetailsActivity.this,
                            getString(R.string.txt_comment_delete_in_progress));
                            retrieveArticleComments();
                        }

                        @Override
                        public void onCommentFailed(Comment comment) {

                        }
                    });
        } else if (id == 2) {
            String title = getResources().getString(R.string.action_login);
            // Login dialog 2 stores the triggering comment and button id from its bundle for
            // applyPendingLoginAction. Without a bundle the earlier values are kept.
            if (bundle != null) {
                if (bundle.containsKey("dialog_yesno_login_trigger_comment")) {
                    pendingComment = (Comment) bundle.getSerializable("dialog_yesno_login_trigger_comment");
                } else {
                    pendingComment = null;
                }

                if (bundle.containsKey("dialog_yesno_login_trigger_button_id")) {
                    loginTriggerButtonId = bundle.getInt("dialog_yesno_login_trigger_button_id");
                } else {
                    loginTriggerButtonId = -1;
                }

                if (bundle.containsKey("dialog_yesno_login_title")) {
                    title = bundle.getString("dialog_yesno_login_title");
                }
            }

            result = PopupHelper.showLoginDialog(this, title,
                    getResources().getString(R.string.babe_dialog_login_to_save_categories),
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            ((Dialog) v.getTag()).dismiss();
                            startLogin(1, true, "Comment");
                        }
                    },
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            ((Dialog) v.getTag()).dismiss();
                            startLogin(2, true, "Comment");
                        }
                    },
                    null, "",
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            ((Dialog) v.getTag()).dismiss();
                        }
                    }, getResources().getString(R.string.action_cancel).toUpperCase());
        }

        return result;
    }

    /**
     * Starts the screen session and screen tracking each time the activity comes to the front.
     */
    @Override
    protected void onResume() {
        AppLogger.log("NotificationNewsDetailsActivity", "onResume");
        super.onResume();

        AppLogger.log("appsee", "screen: " + "Notification");
        Appsee.startScreen("Notification");
        TrackerHub.sendScreenIfValid(this, "Notification/widget");
    }

    @Override
    protected void onHomeClicked(View view) {
        AppLogger.log("NotificationNewsDetailsActivity", "onBackMenuClick");

        // Comment changes and the favorite are flushed, and the result is set before the base
        // class handles home.
        submitCommentStatus();
        submitOnBackPressed();
        setResultIntent();
        super.onHomeClicked(view);
    }

    @Override
    public void onBackPressed() {
        AppLogger.log("NotificationNewsDetailsActivity", "onBackPressed");
        boolean finish = true;
        // In publisher mode, back first steps back through the web view's own history, and only
        // leaves the activity when there is none.
        if (viewMode == 0) {
            if (webView != null) {
                if (webView.canGoBack()) {
                    finish = false;
                    webView.stopLoading();
                    webView.goBack();
                }
            }
        }
        if (finish) {
            submitCommentStatus();
            submitOnBackPressed();
            setResultIntent();
            super.onBackPressed();
        }
    }

    /**
     * Uploads stored comment statuses and flushes pending comments from the shared CommentStore.
     */
    private void submitCommentStatus() {
        AppLogger.log("NotificationNewsDetailsActivity", "submitCommentStatus");
        CommentStore.getInstance(this).uploadStatuses();
        CommentStore.getInstance(this).flushComments();
    }

    /**
     * Scrolls to the comment section, switching to in-app mode first if needed. The 500 ms delay
     * lets the layout settle, and the target adds the tops of the nested containers, because
     * getTop is relative to each parent. For example, tops of 100, 800 and 40 give 940.
     */
    private void scrollToLastComment() {
        AppLogger.log("NotificationNewsDetailsActivity", "scrollToLastComment");
        if (commentLayout != null && commentLayout.getVisibility() == View.VISIBLE) {
            if (commentsLoaded) {
                if (viewMode == 0) {
                    switchArticleMode(1);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, findViewById(R.id.bodyContainer).getTop() +
                                findViewById(R.id.llPostArticle).getTop() + commentLayout.getTop());
                    }
                }, 500);
            }
        }
    }

    /**
     * Returns the locale fields (null unless applyLocaleFromRecords found a match) together with
     * resultCode2.
     */
    private void setResultIntent() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_LOCALE_COUNTRY",
                localeCountry);
        returnIntent.putExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_LOCALE_LANGUAGE",
                localeLanguage);
        returnIntent.putExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_LOCALE_ID", localeId);
        setResult(resultCode2, returnIntent);
    }

    @SuppressLint("DefaultLocale")
    private void setCommentCount(long count) {
        AppLogger.log("NotificationNewsDetailsActivity", "setCommentCount");
        // Counts shorter than three characters get a space on each side. For example, 7 shows as "
        // 7 " and 120 shows as "120".
        if (("" + count).trim().length() < 3) {
            commentCountView.setText(String.format(" %d ", count));
        } else {
            commentCountView.setText(String.format("%d", count));
        }
    }

    private void showCommentCountLoading() {
        AppLogger.log("NotificationNewsDetailsActivity", "setCommentCountLoading");
        commentCountView.setText("...");
    }

    /**
     * Reloads the saved list and sets the article's saved flag from it. The star icon is updated,
     * and the state is captured for the exit comparison.
     */
    private void setupFavorite(JNewsContent article) {
        AppLogger.log("NotificationNewsDetailsActivity", "setupFavorite");
        Managers.getSettingsManager().reloadSaved();
        if (Managers.getSettingsManager().indexOfSaved(this.article.getNewsAttribute().getId()) == -1) {
            article.setSaved(false);
        } else {
            article.setSaved(true);
        }
        if (article.isSaved()) {
            AppLogger.log("NotificationNewsDetailsActivity", "setting as favorite");
            favoriteIcon.setImageResource(R.drawable.ic_system_favon);
        } else {
            AppLogger.log("NotificationNewsDetailsActivity", "setting as not favorite");
            favoriteIcon.setImageResource(R.drawable.ic_system_favoff);
        }

        favoriteState = article.isSaved();
    }

    /**
     * Flips the saved state and the icon, sends the favorite analytics event (value 0.0 to remove,
     * 1.0 to add) and updates the saved list.
     */
    private void toggleFavorite(ImageView imageFav) {
        AppLogger.log("NotificationNewsDetailsActivity", "doToggleFavorite");
        if (article != null) {
            Property[] item = {
                    new Property("id", String.valueOf(article.getNewsAttribute().getId())),
                    new Property("type", ""),
                    new Property("cid", String.valueOf(article.getNewsAttribute().getCategoryId())),
                    new Property("pid", String.valueOf(article.getNewsAttribute().getPublisherId())),
                    new Property("label", article.getAnalytics().getLabels()),
                    new Property("pos", getIntent().getIntExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_POS", -1)),
            };
            Map<String , String> params = new HashMap<>();
            params.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(item)}));
            params.put("type", String.valueOf(article.getContentType()));
            params.put("loc", getIntent().getStringExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION"));
            params.put("pos", "");
            params.put("data", "[]");
            if (article.isSaved()) {
                TrackerHub.logGaEventWithLabel(NotificationNewsDetailsActivity.this, TrackerHub.GaAction.KGaArticleDetailAct, "Favorite", "remove");
                TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KFavorite, 0.0, params);
                article.setSaved(false);
                imageFav.setImageResource(R.drawable.ic_system_favoff);
                Managers.getSettingsManager().removeSaved(article);
                // Category hits change only when the stored category is not 3: removing subtracts
                // 2 from the article's category, and adding adds 2 to the stored category.
                if (Managers.getPrefManager().getCategory() != 3) {
                    Managers.getSettingsManager().updateCategoryHits(
                            article.getNewsAttribute().getCategoryId(), -2);
                }
                AppLogger.log("NotificationNewsDetailsActivity", "pref index increment done as the fave is toggled");
            } else {
                TrackerHub.logGaEventWithLabel(NotificationNewsDetailsActivity.this, TrackerHub.GaAction.KGaArticleDetailAct, "Favorite", "add");
                TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KFavorite, 1.0, params);
                TrackerHub.trackMoEngage(this, "Bookmark Article", new String[]{"Source Name", "Category Name", "Tags", "Article Title"},
                        new String[] {article.getNewsAttribute().getPublisher(), article.getNewsAttribute().getCategoryName(),
                                article.getNewsAttribute().getTagsText(), article.getNewsAttribute().getTitle()});
                article.setSaved(true);
                imageFav.setImageResource(R.drawable.ic_system_favon);
                Managers.getSettingsManager().markRead(article);
                if (Managers.getPrefManager().getCategory() != 3) {
                    Managers.getSettingsManager().updateCategoryHits(
                            Managers.getPrefManager().getCategory(), 2);
                }
                AppLogger.log("NotificationNewsDetailsActivity", "pref index increment done as the fave is toggled");
            }

        }
    }

    /**
     * Logs the share with several trackers and then opens the system share sheet with the title
     * and URL. It reads the article, so callers check that it is loaded.
     */
    private void shareArticle(String title, String url) {
        AppLogger.log("NotificationNewsDetailsActivity", "share");
        TrackerHub.logAppsFlyerEvent(this, "Article Share", "");
        TrackerHub.logFlurryEvent("Article Share");
        TrackerHub.logGaEventWithLabel(
                NotificationNewsDetailsActivity.this, TrackerHub.GaAction.KGaArticleDetailAct, "Share article", "Native");
        TrackerHub.logFbEvent(this, "Article Share");

        Property[] item = {
                new Property("id", String.valueOf(article.getNewsAttribute().getId())),
                new Property("type", ""),
                new Property("cid", String.valueOf(article.getNewsAttribute().getCategoryId())),
                new Property("pid", String.valueOf(article.getNewsAttribute().getPublisherId())),
                new Property("label", article.getAnalytics().getLabels()),
                new Property("pos", getIntent().getIntExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_POS", -1)),
        };
        Map<String , String> params = new HashMap<>();
        params.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(item)}));
        params.put("type", "");
        params.put("loc", getIntent().getStringExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION"));
        params.put("pos", "");
        params.put("data", "[]");
        TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KShare, 0.0, params);
        TrackerHub.trackMoEngage(this, "Share Article", new String[]{"Source Name", "Category Name", "Tags", "Article Title"},
                new String[] {article.getNewsAttribute().getPublisher(), article.getNewsAttribute().getCategoryName(),
                        article.getNewsAttribute().getTagsText(), article.getNewsAttribute().getTitle()});
        PopupHelper.shareText(this, title, url);
    }

    /**
     * Looks for localeId in the stored manifest, ignoring case, and on a match stores the country,
     * language and canonical locale id in the preferences. A null argument matches nothing, and
     * any exception leaves the fields unchanged.
     */
    private void applyLocaleFromRecords(String localeId) {
        try {
            CountriesResponse manifest = UrlManager.getManifest(this);
            for (int i = 0; i < manifest.getCountries().length; i++) {
                Country country = manifest.getCountries()[i];
                for (int j = 0; j < country.getLanguages().length; j++) {
                    if (country.getLanguages()[j].getLocaleId().equalsIgnoreCase(localeId)) {
                        localeCountry = manifest.getCountries()[i].getCode();
                        localeLanguage = manifest.getCountries()[i].getLanguages()[j].getCode();
                        this.localeId = manifest.getCountries()[i].getLanguages()[j].getLocaleId();
                        CountryPrefs.setSelectedCountryId(this, localeCountry);
                        LocalePrefs.setLocaleId(this, this.localeId);
                        LanguagePrefs.setAppLanguage(this, localeLanguage);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.log("NotificationNewsDetailsActivity", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 is the comment input: OK with data refreshes the comments, and result 3
        // reopens login and resets the avatar to the default image.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    handleNewComment();
                }
            } else if (resultCode == 3) {
                openDialog(2);
                Appsee.startScreen("Login");
                AppLogger.log("appsee", "Login");
                updateAvatar(true);
            }
        } else if (requestCode == 0x0000000A) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getBooleanExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.onNewComment", false)) {
                    handleNewComment();
                }
            }
        } else if (requestCode == 1001) {
            if (data != null && data.getBooleanExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.onNewComment", false)) {
                handleNewComment();
            }
        } else if (requestCode == 99) {
            if (resultCode == 101) {
                openDialog(0);
            } else if (resultCode == RESULT_CANCELED) {
                openDialog(2);
                Appsee.startScreen("Login");
                AppLogger.log("appsee", "Login");
            } else if (resultCode == RESULT_OK) {
                // process the pending action after user is logged in
                applyPendingLoginAction();
            }
        }
    }

    /**
     * Repeats the action that asked for login, using the stored button id. The CommentListView is
     * taken as the first child, because updateCommentList adds it right after clearing the
     * container. Both pending values are reset at the end.
     */
    private void applyPendingLoginAction() {
        if (pendingComment != null) {
            //handle action for comment
            CommentListView commentListView = (CommentListView) commentListLayout.getChildAt(0);
            if (loginTriggerButtonId == 2) {
                commentListView.viewReplies(pendingComment);
            } else if (loginTriggerButtonId == 0) {
                commentListView.likeComment(pendingComment);
            } else if (loginTriggerButtonId == 1) {
                commentListView.dislikeComment(pendingComment);
            } else if (loginTriggerButtonId == 4) {
                commentListView.reportComment(pendingComment);
            } else if (loginTriggerButtonId == 3) {
                commentListView.deleteComment(pendingComment);
            }
        } else {
            //handle action for post article
            if (loginTriggerButtonId == 5) {
                openCommentInput();
            }
        }

        // Button 2 also opens the reply screen for the comment, and button 3 also opens the delete
        // dialog through onCommentReported.
        if (loginTriggerButtonId == 2) {
            onCommentLiked(pendingComment);
        } else if (loginTriggerButtonId == 3) {
            onCommentReported(pendingComment);
        }

        loginTriggerButtonId = 0;
        pendingComment = null;
    }

    /**
     * Starts all trackers under the "Notification/widget" screen name.
     */
    @Override
    protected void onStart() {
        AppLogger.log("NotificationNewsDetailsActivity", "onStart");
        super.onStart();
        TrackerHub.startAll(this, "Notification/widget");
    }

    @Override
    protected void onStop() {
        AppLogger.log("NotificationNewsDetailsActivity", "onStop");
        // App indexing is ended only for an article with a non-empty title, matching the start
        // call in onScrollThresholdPassed.
        if (article != null && article.getNewsAttribute() != null && article.getNewsAttribute().getTitle() != null &&
                !article.getNewsAttribute().getTitle().isEmpty()) {
            AppIndexingHelper.endAppIndexing(apiClient, article.getNewsAttribute().getTitle(), String.valueOf(article.getNewsAttribute().getId()));
        }

        TrackerHub.stopAll(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppLogger.log("NotificationNewsDetailsActivity", "onDestroy");
        super.onDestroy();

        if (article != null) {
            article = null;
        }

        // The web view is stopped, released, pointed at a blank page and emptied before the
        // reference is dropped. Any running comment or article request is then cancelled.
        if (webView != null) {
            webView.stopLoading();
            webView.release();
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView = null;
        }

        if (commentCall != null) {
            commentCall.cancel();
            commentCall = null;
        }

        if (articleCall != null) {
            articleCall.cancel();
            articleCall = null;
        }
    }

    /**
     * Runs after a load succeeds; it hides the article loader.
     */
    private void afterRetrieveContentTasks() {
        AppLogger.log("NotificationNewsDetailsActivity", "afterRetrievContentTasks");
        loadingView.hide();
    }

    /**
     * Loads the publisher page through showOriginalView, but not in pre-release builds.
     */
    private void hitPublisher(String sourceUrl) {
        if (!AppUtils.isPreReleaseBuild(this)) {
            AppLogger.log("NotificationNewsDetailsActivity", "hitPublisher: " + sourceUrl);
            showOriginalView(false);
        }
    }

    /**
     * Called by JNewsContent when the article has loaded. The pinned and hidden flags make the
     * show and click events go out at most once per article object.
     */
    @Override public void onLoaded() {
        if (!trackingPending) {
            trackingPending = true;
            if (!article.isPinned()) {
                trackShowEvent();
                article.setPinned(true);
            }

            if (!article.isHidden()) {
                trackClickEvent();
                article.setHidden(true);
            }
        }
        finishLoadingNews();
    }

    /**
     * Any load error from JNewsContent shows the retry state.
     */
    @Override
    public void onError(int id) {
        failLoadingNews(getString(R.string.txt_load_click_to_refresh));
    }

    /**
     * Sends the show event only for the "deeplink" and "widget" track locations. A missing
     * location throws inside the try, so nothing is sent.
     */
    private void trackShowEvent() {
        try {
            if (getIntent().getStringExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION").equalsIgnoreCase("deeplink")
                    || getIntent().getStringExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION").equalsIgnoreCase("widget")) {
                Property[] item = {
                        new Property("id", String.valueOf(article.getNewsAttribute().getId())),
                        new Property("type", String.valueOf(article.getContentType())),
                        new Property("cid", String.valueOf(article.getNewsAttribute().getCategoryId())),
                        new Property("pid", String.valueOf(article.getNewsAttribute().getPublisherId())),
                        new Property("label", article.getAnalytics().getLabels()),
                        new Property("pos", getIntent().getIntExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_POS", -1)),
                };
                Map<String, String> params = new HashMap<>();
                params.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(item)}));
                params.put("type", "");
                params.put("loc", getIntent().getStringExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION"));
                params.put("pos", "");
                params.put("data", "[]");
                TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KShow, 0.0, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the click event unless the track location starts with "history"; a missing location
     * also sends nothing.
     */
    private void trackClickEvent() {
        try {
            if (!getIntent().getStringExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION").startsWith("history")) {
                Property[] item = {
                        new Property("id", String.valueOf(article.getNewsAttribute().getId())),
                        new Property("type", String.valueOf(article.getContentType())),
                        new Property("cid", String.valueOf(article.getNewsAttribute().getCategoryId())),
                        new Property("pid", String.valueOf(article.getNewsAttribute().getPublisherId())),
                        new Property("label", article.getAnalytics().getLabels()),
                        new Property("pos", getIntent().getIntExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_POS", -1)),
                };
                Map<String, String> params = new HashMap<>();
                params.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(item)}));
                params.put("type", "");
                params.put("loc", getIntent().getStringExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION"));
                params.put("pos", "");
                params.put("data", "[]");
                TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KClick, 0.0, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first scroll marks the article read, adds it to history for the stored locale, counts
     * the read, may load the publisher page once, and reports action 1. Later scrolls report
     * action 5 and cancel any pending publisher load.
     */
    @Override
    public void onScrollStart() {
        if (PopupHelper.isActivityAlive(this) && article != null) {
            if (!article.isRead()) {
                article.setRead(true);
                if (localeId.equalsIgnoreCase(LocalePrefs.getLocaleId(this))) {
                    Managers.getSettingsManager().addToHistory(article);
                }
                Managers.getPrefManager().incrementArticleReadCounter();
                if (shouldHitPublisher) {
                    shouldHitPublisher = false;
                    if (!article.getNewsAttribute().getSourceUrl().trim().isEmpty()) {
                        hitPublisher(article.getNewsAttribute().getSourceUrl());
                    } else {
                        AppLogger.log("NotificationNewsDetailsActivity", "SourceUrl: empty");
                    }
                } else {
                    AppLogger.log("NotificationNewsDetailsActivity", "mDoHitPublisher: false");
                }
                submitReadCount(true);
            } else {
                submitReadCount(false);
                shouldHitPublisher = false;
            }
            preferences.advanceReviewState();
        }
    }

    /**
     * Logs the read-article events and starts app indexing once the scroll threshold is passed.
     */
    @Override
    public void onScrollThresholdPassed() {
        if (PopupHelper.isActivityAlive(this) && article != null) {
            int catId = getIntent().getIntExtra("cat", 3);
            String catName = Managers.getSettingsManager().getCategoryName(catId);
            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("id.co.quavinia.ui.receiver.JWidgetProvider.openArticleByWidget", false)) {
                TrackerHub.logGaEvent(
                        NotificationNewsDetailsActivity.this,
                        TrackerHub.GaAction.KGaWidgetAct,
                        "Read news");
            }
            TrackerHub.logGaEventWithLabel(NotificationNewsDetailsActivity.this,
                    TrackerHub.GaAction.KGaArticleDetailAct,
                    "Read News Article", catName);
            TrackerHub.logGaEventWithLabel(NotificationNewsDetailsActivity.this, TrackerHub.GaAction.KGaArticleDetailAct,
                    "Publisher Name", article.getNewsAttribute().getPublisher());
            TrackerHub.logFlurryEventPairs("Article Publisher", new Pair<String, String>("Publisher Name", article.getNewsAttribute().getPublisher()));
            TrackerHub.logFbEvent(this, "Article Publisher - " + article.getNewsAttribute().getPublisher());
            TrackerHub.logAppsFlyerEvent(this, "Article Read News - " + article.getNewsAttribute().getCategoryName(), "");
            TrackerHub.logAppsFlyerEvent(this, "Article Read News", "");
            // Notification intents (id and msgtype, no widget flag, no comment-list label) are
            // tagged with a fixed reading-source label. Category 101 uses its category name
            // instead.
            if (getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey("id")
                    && getIntent().getExtras().containsKey("msgtype")
                    && !getIntent().getExtras().containsKey("id.co.quavinia.ui.receiver.JWidgetProvider.openArticleByWidget")
                    && !getIntent().getExtras().containsKey("id.co.quavinia.ui.component.ListViewCommentArticle.EXTRA_COMMENT_LIST_ARTICLE_LABEL")) {
                TrackerHub.trackMoEngage(NotificationNewsDetailsActivity.this,
                        "Read Article", new String[]{"Source Name", "Category Name", "Article Title", "Reading Source"},
                        new String[] {article.getNewsAttribute().getPublisher(), article.getNewsAttribute().getCategoryName(),
                                article.getNewsAttribute().getTitle(), "Info BaBe"});
            } else if (catId == 101) {
                TrackerHub.trackMoEngage(NotificationNewsDetailsActivity.this,
                        "Read Article", new String[]{"Source Name", "Category Name", "Article Title", "Reading Source"},
                        new String[] {article.getNewsAttribute().getPublisher(), article.getNewsAttribute().getCategoryName(),
                                article.getNewsAttribute().getTitle(), catName});
            }
            AppIndexingHelper.startAppIndexing(apiClient, article.getNewsAttribute().getTitle(), String.valueOf(article.getNewsAttribute().getId()));
        }
    }

    /**
     * The comment-section loader is inflated from its stub on first use only, because a ViewStub
     * can be inflated just once.
     */
    private void initSummaryLoading() {
        if (summaryLoadingView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.viewStub_loading_summary);
            viewStub.setLayoutResource(R.layout.part_loading_summary);
            View viewLoadingSummary = viewStub.inflate();
            summaryLoadingView = new id.co.quavinia.ui.component.LoadingStateController(this,
                    (LinearLayout) viewLoadingSummary.findViewById(R.id.llProgressBarSummary),
                    (JTextView) viewLoadingSummary.findViewById(R.id.txtLoadSummary),
                    (ProgressBar) viewLoadingSummary.findViewById(R.id.pbLoadingSummary),
                    (FrameLayout) viewLoadingSummary.findViewById(R.id.btnLoadSummary));
        }
    }

    /**
     * Inflates the direct-share stub on first use and keeps its container for later calls.
     */
    private void initDirectShare() {
        if (directShareLayout == null) {
            ViewStub directShareStub = (ViewStub) findViewById(R.id.stubDirectShare);
            directShareStub.setLayoutResource(R.layout.stub_post_article_directshare);
            View directShareInflated = directShareStub.inflate();
            directShareLayout = (FrameLayout) directShareInflated.findViewById(R.id.flDirectShare);
        }
    }

    /**
     * With createNew true, inflates the comment stub if needed and returns true. With false it
     * never inflates and only reports whether the views already exist.
     */
    private boolean ensureCommentViews(boolean createNew) {
        boolean result = true;
        if (commentLayout == null && createNew) {
            ViewStub commentStub = (ViewStub) findViewById(R.id.stubComment);
            commentStub.setLayoutResource(R.layout.stub_post_article_comment);
            View commentInflated = commentStub.inflate();

            commentLayout = commentInflated.findViewById(R.id.layoutComment);
            commentHeaderView = commentInflated.findViewById(R.id.txtHeaderComment);
            commentListLayout = commentInflated.findViewById(R.id.layoutCommentList);
            emptyCommentView = commentInflated.findViewById(R.id.txtEmptyComment);
            loadCommentsButton = commentInflated.findViewById(R.id.btnLoadComments);
            loadCommentsButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    v.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                        @Override public void run() {
                            openCommentList();
                        }
                    }));
                }
            });
        } else {
            result = commentLayout != null;
        }

        return result;
    }

    /**
     * Opens the login dialog for a comment action, storing the button id and, if given, the
     * comment. Button 2 uses the reply title and button 5 the comment title.
     */
    @Override public void onCommentRated(Comment comment, int buttonId) {
        Bundle bundle = new Bundle();
        bundle.putInt("dialog_yesno_login_trigger_button_id", buttonId);
        if (comment != null) {
            bundle.putSerializable("dialog_yesno_login_trigger_comment", comment);
        }
        String title = getString(R.string.action_login);
        if (buttonId == 2) {
            title = getString(R.string.action_login_to_reply_comment);
        } else if (buttonId == 5) {
            title = getString(R.string.action_login_to_comment);
        }
        bundle.putString("dialog_yesno_login_title", title);
        openDialog(2, bundle);
        Appsee.startScreen("Login");
        AppLogger.log("appsee", "Login");
    }

    /**
     * Opens the reply screen for the comment; its result returns under request code 1001.
     */
    @Override public void onCommentLiked(Comment comment) {
        openReplyList(comment);
    }

    private void openReplyList(Comment comment) {
        Intent buttonIntent = new Intent(this, ReplyListActivity.class);
        buttonIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetComment", (byte) 0);
        buttonIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc",
                getIntent().getStringExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc"));
        buttonIntent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR",
                "#0075F8");
        // The reply screen receives the comment and article ids, is told to open the keyboard, and
        // gets the article itself.
        buttonIntent.putExtra("extra_comment_id", comment.getCommentId());
        buttonIntent.putExtra("extra_news_id", article.getNewsAttribute().getId());
        buttonIntent.putExtra("extra_auto_keyboard", true);
        buttonIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_ITEM", article);
        startActivityForResult(buttonIntent, 1001);
    }

    @Override
    public void onCommentDisliked(Comment comment) {

    }

    @Override public void onCommentReported(Comment comment) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("comment", comment);
        openDialog(1, bundle);
    }

    /**
     * Marks the half-read event for sending at the next pause, unless an earlier pause found the
     * article already clicked.
     */
    @Override
    public void onHalfRead() {
         if (!wasCompleted) {
             partialReadSent = true;

         }
    }

    /**
     * Marks the complete-read event for sending at the next pause, with the same wasCompleted
     * guard.
     */
    @Override
    public void onArticleEnd() {
        if (!wasCompleted) {
            completeReadSent = true;
        }

    }

    /**
     * Reports the half-read event with whole seconds since opening; for example, 95400 ms gives
     * 95. Any exception is only printed.
     */
    private void trackPartialRead() {
        int readTime = (int) ((System.currentTimeMillis() - openTime) / 1000);
        try {
            Property[] item = {
                    new Property("id", String.valueOf(article.getNewsAttribute().getId())),
                    new Property("type", String.valueOf(article.getContentType())),
                    new Property("cid", String.valueOf(article.getNewsAttribute().getCategoryId())),
                    new Property("pid", String.valueOf(article.getNewsAttribute().getPublisherId())),
                    new Property("label", article.getAnalytics().getLabels()),
                    new Property("pos", getIntent().getIntExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_POS", -1)),
            };
            Map<String, String> params = new HashMap<>();
            params.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(item)}));
            params.put("type", "");
            params.put("loc", getIntent().getStringExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION"));
            params.put("pos", "");
            params.put("data", "[]");
            TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KPartialRead, readTime, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the complete-read event with the same seconds value and parameters as the half-read
     * event.
     */
    private void trackCompleteRead() {
        int readTime = (int) ((System.currentTimeMillis() - openTime) / 1000);
        try {
            Property[] item = {
                    new Property("id", String.valueOf(article.getNewsAttribute().getId())),
                    new Property("type", String.valueOf(article.getContentType())),
                    new Property("cid", String.valueOf(article.getNewsAttribute().getCategoryId())),
                    new Property("pid", String.valueOf(article.getNewsAttribute().getPublisherId())),
                    new Property("label", article.getAnalytics().getLabels()),
                    new Property("pos", getIntent().getIntExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_POS", -1)),
            };
            Map<String, String> params = new HashMap<>();
            params.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(item)}));
            params.put("type", "");
            params.put("loc", getIntent().getStringExtra("id.co.quavinia.ui.activity.NotificationNewsDetailsActivity.INTENT_EXTRA_TRACK_LOCATION"));
            params.put("pos", "");
            params.put("data", "[]");
            TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KCompleteRead, readTime, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Read events are sent before the activity loses focus.
     */
    @Override
    protected void onPause() {
        saveReadTracking();
        super.onPause();
    }

    /**
     * Sends any flagged read events and clears the flags. wasCompleted takes the article's hidden
     * flag, which is set once a click event is sent, so later scroll callbacks stop flagging
     * reads.
     */
    private void saveReadTracking() {
        if (article != null) {
            if (partialReadSent) {
                trackPartialRead();
            }
            if (completeReadSent) {
                trackCompleteRead();
            }
            wasCompleted = article.isHidden();
            partialReadSent = false;
            completeReadSent = false;
        }
    }
}
