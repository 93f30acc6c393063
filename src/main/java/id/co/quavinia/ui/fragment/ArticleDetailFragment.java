/*
 * Shows one news article inside an ArticlePagerDetailActivity, either as an in-app reader built
 * from the fetched article body or as the publisher's own page in a web view, and switches between
 * the two with a scale animation. Each time the page becomes visible, onVisible picks the mode
 * from viewMode or the saved default viewer, and switchArticleMode starts the body request, the
 * publisher page load or the article-info request. The info response fills the comment, related,
 * tag, ad and share sections; the comment, related, tag, share and summary views come from
 * ViewStubs that are inflated on first need. The body, info and comment requests are kept in
 * fields, so a new request cancels the previous one and onDestroy cancels any still running. Read,
 * click and shown analytics rely on flags stored on the article itself (read, hidden, pinned), so
 * each event is sent once; partial and complete read events are queued by scroll callbacks and
 * flushed on pause or on a visibility change.
 */
package id.co.quavinia.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.appsee.Appsee;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.Comment;
import id.co.quavinia.core.CommentStore;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.ArticlePagerDetailActivity;
import id.co.quavinia.ui.activity.CommentInputActivity;
import id.co.quavinia.ui.activity.CommentListActivity;
import id.co.quavinia.ui.activity.ImageViewerActivity;
import id.co.quavinia.ui.activity.ReplyListActivity;
import id.co.quavinia.ui.component.ArticleItemGridView;
import id.co.quavinia.ui.component.ArticleScrollView;
import id.co.quavinia.ui.component.CommentListView;
import id.co.quavinia.ui.component.DirectShareView;
import id.co.quavinia.ui.component.JButton;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.KilatTextView;
import id.co.quavinia.ui.component.LoadingStateController;
import id.co.quavinia.ui.component.PublisherArticleGridView;
import id.co.quavinia.ui.component.PublisherWebView;
import id.co.quavinia.ui.component.RecommendedArticleGridView;
import id.co.quavinia.ui.component.RelatedTopicsView;
import id.co.quavinia.ui.component.TappableSpan;
import id.co.quavinia.util.AppIndexingHelper;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;
import id.co.quavinia.util.TrackingWebViewClient;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.talrolor.core.edition.LocaleUrls;
import id.co.talmetec.event.payload.Property;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import technology.mainspring.babenews.R;

/**
 * Plays three listener roles: comment actions from CommentListView, body load results (onLoaded
 * and onError) from the article, and scroll milestones (start, threshold, half read, end) from
 * ArticleScrollView. Instances must come from newInstance, because only that path sets the
 * article, and the host activity must be an ArticlePagerDetailActivity because onCreate casts
 * getActivity to it.
 */
public class ArticleDetailFragment extends BaseFragment implements Comment.CommentActionListener, JNewsContent.ContentCallback, ArticleScrollView.ScrollEventListener {
    /* Controls */
    private ArticlePagerDetailActivity activity;
    /**
     * Pair of mode indicators toggled by ModeButtonUpdater: mode 0 shows viewBabeButton and mode 1
     * shows viewOriginalButton, so the visible one matches the mode that a tap on viewModeLayout
     * switches to.
     */
    private JTextView viewBabeButton;
    private JTextView viewOriginalButton;
    /**
     * Taken from the comment stub; updateCommentList detaches it and adds it back after the list
     * view each time, and shows it only when the loaded page of comments is empty.
     */
    private JTextView emptyCommentView;
    /**
     * Preference manager; getDetailArticleViewer gives the default mode (0 publisher page,
     * anything else in-app reader) that is used while viewMode is still 2.
     */
    private AppSettings userSettings;
    private LinearLayout bodyContainer;
    private LinearLayout kilatLayout;
    private LinearLayout postArticleContainer;
    /**
     * Overlay inside webContainer that holds the publisher-page loading or retry view; it sits
     * above the web view and is faded out or set GONE once the page finishes.
     */
    private LinearLayout webLoadingContainer;
    /**
     * Rebuilt by loadAds on every info response; the previous holder is removed from its parent
     * before a new one is created, so ads do not pile up.
     */
    private LinearLayout adUnderBodyLayout;
    private FrameLayout webContainer;
    private FrameLayout viewModeLayout;
    private FrameLayout adAboveTitleLayout;
    private FrameLayout adUnderTitleLayout;
    private FrameLayout directShareLayout;
    private JTextView commentHeader;
    private JTextView samePublisherHeader;
    private JTextView tagHeader;
    private JButton loadCommentsButton;
    /**
     * Progress and retry state for the article body in reader mode; its isLoading check keeps
     * retrieveArticleBody from starting a second request.
     */
    private LoadingStateController contentLoader;
    /**
     * Progress and retry state for the info request; stays null until ensureSummaryLoader inflates
     * its stub.
     */
    private LoadingStateController summaryLoader;
    /**
     * Progress and retry state for the publisher page; initLoadingOriginal replaces it with a
     * fresh instance on each call, including after a rotation.
     */
    private LoadingStateController originalLoader;
    private ArticleScrollView scrollView;
    /**
     * Created once by initLoadingOriginal; it stays null when construction throws, and
     * loadPublisherPage then does nothing.
     */
    private PublisherWebView publisherWebView;
    /**
     * App-indexing client: indexing starts when the scroll threshold is passed, ends in
     * onDestroyView, and the client is disconnected in onDestroy.
     */
    private com.google.android.gms.common.api.GoogleApiClient googleClient;

    /**
     * The comment, related and tag fields below stay null until ensureCommentView,
     * ensureRelatedView or ensureTagView inflates its stub; those helpers return false while the
     * view is absent, so callers only hide sections that exist.
     */
    private LinearLayout commentLayout;
    private LinearLayout relatedLayout;
    private JTextView relatedHeader;
    private FrameLayout relatedListLayout;
    private FrameLayout samePublisherLayout;
    private FrameLayout commentListLayout;
    private LinearLayout tagLayout;
    private FrameLayout tagListLayout;
    /**
     * Its height plus the body text height gives the offset at which the post-article sections
     * start in the scroll content; scrollStopListener uses it to place the related grids.
     */
    private View preBodyContainer;

    /**
     * Copied from the newInstance arguments; onScrollThresholdPassed uses them to choose the
     * reading-source label it reports.
     */
    private boolean fromHomepage = false;
    private boolean fromCategory = false;
    private int pagerPosition;

    /* State */
    private JNewsContent newsContent;
    private List<Comment> comments;
    /**
     * True when the content type is 2; such content shows only the title text and image in the
     * body and skips the comment, related, tag, info and share sections.
     */
    private boolean isTwitterContent = false;
    /**
     * Set by loadPublisherPage and not cleared in this class, so a mode switch starts the page
     * load at most once; retries call loadPublisherPage directly instead.
     */
    private boolean webViewStarted;
    /**
     * Set when the publisher page finishes loading; retries clear it so that loadUrl runs again.
     */
    private boolean originalLoaded;
    /**
     * Set by a web load error; after that, initLoadingOriginal shows the retry prompt instead of
     * the spinner, for example after a rotation.
     */
    private boolean publisherLoadFailed;
    /**
     * Body text view, assigned once in populateNewsDetails; onLoaded fills it and its height feeds
     * the scroll tracking.
     */
    private KilatTextView kilatText = null;
    /**
     * Main-thread handler created with the fragment; the image and overlay runnables are posted
     * through it so removeCallbacks can cancel them. onDestroy sets it to null.
     */
    private Handler handler = new Handler();
    /**
     * Set by hideKilatButtons; once true, onLoadFinished no longer changes the loading overlay.
     */
    private boolean buttonsHidden;
    // 0: publisher page, 1: in-app reader, 2: not chosen yet
    private byte viewMode = 2;
    /**
     * Reset to 0 in onCreateView; handlePendingLogin retries a failed comment load while the count
     * is at most 5, so one view makes at most six attempts, 500 ms apart.
     */
    private int commentRetryCount;
    /**
     * Set each time the page becomes visible; the read events report the whole seconds elapsed
     * since then.
     */
    private long displayStartTime;
    /**
     * Total from the last comment refresh; openCommentList does nothing while it is 0.
     */
    private long commentCount;
    /**
     * True from onCreateView until the first read; while set, onScrollStart loads the publisher
     * page in the background once. onVisible clears it when the default viewer is the publisher
     * page, because that mode loads the page itself.
     */
    private boolean pendingReadTrack;
    /**
     * True until an info response is parsed; while set, mode switches fetch article info, and
     * afterwards they only refresh the comments. handleNewComment also clears it.
     */
    private boolean needsInfoRetrieval;
    /**
     * Set by the first successful comment refresh; scrollToLastComment does nothing before that.
     */
    private boolean commentsLoaded;
    /**
     * Set after the user posts a comment; the next updateCommentList consumes it and scrolls to
     * the comments.
     */
    private boolean scrollToNewComment;

    /**
     * Queued by onHalfRead and onArticleEnd and sent by flushPendingReads; alreadyRead copies the
     * article's click-sent flag at flush time and then stops further queuing.
     */
    private boolean partialReadPending = false;
    private boolean completeReadPending = false;
    private boolean alreadyRead = false;

    /**
     * Makes openCommentList send its read events at most once.
     */
    private boolean commentsTracked = false;

    /**
     * Set when building the view throws; onVisible and retrieveArticleInfo then do nothing.
     */
    private boolean loadFailed = false;

    /**
     * In-flight request of each kind: a new request cancels the old one, the comment and info
     * callbacks clear their field when they return, and onDestroy cancels any that are left.
     */
    private Call commentCall = null;
    private Call articleInfoCall = null;
    private Call bodyCall = null;

    /**
     * Pending comment action waiting for a login: 0 like, 1 dislike, 2 replies, 3 delete, 4 report
     * on loginTriggerComment, and 5 open comment input with no comment; handleLoginResult replays
     * it and then resets both to -1 and null.
     */
    private int loginTriggerButtonId;
    private Comment loginTriggerComment;

    /**
     * Returns the activity cached in onCreate and onCreateView; it is null after onDestroy.
     */
    private ArticlePagerDetailActivity getHostActivity() {
        return activity;
    }

    /**
     * The bundle carries only the two source flags and the pager position; the article is set
     * straight on the instance and is not saved, so a fragment restored from saved state has no
     * article and onCreateView finishes the host.
     */
    public static ArticleDetailFragment newInstance(JNewsContent article, boolean fromHomepage, boolean fromCategory, int position) {
        AppLogger.log("ArticleDetailFragment", "newInstance");
        ArticleDetailFragment fragment = new ArticleDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean("id.co.quavinia.ui.fragment.ArticleDetailFragment.ARG_FROM_HOMEPAGE", fromHomepage);
        args.putBoolean("id.co.quavinia.ui.fragment.ArticleDetailFragment.ARG_FROM_CATEGORY", fromCategory);
        args.putInt("id.co.quavinia.ui.fragment.ArticleDetailFragment.ARG_FROM_PAGER_POSITION", position);
        fragment.setArguments(args);
        fragment.setNewsArticle(article);
        return fragment;
    }

    /**
     * Reads the arguments, caches the host activity, creates the indexing client and loads the
     * preference manager before any view exists, because onVisible and populateNewsDetails rely on
     * userSettings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.log("ArticleDetailFragment", "onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fromHomepage = getArguments().getBoolean("id.co.quavinia.ui.fragment.ArticleDetailFragment.ARG_FROM_HOMEPAGE");
            fromCategory = getArguments().getBoolean("id.co.quavinia.ui.fragment.ArticleDetailFragment.ARG_FROM_CATEGORY");
            pagerPosition = getArguments().getInt("id.co.quavinia.ui.fragment.ArticleDetailFragment.ARG_FROM_PAGER_POSITION");
        } else {
            AppLogger.log("ArticleDetailFragment", "Arguments null");
        }

        activity = (ArticlePagerDetailActivity) getActivity();

        googleClient = AppIndexingHelper.createGoogleApiClient(activity);

        userSettings = Managers.getPrefManager();

        // Default viewer 0 means the publisher page opens first; in that case the host's
        // markSpinnerVisible is called here.
        if (userSettings.getDetailArticleViewer() == 0) {
            getHostActivity().markSpinnerVisible();
        }

        AdWordsConversionReporter.reportWithConversionId(activity.getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "0.00", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.log("ArticleDetailFragment", "onCreateView");
        View rootView;

        // Saved state without an article means the fragment was recreated without setNewsArticle;
        // the host is finished and no view is returned.
        if (savedInstanceState != null && newsContent == null) {
            activity.finish();
            rootView = null;
        } else {
            activity = (ArticlePagerDetailActivity) getActivity();

            // Reset for each view: the first visible pass fetches article info, a pending
            // background publisher hit is armed, and comment retries start from zero.
            needsInfoRetrieval = true;
            pendingReadTrack = true;
            commentRetryCount = 0;

            try {
                final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rootView = layoutInflater.inflate(R.layout.activity_article_details, container, false);

                // The shared article layout includes a toolbar that this fragment hides.
                View toolbar = rootView.findViewById(R.id.toolbar);
                toolbar.setVisibility(View.GONE);

                // populateNewsDetails must run first, because initLoadingOriginal adds the web
                // view into the webContainer that it binds.
                populateNewsDetails(rootView);

                initLoadingOriginal();
            } catch (Exception e) {
                e.printStackTrace();
                loadFailed = true;
                activity.finish();
                rootView = null;
            }
        }

        return rootView;
    }

    /**
     * Ends the indexing that onScrollThresholdPassed started; it is skipped when the article is
     * gone or its title is empty.
     */
    @Override
    public void onDestroyView() {
        if (newsContent != null && !newsContent.getNewsAttribute().getTitle().isEmpty()) {
            AppIndexingHelper.endAppIndexing(googleClient, newsContent.getNewsAttribute().getTitle(), String.valueOf(newsContent.getNewsAttribute().getId()));
        }

        super.onDestroyView();
    }

    /**
     * Builds the dialog for showDialog by id: 1 a failed-login notice whose retry reopens the
     * login dialog, 2 a delete confirmation for the comment in args, 0 the login choice. Other ids
     * return null.
     */
    @Override
    protected Dialog createDialog(int id, Bundle args) {
        Dialog dialog = null;
        if (id == 1) {
            dialog = PopupHelper.showConfirmDialog(
                    getHostActivity(),
                    getResources().getString(R.string.babe_dialog_login_fail),
                    getResources().getString(R.string.babe_dialog_login_fail_message),
                    getString(R.string.action_retry),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The popup helper stores each dialog in its button's tag, so the
                            // listener reads it from the view to dismiss it.
                            Dialog dialog = (Dialog) v.getTag();
                            dialog.dismiss();

                            showDialog((byte) 0);

                            Appsee.startScreen("Login");
                            AppLogger.log("appsee", "Login");
                        }
                    },
                    getString(R.string.action_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Dialog dialog = (Dialog) v.getTag();
                            dialog.dismiss();
                        }
                    }
            );
        } else if (id == 2) {
            Comment comment = (Comment) args.getSerializable("comment");

            dialog = PopupHelper.showDeleteCommentDialog(getHostActivity(), comment, new Comment.CommentLoadListener() {
                @Override
                public void onCommentFailed(Comment comment) {
                }

                @Override
                public void onCommentLoaded(Comment comment) {
                    // After the delete request the first comment page is reloaded so the list
                    // reflects the change.
                    PopupHelper.showInfoToast(getHostActivity(), getString(R.string.txt_comment_delete_in_progress));

                    handlePendingLogin();
                }
            });
        } else if (id == 0) {
            String title = getResources().getString(R.string.action_login);

            // Args from onCommentRated carry the pending action and a title; showDialog without
            // args, as from onActivityResult, keeps the trigger already stored.
            if (args != null) {
                if (args.containsKey("dialog_yesno_login_trigger_comment"))
                    loginTriggerComment = (Comment) args.getSerializable("dialog_yesno_login_trigger_comment");
                else
                    loginTriggerComment = null;

                if (args.containsKey("dialog_yesno_login_trigger_button_id"))
                    loginTriggerButtonId = args.getInt("dialog_yesno_login_trigger_button_id");
                else
                    loginTriggerButtonId = -1;

                if (args.containsKey("dialog_yesno_login_title"))
                    title = args.getString("dialog_yesno_login_title");
            }

            // The two login options call startLogin with 1 or 2; the last button only dismisses
            // the dialog.
            dialog = PopupHelper.showLoginDialog(
                    getHostActivity(),
                    title,
                    getResources().getString(R.string.babe_dialog_login_to_save_categories),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Dialog dialog = (Dialog) v.getTag();
                            dialog.dismiss();

                            startLogin(1, true, "Comment");
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Dialog dialog = (Dialog) v.getTag();
                            dialog.dismiss();

                            startLogin(2, true, "Comment");
                        }
                    },
                    null,
                    "",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Dialog dialog = (Dialog) v.getTag();
                            dialog.dismiss();
                        }
                    },
                    getResources().getString(R.string.action_cancel).toUpperCase()
            );
        }
        return dialog;
    }

    /**
     * Rebuilds the pieces whose layout depends on orientation: the publisher loading overlay, the
     * comment columns and the related grid columns. Exceptions are only printed, and the
     * superclass runs afterwards in every case.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppLogger.log("ArticleDetailFragment", "onConfigurationChanged");
        try {
            initLoadingOriginal();
            updateCommentList(newsContent);
            populateRelatedArticles();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onConfigurationChanged(newConfig);
    }


    /**
     * Registers this fragment as the article's callback, so loadDetail results arrive in onLoaded
     * and onError, and creates the comment list that later refreshes refill in place.
     */
    private void setNewsArticle(JNewsContent content) {
        AppLogger.log("ArticleDetailFragment", "setNewsArticle");
        newsContent = content;
        newsContent.setListener(this);
        comments = new ArrayList<>();
        isTwitterContent = newsContent.getContentType() == 2;
    }

    /**
     * Runs on each display unless building the view failed: it starts the read timer, counts a
     * category hit and applies the view mode.
     */
    @Override
    public void onVisible() {
        AppLogger.log("ArticleDetailFragment", "onDisplay");
        super.onVisible();

        if (!loadFailed) {
            displayStartTime = System.currentTimeMillis();

            AppLogger.log("appsee", "screen: Article Detail");
            Appsee.startScreen("Article Detail");

            TrackerHub.sendScreenIfValid(getHostActivity(), "Article Detail");

            Bundle params = new Bundle();

            params.putString("fb_content_type", getHostActivity().getLastActionIndex());

            // Category 3 is left out of hit counting; every other category gets one hit per
            // visible pass.
            if (newsContent.getNewsAttribute().getCategoryId() != 3) {
                Managers.getSettingsManager().updateCategoryHits(newsContent.getNewsAttribute().getCategoryId(), 1);

                AppLogger.log("ArticleDetailFragment", "pref index increment done as the news is read, cat id: " + newsContent.getNewsAttribute().getCategoryId());
            }

            // With info already loaded, the summary loader is hidden in case it is still showing
            // from an earlier pass.
            if (!needsInfoRetrieval) {
                ensureSummaryLoader();
                summaryLoader.hide();
            }

            // The first display uses the saved default viewer; later displays pass the current
            // mode, whose same-mode branch in switchArticleMode refreshes the info or the comments
            // and reports read action 4.
            if (getViewMode() == 2) {
                if (userSettings.getDetailArticleViewer() == 0) {
                    // The publisher-page default loads the page itself, so the background hit from
                    // onScrollStart is not needed.
                    pendingReadTrack = false;
                }
                switchArticleMode(userSettings.getDetailArticleViewer());
            } else {
                switchArticleMode(getViewMode());
            }
        }
    }


    /**
     * On every visibility change the shared CommentStore runs uploadStatuses and flushComments,
     * and queued read events are sent; userSettings is reloaded first if it is missing.
     */
    @Override
    protected void onVisibilityChanged(boolean newVisibility) {
        AppLogger.log("ArticleDetailFragment", "onHide");
        super.onVisibilityChanged(newVisibility);

        if (userSettings == null) {
            userSettings = Managers.getPrefManager();
        }

        CommentStore.getInstance(getHostActivity()).uploadStatuses();
        CommentStore.getInstance(getHostActivity()).flushComments();

        flushPendingReads();
    }

    /**
     * Rebuilds the comment section from the article's loaded comments; Twitter content and an
     * article without comments only touch the host's count.
     */
    @SuppressLint("SetTextI18n")
    private void updateCommentList(JNewsContent aNewArticle) {
        AppLogger.log("ArticleDetailFragment", "updateCommentList");

        if (!isTwitterContent) {
            if (aNewArticle != null && aNewArticle.getComments() != null) {
                // The 500 ms timer thread cannot touch views, so it moves to the UI thread and
                // checks the activity is alive before showing the section again.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (getHostActivity() != null) {
                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (PopupHelper.isActivityAlive(getActivity())) {
                                        ensureCommentView(true);
                                        commentLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }, 500);

                // Inflates the comment stub at once as well, so commentListLayout and the header
                // exist for the rest of this method.
                ensureCommentView(true);

                commentCount = aNewArticle.getTotalCount();

                commentsLoaded = true;

                // Refilled on every refresh. Later refreshes reuse the same list object that was
                // handed to CommentListView.
                comments.clear();
                comments.addAll(aNewArticle.getComments());

                // emptyCommentView must be detached before it is added again, because adding a
                // view that already has a parent throws.
                commentListLayout.removeAllViews();

                // Phones get 1 column. Tablets in landscape get 3, or 2 when the density bucket is
                // at most 3; in portrait they get 2 when the bucket is above 3, else 1. A bucket-4
                // tablet shows 3 in landscape and 2 in portrait.
                int columns = 3;

                if (AppUtils.isTablet()) {
                    if (AppUtils.isLandscape(activity)) {
                        if (AppUtils.getDensityBucket(activity) <= 3) {
                            columns = 2;
                        }
                    } else {
                        columns = AppUtils.getDensityBucket(activity) > 3 ? 2 : 1;
                    }
                } else {
                    columns = 1;
                }

                // The list view receives the shared comments list, so later refreshes reuse the
                // same list object while a new view is built around it.
                CommentListView commentListView = new CommentListView(getHostActivity(), comments, this, aNewArticle, columns, getHostActivity().getTrackLocation());

                commentListLayout.addView(commentListView);
                commentListLayout.addView(emptyCommentView);

                // The header shows the server total, which can exceed the number of comments on
                // the loaded page.
                commentHeader.setText(getString(R.string.txt_comment) + " (" + aNewArticle.getTotalCount() + ")");

                // An empty page hides the read-all button and shows the empty note instead.
                if (aNewArticle.getComments().size() <= 0) {
                    loadCommentsButton.setVisibility(View.GONE);
                    emptyCommentView.setVisibility(View.VISIBLE);
                } else {
                    loadCommentsButton.setVisibility(View.VISIBLE);
                    emptyCommentView.setVisibility(View.GONE);
                }

                // A just-posted comment scrolls into view once, then the flag is cleared.
                if (scrollToNewComment) {
                    scrollToLastComment();
                    scrollToNewComment = false;
                }
            } else {
                AppLogger.log("ArticleDetailFragment", "updateCommentList - aNewArticle: " + (aNewArticle != null));

                if (aNewArticle != null) {
                    AppLogger.log("ArticleDetailFragment", "updateCommentList - getComments(): " + (aNewArticle.getComments() != null));
                }
            }

            // Updates the host's comment count even when no comments are loaded; the try keeps a
            // null article from escaping as an exception.
            try {
                getHostActivity().setCommentCount(aNewArticle.getTotalCount());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called after the user posts a comment: info counts as loaded, so mode switches only refresh
     * comments, and the next refresh scrolls to the comment section.
     */
    private void handleNewComment() {
        AppLogger.log("ArticleDetailFragment", "handleNewComment");
        needsInfoRetrieval = false;
        scrollToNewComment = true;
        handlePendingLogin();
    }

    /**
     * Runs only after a first comment load. The comments live in the reader's scroll view, so
     * publisher mode is switched to reader first.
     */
    private void scrollToLastComment() {
        AppLogger.log("ArticleDetailFragment", "scrollToLastComment");
        if (commentsLoaded) {
            if (getViewMode() == 0) {
                switchArticleMode(1);
            }

            if (PopupHelper.isActivityAlive(getActivity())) {
                ensureCommentView(true);
                commentLayout.setVisibility(View.VISIBLE);
            }

            // Scrolls 500 ms later so the newly shown sections have been laid out; each getTop is
            // relative to its parent, so the target sums the comment section, llPostArticle and
            // body container offsets.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PopupHelper.isActivityAlive(getActivity())) {
                        View layoutComments = bodyContainer.findViewById(R.id.llPostArticle);

                        int scrollTo = 0;

                        if (ensureCommentView(false))
                            scrollTo += commentLayout.getTop();

                        scrollView.smoothScrollTo(0, scrollTo + bodyContainer.getTop() + layoutComments.getTop());
                    }
                }
            }, 500);
        }
    }

    /**
     * Binds the fixed views of the layout and fills the header text, date, source link and mode
     * toggle.
     */
    @SuppressLint("SimpleDateFormat")
    private void populateNewsDetails(View rootView) {
        AppLogger.log("ArticleDetailFragment", "populateNewsDetails");

        viewModeLayout = (FrameLayout) rootView.findViewById(R.id.flViewMode);
        viewBabeButton = (JTextView) rootView.findViewById(R.id.btnViewBabe);
        viewOriginalButton = (JTextView) rootView.findViewById(R.id.btnViewOriginal);

        webContainer = (FrameLayout) rootView.findViewById(R.id.flWebContent);
        bodyContainer = (LinearLayout) rootView.findViewById(R.id.bodyContainer);
        postArticleContainer = (LinearLayout) rootView.findViewById(R.id.llPostArticle);

        contentLoader = new LoadingStateController(
                activity,
                (LinearLayout) rootView.findViewById(R.id.llProgressBar),
                (JTextView) rootView.findViewById(R.id.txtLoad),
                (ProgressBar) rootView.findViewById(R.id.pbLoading),
                (FrameLayout) rootView.findViewById(R.id.btnLoad));
        // Hidden at first; retrieveArticleBody shows it when the body request starts.
        contentLoader.hide();

        // Only Twitter content shows the body at once; articles keep it hidden until
        // displayContent runs.
        bodyContainer.setVisibility(isTwitterContent ? View.VISIBLE : View.GONE);

        JTextView srcUrl = (JTextView) rootView.findViewById(R.id.txtSourceUrl);

        srcUrl.setText(newsContent.getNewsAttribute().getSourceUrl());
        srcUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View src) {
                // The copy runs when the bounce animation ends, and the activity may be gone by
                // then, so it is checked first.
                src.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                    @Override
                    public void run() {
                        if (PopupHelper.isActivityAlive(getActivity())) {
                            JTextView link = (JTextView) src;
                            String textToClipboard = link.getText().toString();

                            ClipboardManager clipboard = (ClipboardManager) getHostActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Copied Text", textToClipboard);
                            clipboard.setPrimaryClip(clip);

                            PopupHelper.showInfoToast(getHostActivity(), getResources().getString(R.string.txt_label_copied_url));

                            TrackerHub.logGaEvent(getHostActivity(), TrackerHub.GaAction.KGaArticleDetailAct, "Copy Link");
                        }
                    }
                }));
            }
        });

        // Before any mode is chosen the buttons follow the saved default viewer, treating every
        // non-zero value as reader mode.
        if (getViewMode() == 2) {
            int viewMode = userSettings.getDetailArticleViewer();

            if (viewMode == 0) {
                updateModeButtons(0);
            } else {
                updateModeButtons(1);
            }
        } else if (getViewMode() == 0) {
            updateModeButtons(0);
        } else {
            updateModeButtons(1);
        }

        viewModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackerHub.logGaEvent(getActivity(), TrackerHub.GaAction.KGaArticleDetailAct, "Switch View");

                view.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                    @Override
                    public void run() {
                        if (PopupHelper.isActivityAlive(getActivity())) {
                            // Reader mode (1) goes to the publisher page and logs the publisher;
                            // modes 0 and 2 both go to the reader.
                            switch (getViewMode()) {
                                case 1:
                                    TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaArticleDetailAct, "Open Source", newsContent.getNewsAttribute().getPublisher());
                                    switchArticleMode(0);
                                    break;
                                default:
                                    switchArticleMode(1);
                                    break;
                            }
                        }
                    }
                }));
            }
        });

        JTextView title = (JTextView) rootView.findViewById(R.id.txtTitleArticle);
        // Twitter content shows the publisher name as its title and a fixed label in place of the
        // publisher.
        title.setText(isTwitterContent ? newsContent.getNewsAttribute().getPublisher() : newsContent.getNewsAttribute().getTitle());

        JTextView txtPublisher = (JTextView) rootView.findViewById(R.id.txtPublisher);
        JTextView txtPubDate = (JTextView) rootView.findViewById(R.id.txtPubDate);

        txtPublisher.setText(isTwitterContent ? getActivity().getResources().getString(R.string.txt_label_twitter) : newsContent.getNewsAttribute().getPublisher());
        // The published value is in seconds; multiplying by 1000L widens to long first, so
        // 1500000000 seconds becomes 1500000000000 ms without int overflow.
        txtPubDate.setText(AppUtils.getTimeAgo(getHostActivity(), newsContent.getNewsAttribute().getPublished() * 1000L));

        // Twitter content with an image puts it at the top of the body, at full width and with the
        // height kept in ratio.
        if (isTwitterContent && newsContent.getNewsAttribute().getImage() != null && !newsContent.getNewsAttribute().getImage().equals("")) {
            ImageView imageArticle = new ImageView(activity);
            LinearLayout.LayoutParams imageArticleLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            imageArticleLP.topMargin = (int) getResources().getDimension(R.dimen.size10);
            imageArticle.setLayoutParams(imageArticleLP);
            imageArticle.setAdjustViewBounds(true);
            imageArticle.setScaleType(ImageView.ScaleType.FIT_CENTER);

            bodyContainer.addView(imageArticle, 0);

            ImageLoader.loadImage(getContext(), newsContent.getNewsAttribute().getImage(), imageArticle, ImageLoader.ImageType.KWideImage);
        }

        // The scroll view reports both milestones, to this fragment, and stop positions, to
        // scrollStopListener.
        scrollView = (ArticleScrollView) rootView.findViewById(R.id.svLayout);
        scrollView.setOnScrollEventListener(this);
        scrollView.setOnScrollStopListener(scrollStopListener);

        PopupHelper.setOverscrollGlowColor(getHostActivity(), scrollView);

        preBodyContainer = rootView.findViewById(R.id.preBodyContainer);

        kilatLayout = (LinearLayout) rootView.findViewById(R.id.llKilatLayout);

        if (kilatText == null)
            kilatText = (KilatTextView) rootView.findViewById(R.id.txtKilat);

        postArticleContainer.setVisibility(isTwitterContent ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds a fresh publisher-page overlay on each call, including rotations; the web view and
     * the overlay container are created only on the first call, and only the overlay content is
     * replaced.
     */
    @SuppressLint("SetTextI18n")
    private void initLoadingOriginal() {
        AppLogger.log("ArticleDetailFragment", "initLoadingOriginal");
        final LayoutInflater li = (LayoutInflater) getHostActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout rootLoadingOri = (FrameLayout) li.inflate(R.layout.part_loading_detail, null);

        originalLoader = new LoadingStateController(
                activity,
                (LinearLayout) rootLoadingOri.findViewById(R.id.llOriProgressBar),
                (JTextView) rootLoadingOri.findViewById(R.id.txtOriLoad),
                (ProgressBar) rootLoadingOri.findViewById(R.id.pbOriLoading),
                (FrameLayout) rootLoadingOri.findViewById(R.id.btnOriLoad));
        originalLoader.hide();

        // If constructing the web view throws, the field stays null and later page loads are
        // skipped.
        if (publisherWebView == null) {
            try {
                publisherWebView = new PublisherWebView(activity);
                LinearLayout.LayoutParams wmp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                publisherWebView.setLayoutParams(wmp);
                webContainer.addView(publisherWebView, 0);
            } catch (Exception e) {
                publisherWebView = null;
                e.printStackTrace();
            }
        }

        if (webLoadingContainer == null) {
            webLoadingContainer = new LinearLayout(activity);
            webLoadingContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webLoadingContainer.setOrientation(LinearLayout.VERTICAL);
            // Keeps the overlay above the web view: index 1 when the web view is child 0, and
            // index 0 when the web view failed and the container is empty.
            if (webContainer.getChildCount() == 0)
                webContainer.addView(webLoadingContainer, 0);
            else
                webContainer.addView(webLoadingContainer, 1);
        }

        webLoadingContainer.removeAllViews();
        webLoadingContainer.addView(rootLoadingOri);

        // Background alpha is 0.8 for view type 2, else 0.6; a zero-length AlphaAnimation with
        // fillAfter keeps that alpha on screen.
        float color = (Managers.getPrefManager().getViewType() == 2) ? 0.8f : 0.6f;

        Animation alpha = new AlphaAnimation(color, color);
        alpha.setDuration(0);
        alpha.setFillAfter(true);
        rootLoadingOri.findViewById(R.id.vBackground).startAnimation(alpha);

        // After a failed load the rebuilt overlay offers a retry, and the retry clears
        // originalLoaded so loadUrl runs again.
        if (publisherLoadFailed) {
            Runnable retry = new Runnable() {
                @Override
                public void run() {
                    originalLoaded = false;
                    loadPublisherPage(newsContent.getNewsAttribute().getSourceUrl(), false);
                }
            };

            originalLoader.showRetry(retry,
                    getString(R.string.txt_load_click_to_refresh),
                    getString(R.string.txt_load_data) + "...");
        } else {
            originalLoader.showLoading(getString(R.string.txt_load_data) + "...");
        }
    }


    /**
     * For each target mode there are three cases: a first choice from 2, made without animation; a
     * real switch between 0 and 1, animated from webContainer's top-right corner; and the same
     * mode, which refreshes the info or comments and reports a read.
     */
    private void switchArticleMode(final int newMode) {
        AppLogger.log("ArticleDetailFragment", "switchArticleMode");
        int currentMode = getViewMode();

        switch (newMode) {
            case 0: {
                if (currentMode != newMode) {
                    if (currentMode == 2) {
                        // viewMode is set before the load starts, so callbacks such as
                        // onLoadFinished already see mode 0.
                        viewMode = 0;

                        // The page is requested only once; if it has already finished, only image
                        // loading is enabled.
                        if (!originalLoaded && !webViewStarted && newsContent != null) {
                            loadPublisherPage(newsContent.getNewsAttribute().getSourceUrl(), false);
                        } else if (originalLoaded) {
                            AppLogger.log("ArticleDetailFragment", "mPublisherViewLoadImage from switchArticleMode");

                            handler.post(enableImagesRunnable);
                        }

                        if (needsInfoRetrieval) {
                            retrieveArticleInfo();
                        } else if (newsContent != null) {
                            updateCommentList(newsContent);
                        }

                        // In publisher mode webContainer is shown and the reader scroll view is
                        // made invisible.
                        scrollView.setVisibility(View.INVISIBLE);
                        webContainer.setVisibility(View.VISIBLE);

                        updateModeButtons(0);
                    } else {
                        viewMode = 0;

                        // From the reader: displayContent shows the body, then webContainer grows
                        // from nothing to full size, and the page load and visibility swap wait
                        // for onAnimationEnd.
                        displayContent();

                        Animation scaleAnim = new ScaleAnimation(0f, 1f, 0f, 1f, webContainer.getWidth(), 0f);

                        scaleAnim.setDuration(250);
                        scaleAnim.setInterpolator(new AccelerateDecelerateInterpolator());

                        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (!originalLoaded && !webViewStarted && newsContent != null) {
                                    loadPublisherPage(newsContent.getNewsAttribute().getSourceUrl(), false);
                                } else if (originalLoaded) {
                                    AppLogger.log("ArticleDetailFragment", "mPublisherViewLoadImage from switchArticleMode");

                                    handler.post(enableImagesRunnable);
                                }

                                if (needsInfoRetrieval) {
                                    retrieveArticleInfo();
                                } else if (newsContent != null) {
                                    updateCommentList(newsContent);
                                }

                                scrollView.setVisibility(View.INVISIBLE);
                                webContainer.setVisibility(View.VISIBLE);

                                updateModeButtons(0);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        // Drops any switch animation still on webContainer before the new one
                        // starts.
                        webContainer.clearAnimation();
                        webContainer.startAnimation(scaleAnim);
                    }
                } else {
                    // Same mode again: fetch the info if it is still missing, otherwise reload
                    // comments and report read action 4.
                    if (needsInfoRetrieval) {
                        retrieveArticleInfo();
                    } else {
                        handlePendingLogin();

                        submitReadCount(false);
                    }
                }
                break;
            }
            case 1: {
                if (currentMode != newMode) {
                    if (currentMode == 2) {
                        // First choice of reader mode: show the scroll view and request the body
                        // right away.
                        viewMode = 1;

                        scrollView.setVisibility(View.VISIBLE);
                        webContainer.setVisibility(View.INVISIBLE);

                        retrieveArticleBody();

                        updateModeButtons(1);
                    } else {
                        viewMode = 1;

                        // From the publisher page: webContainer shrinks into its top-right corner;
                        // the scroll view appears and the body request starts when the animation
                        // starts, and webContainer is hidden when it ends.
                        Animation scaleAnim = new ScaleAnimation(1f, 0f, 1f, 0f, webContainer.getWidth(), 0f);

                        scaleAnim.setDuration(250);
                        scaleAnim.setInterpolator(new AccelerateDecelerateInterpolator());

                        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                scrollView.setVisibility(View.VISIBLE);
                                retrieveArticleBody();
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                webContainer.setVisibility(View.INVISIBLE);
                                updateModeButtons(1);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        webContainer.clearAnimation();
                        webContainer.startAnimation(scaleAnim);
                    }
                } else {
                    if (needsInfoRetrieval) {
                        retrieveArticleInfo();
                    } else {
                        handlePendingLogin();

                        submitReadCount(false);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onScrollStart() {
        AppLogger.log("ArticleDetailFragment", "onArticleRead");
        // Reads newsContent before the null check that follows, so a null article would throw
        // here. The hidden flag (click sent, as the lists use it) makes sure the click is reported
        // only once per article.
        if (newsContent.isHidden() == false) {
            getHostActivity().trackClick();

            newsContent.setHidden(true);
        }
        if ((newsContent != null)) {
            // The read flag means the article has already been counted as read. The publisher page
            // and the finish callback set the same flag, so the read is counted only once.
            if (newsContent.isRead() == false) {
                newsContent.setRead(true);

                Managers.getSettingsManager().addToHistory(newsContent);
                Managers.getPrefManager().incrementArticleReadCounter();

                // In reader mode the publisher page is hit once in the background, unless the
                // source URL is blank.
                if (pendingReadTrack) {
                    pendingReadTrack = false;
                    if (!newsContent.getNewsAttribute().getSourceUrl().trim().isEmpty()) {
                        trackPublisherPage(newsContent.getNewsAttribute().getSourceUrl());
                    }
                }
            } else {
                // Already counted as read, for example by the publisher page finishing, so no
                // background hit is needed.
                pendingReadTrack = false;
            }
            userSettings.resetReview();
        }
    }


    /**
     * Sends the read-article analytics each time the scroll view reports the threshold, starts app
     * indexing and reports read action 0.
     */
    @Override
    public void onScrollThresholdPassed() {
        AppLogger.log("ArticleDetailFragment", "onArticleTrack");
        TrackerHub.logAppsFlyerEvent(getHostActivity(), "Article Read News - " + newsContent.getNewsAttribute().getCategoryName(), "");
        TrackerHub.logAppsFlyerEvent(getHostActivity(), "Article Read News", "");


        TrackerHub.logGaEventWithLabel(getHostActivity(), TrackerHub.GaAction.KGaArticleDetailAct, "Read News Article", newsContent.getNewsAttribute().getCategoryName());
        TrackerHub.logGaEventWithLabel(getHostActivity(), TrackerHub.GaAction.KGaArticleDetailAct, "Publisher Name", newsContent.getNewsAttribute().getPublisher());
        TrackerHub.logFlurryEventPairs("Article Publisher", new Pair<String, String>("Publisher Name", newsContent.getNewsAttribute().getPublisher()));


        TrackerHub.logFbEvent(getHostActivity(), "Article Publisher - " + newsContent.getNewsAttribute().getPublisher());

        // The reading-source event is sent only for articles opened from the homepage or a
        // category.
        if (fromHomepage || fromCategory) {

            String sourceAnalytics = getHostActivity().getLastActionIndex();

            // From a category, the pager tab decides the source: position 0 gives "Kategori -
            // Terbaru" and 1 gives "Kategori - Populer"; other positions keep the host's last
            // action index.
            if (fromCategory) {
                if (pagerPosition == 0)
                    sourceAnalytics = "Kategori - Terbaru";
                else if (pagerPosition == 1)
                    sourceAnalytics = "Kategori - Populer";
            }

            // log the news info into analytics when a user reads through an article

            TrackerHub.trackMoEngage(getHostActivity(), "Read Article",
                    new String[]{"Source Name", "Category Name", "Article Title", "Reading Source"},
                    new String[]{newsContent.getNewsAttribute().getPublisher(), newsContent.getNewsAttribute().getCategoryName(), newsContent.getNewsAttribute().getTitle(), sourceAnalytics});
        }

        AppIndexingHelper.startAppIndexing(googleClient, newsContent.getNewsAttribute().getTitle(), String.valueOf(newsContent.getNewsAttribute().getId()));

        // Action 0 marks a read triggered by scrolling; submitReadCount sends 4 otherwise.
        submitReadCount(true);
    }

    /**
     * Opens the login dialog for a comment action that needs a login; position is the action code
     * stored for replay after login, and codes 2 and 5 get their own titles.
     */
    @Override
    public void onCommentRated(Comment commentData, int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("dialog_yesno_login_trigger_button_id", position);

        if (commentData != null) {
            bundle.putSerializable("dialog_yesno_login_trigger_comment", commentData);
        }

        String title = getString(R.string.action_login);

        if (position == 2)
            title = getString(R.string.action_login_to_reply_comment);
        else if (position == 5)
            title = getString(R.string.action_login_to_comment);

        bundle.putString("dialog_yesno_login_title", title);

        showDialog((byte) 0, bundle);

        Appsee.startScreen("Login");

        AppLogger.log("appsee", "Login");
    }


    @Override
    public void onCommentLiked(Comment comment) {
        // A like callback opens the reply list for that comment.
        openReplyList(comment);
    }

    @Override
    public void onCommentDisliked(Comment comment) {

    }

    /**
     * A report callback shows dialog 2, the delete confirmation, for that comment.
     */
    @Override
    public void onCommentReported(Comment comment) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("comment", comment);

        showDialog((byte) 2, bundle);
    }

    /**
     * Posts a ModeButtonUpdater through a new handler on the calling thread; the updater holds the
     * activity only weakly and skips the change once it has been collected.
     */
    private void updateModeButtons(int mode) {
        Handler handler = new Handler();
        handler.post(new ModeButtonUpdater(getHostActivity(), viewBabeButton, viewOriginalButton, mode));
    }

    /**
     * Gives the web view a listener and loads url unless the page has already finished; isRetry is
     * passed to setup and only adds log lines here.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadPublisherPage(final String url, final boolean isRetry) {
        AppLogger.log("ArticleDetailFragment", "initWebView");

        final float period = 1500f;

        webViewStarted = true;

        if (publisherWebView != null) {
            publisherWebView.setup(isRetry, new TrackingWebViewClient.Listener() {
                // After an error the finish callback neither hides the overlay nor counts a read;
                // a retry clears the flag before loading again.
                private boolean errorShown = false;

                @Override
                public void onLoadStarted(String startedUrl) {
                    AppLogger.log("PublisherWeb", "onPageStarted: " + startedUrl);

                    if (isRetry)
                        AppLogger.log("ArticleDetailFragment", "hit start: " + newsContent.getNewsAttribute().getId());
                }

                @Override
                public void onError(int errorCode, String error, String failingUrl) {
                    AppLogger.log("PublisherWeb", "onError: " + failingUrl);
                    AppLogger.log("PublisherWeb", "err code: " + errorCode);
                    AppLogger.log("PublisherWeb", "err msg: " + error);

                    ArticleDetailFragment.this.publisherLoadFailed = true;
                    this.errorShown = true;

                    // The retry overlay appears 1500 ms after the error and cancels any pending
                    // hide, so the overlay stays over the failed page.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        @SuppressLint("SetTextI18n")
                        public void run() {
                            if (PopupHelper.isActivityAlive(getActivity())) {
                                Runnable retry = new Runnable() {
                                    @Override
                                    public void run() {
                                        originalLoaded = false;

                                        errorShown = false;
                                        loadPublisherPage(url, isRetry);
                                    }
                                };

                                originalLoader.showRetry(retry,
                                        getString(R.string.txt_load_click_to_refresh),
                                        getResources().getString(R.string.txt_load_data) + "...");

                                handler.removeCallbacks(hideKilatRunnable);

                                webLoadingContainer.setVisibility(View.VISIBLE);
                                publisherWebView.setVisibility(View.GONE);
                            }
                        }
                    }, (long) period);
                }

                @Override
                public void onResourceLoaded(String resourceUrl) {
                }

                @Override
                public void onLoadFinished(String finishedUrl) {
                    AppLogger.log("PublisherWeb", "onAllCompleted: " + finishedUrl);

                    publisherWebView.getSettings().setLoadsImagesAutomatically(true);

                    if (isRetry)
                        AppLogger.log("ArticleDetailFragment", "hit end: " + newsContent.getNewsAttribute().getId());

                    // With no error and the overlay still up: publisher mode fades it out 100 ms
                    // later through hideKilatRunnable, and reader mode (a background hit) just
                    // hides it.
                    if (!buttonsHidden && !errorShown) {
                        handler.removeCallbacks(hideKilatRunnable);

                        if (getViewMode() == 0)
                            handler.postDelayed(hideKilatRunnable, 100);
                        else
                            webLoadingContainer.setVisibility(View.GONE);
                    }

                    originalLoaded = true;

                    if (!errorShown) {
                        if (getViewMode() == 0) {
                            AppLogger.log("ArticleDetailFragment", "mPublisherViewLoadImage from onAllCompleted");

                            handler.post(enableImagesRunnable);
                        }

                        // A finished page load counts as reading the article, guarded by the same
                        // read flag as onScrollStart.
                        if (newsContent.isRead() == false) {
                            newsContent.setRead(true);
                            Managers.getSettingsManager().addToHistory(newsContent);
                            Managers.getPrefManager().incrementArticleReadCounter();
                        }
                    }
                }
            });


            // loadUrl runs only while the page is not marked as loaded.
            if (!originalLoaded) {
                AppLogger.log("PublisherWeb", "loadUrl: " + url);
                publisherWebView.loadUrl(url);
            } else {
                AppLogger.log("PublisherWeb", "mOriginalLoaded!!");
            }
        }
    }

    /**
     * Called from onError; the retry UI is posted with runOnUiThread and still refreshes comments
     * so they stay under the failed body. Twitter content gets no retry.
     */
    private void showArticleRetry(final String text) {
        AppLogger.log("ArticleDetailFragment", "prepareRetryMethod");

        if (!isTwitterContent) {
            final Runnable retry = new Runnable() {
                @Override
                public void run() {
                    retrieveArticleBody();
                }
            };

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contentLoader.showRetry(retry, text, getResources().getString(R.string.txt_load_news));
                    getHostActivity().fadeOut();

                    updateCommentList(newsContent);
                }
            });
        }
    }

    /**
     * Shows the summary retry, whose action repeats the whole info request, and hides every
     * post-article section that currently exists.
     */
    private void showInfoRetry() {
        AppLogger.log("ArticleDetailFragment", "prepareRetryLoadInfo");
        if (!isTwitterContent) {
            final Runnable retry = new Runnable() {
                @Override
                public void run() {
                    retrieveArticleInfo();
                }
            };

            ensureSummaryLoader();
            summaryLoader.showRetry(retry,
                    activity.getString(R.string.txt_load_err_summary),
                    activity.getString(R.string.txt_load_news));

            postArticleContainer.setVisibility(View.GONE);
            if (ensureCommentView(false))
                commentLayout.setVisibility(View.GONE);

            if (ensureRelatedView(false))
                relatedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while the body loader is already loading, so repeated switches do not stack
     * requests; the result arrives in onLoaded or onError.
     */
    private void retrieveArticleBody() {
        AppLogger.log("ArticleDetailFragment", "retrieveArticleBody");

        if (!contentLoader.isLoading()) {
            contentLoader.showLoading(activity.getString(R.string.txt_load_news));
            bodyContainer.setVisibility(View.GONE);
            // The request runs in a later main-thread message; any earlier body call is cancelled
            // first so only one is in flight.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (PopupHelper.isActivityAlive(activity)) {

                        if (bodyCall != null) {
                            bodyCall.cancel();
                            bodyCall = null;
                        }

                        bodyCall = newsContent.loadDetail(
                                getHostActivity(),
                                LocalePrefs.getLocaleId(activity)
                        );
                    }
                }
            });

        }
    }

    /**
     * Reloads the first comment page: paging is reset to page 1, any comment request in flight is
     * cancelled, and requestPage is called with 5 and 12. Twitter content and a dead activity skip
     * it.
     */
    public void handlePendingLogin() {
        if (!isTwitterContent && PopupHelper.isActivityAlive(activity)) {
            AppLogger.log("ArticleDetailFragment", "retrieveArticleComments");

            newsContent.setNextPage(1);

            if (commentCall != null) {
                commentCall.cancel();
                commentCall = null;
            }

            commentCall = newsContent.requestPage(getHostActivity(), 5,
                    (byte) 12, new BabeApiClient.ResultCallback() {
                        @Override
                        public void onResult(int statusCode, final String content) {
                            AppLogger.log("ArticleDetailFragment", "OnCommentRetrieved");

                            ArticleDetailFragment.this.commentCall = null;

                            if (PopupHelper.isActivityAlive(getActivity())) {
                                if (handleCommentsResponse(content) == ErrorCode.EErrNone) {
                                    updateCommentList(newsContent);
                                } else {
                                    // Each failure raises the count; the 1st through 5th failures
                                    // schedule another attempt 500 ms later, and the 6th stops.
                                    commentRetryCount++;

                                    if (commentRetryCount <= 5) {
                                        new Timer().schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                if (PopupHelper.isActivityAlive(getActivity()))
                                                    handlePendingLogin();
                                            }
                                        }, 500);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Shows the summary loader and hides the post-article sections at once, then starts the
     * request 500 ms later on a timer thread, checking there that the activity and article still
     * exist.
     */
    private void retrieveArticleInfo() {
        AppLogger.log("ArticleDetailFragment", "retrieveArticleInfo");
        if (!loadFailed && !isTwitterContent) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (PopupHelper.isActivityAlive(getHostActivity())
                            && newsContent != null) {

                        if (articleInfoCall != null) {
                            articleInfoCall.cancel();
                            articleInfoCall = null;
                        }

                        articleInfoCall = newsContent.requestByCategories(getHostActivity(), new BabeApiClient.ResultCallback() {
                            @Override
                            public void onResult(int statusCode, String aInfoContent) {
                                AppLogger.log("ArticleDetailFragment", "OnArticleInfoRetrieved");

                                // Cleared before handling, so a later call does not cancel a
                                // request that has already returned.
                                articleInfoCall = null;

                                if (PopupHelper.isActivityAlive(getActivity())) {
                                    // A null or empty response shows the retry instead of parsing.
                                    if (aInfoContent == null || aInfoContent.isEmpty())
                                        showInfoRetry();
                                    else
                                        applyArticleInfo(aInfoContent);
                                }
                            }

                            // Expects results holding dataArticle.tags, comments, related and
                            // publisher objects; any missing key throws JSONException and shows
                            // the retry. A null postArticleContainer, as after onDestroy, skips
                            // everything.
                            private void applyArticleInfo(String aInfoContent) {
                                ensureSummaryLoader();
                                summaryLoader.hide();

                                if (AppUtils.isPreReleaseBuild(getHostActivity()))
                                    AppLogger.log("ArticleDetailFragment", "Article info - content: " + aInfoContent);

                                try {
                                    if (postArticleContainer != null) {
                                        postArticleContainer.setVisibility(View.VISIBLE);

                                        JSONObject rootObj = new JSONObject(aInfoContent);
                                        JSONObject results = rootObj.getJSONObject("results");

                                        final JSONArray tags = results.getJSONObject("dataArticle").getJSONArray("tags");

                                        List<String> tagList = new ArrayList<>();

                                        // Blank tags are dropped: ["a", " ", "b"] keeps two
                                        // entries.
                                        for (int i = 0; i < tags.length(); i++) {
                                            if (!tags.getString(i).trim().equals("")) {
                                                tagList.add(tags.getString(i));
                                            }

                                        }

                                        String[] tagsArray = new String[tagList.size()];
                                        tagsArray = tagList.toArray(tagsArray);
                                        newsContent.getNewsAttribute().setTags(tagsArray);

                                        newsContent.parseDetailAds(results.getJSONObject("dataArticle"));
                                        newsContent.parseComments(getHostActivity(), results.getJSONObject("comments").toString());
                                        // related feeds the recommended grid (content items), and
                                        // publisher feeds the same-publisher grid (related items).
                                        newsContent.loadContentItems(results.getJSONObject("related").toString());
                                        newsContent.loadRelatedItems(results.getJSONObject("publisher").toString());

                                        // An error value of 2 in the results makes the host call
                                        // logoutFacebook with 2.
                                        if (results.has("error") && results.getInt("error") == 2) {
                                            getHostActivity().logoutFacebook((byte) 2);
                                        }

                                        // Sections are built only after parsing, so each reads the
                                        // fresh lists; needsInfoRetrieval is cleared last, so a
                                        // parse failure leaves it set and the next switch asks
                                        // again.
                                        loadAds();
                                        updateCommentList(newsContent);
                                        populateRelatedArticles();
                                        updateTagList();
                                        loadDirectShare();

                                        needsInfoRetrieval = false;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showInfoRetry();
                                }
                            }
                        });
                    }
                }
            }, 500);

            ensureSummaryLoader();
            summaryLoader.showLoading(activity.getString(R.string.txt_load_data));
            postArticleContainer.setVisibility(View.GONE);
            if (ensureCommentView(false))
                commentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reports action 0 for a read triggered by scrolling and 4 otherwise, with -1 as the third
     * argument.
     */
    private void submitReadCount(boolean isTriggeredFromScroll) {
        AppLogger.log("ArticleDetailFragment", "submitReadCount");
        newsContent.reportAction(getHostActivity(), isTriggeredFromScroll ? (byte) 0 : (byte) 4, -1);
    }

    /**
     * Reads publisherWebView when it runs, since initLoadingOriginal creates the web view after the
     * fragment is constructed.
     */
    private final Runnable enableImagesRunnable = new Runnable() {
        @Override
        public void run() {
            if (PopupHelper.isActivityAlive(getActivity())) {
                if (publisherWebView != null) {
                    publisherWebView.getSettings().setLoadsImagesAutomatically(true);
                }
            }
        }
    };

    /**
     * Kept in a field so removeCallbacks can cancel a pending fade; it hides the overlay only
     * while the activity is alive.
     */
    private final Runnable hideKilatRunnable = new Runnable() {
        private final ArticleDetailFragment fragment = ArticleDetailFragment.this;

        @Override
        public void run() {
            if (PopupHelper.isActivityAlive(getActivity())) {
                if (fragment != null) {
                    fragment.hideKilatButtons();
                }
            }
        }
    };

    /**
     * Reads the ads setting from a new AppSettings and returns before any layout change when ads
     * are off; each ad holder is detached and replaced, so repeated info loads do not stack ads.
     */
    private void loadAds() {
        AppLogger.log("ArticleDetailFragment", "loadAds");
        AppSettings localPrefs = new AppSettings(getActivity());
        if (!localPrefs.isAdsEnabled()) {
            AppLogger.log("ArticleDetailFragment", "ads disabled");
            return;
        }

        if (adUnderBodyLayout != null) {
            bodyContainer.removeView(adUnderBodyLayout);
            adUnderBodyLayout.removeAllViews();
            adUnderBodyLayout = null;
        }
        adUnderBodyLayout = new LinearLayout(getHostActivity());
        adUnderBodyLayout.setOrientation(LinearLayout.VERTICAL);
        // The under-body holder stays GONE until its ad reports onLoaded; a failed ad leaves it
        // hidden.
        adUnderBodyLayout.setVisibility(View.GONE);

        int dimen = (int) getActivity().getResources().getDimension(R.dimen.size10);
        View details = AdViewFactory.buildArticleAdView(
                getHostActivity(),
                newsContent,
                AdViewFactory.ArticleAdPosition.KArticleDetailUnderBody,
                null,
                new AdViewFactory.AdViewListener() {
                    @Override
                    public void onLoaded(View aAdView) {
                        if (PopupHelper.isActivityAlive(getActivity()))
                            adUnderBodyLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailed() {
                    }
                }
        );

        details.setPadding(0, dimen, 0, dimen);

        View vStartLine = new View(getHostActivity());
        // A one-pixel grey divider sits above the under-body ad.
        ViewGroup.LayoutParams vStartLineLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        vStartLine.setLayoutParams(vStartLineLP);
        vStartLine.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.JTSoftGrey));
        adUnderBodyLayout.addView(vStartLine);

        adUnderBodyLayout.addView(details);

        postArticleContainer.addView(adUnderBodyLayout, 1);

        // The title ads go to indexes 0 and 2 of kilatLayout: once the first is inserted at 0, the
        // former first child moves to 1, so the two ads surround it.
        if (kilatLayout != null) {
            if (adAboveTitleLayout != null) {
                kilatLayout.removeView(adAboveTitleLayout);
                adAboveTitleLayout.removeAllViews();
                adAboveTitleLayout = null;
            }
            adAboveTitleLayout = new FrameLayout(getHostActivity());
            kilatLayout.addView(adAboveTitleLayout, 0);
            AdViewFactory.buildArticleAdView(
                    getHostActivity(),
                    newsContent,
                    AdViewFactory.ArticleAdPosition.KArticleDetailAboveTitle,
                    adAboveTitleLayout,
                    null);

            if (adUnderTitleLayout != null) {
                kilatLayout.removeView(adUnderTitleLayout);
                adUnderTitleLayout.removeAllViews();
                adUnderTitleLayout = null;
            }
            adUnderTitleLayout = new FrameLayout(getHostActivity());
            kilatLayout.addView(adUnderTitleLayout, 2);
            AdViewFactory.buildArticleAdView(
                    getHostActivity(),
                    newsContent,
                    AdViewFactory.ArticleAdPosition.KArticleDetailUnderTitle,
                    adUnderTitleLayout,
                    null);
        }
    }

    /**
     * Hides the related section when both lists are null or both are empty; otherwise shows a grid
     * for each non-empty list, with 3 columns in landscape and 2 in portrait, and hides the header
     * of an empty one.
     */
    private void populateRelatedArticles() {
        if (!isTwitterContent) {

            if (newsContent.getContentItems() == null && newsContent.getRelatedItems() == null) {

                if (ensureRelatedView(false)) {
                    relatedLayout.setVisibility(View.GONE);
                }
            } else if (newsContent.getContentItems().size() <= 0 && newsContent.getRelatedItems().size() <= 0) {
                // if no recommended and no publisher articles then
                if (ensureRelatedView(false)) {
                    relatedLayout.setVisibility(View.GONE);
                }
            } else {

                ensureRelatedView(true);
                relatedLayout.setVisibility(View.VISIBLE);

                int columns = AppUtils.isLandscape(activity) ? 3 : 2;

                if (newsContent.getContentItems().size() > 0) {
                    ArticleItemGridView gridRecommended = new RecommendedArticleGridView(activity);

                    gridRecommended.setOrientation(LinearLayout.VERTICAL);
                    gridRecommended.addContentItems(newsContent.getContentItems(), userSettings.isAdsEnabled());
                    gridRecommended.setColumnCount(columns);

                    LinearLayout holder = new LinearLayout(getHostActivity());
                    holder.setOrientation(LinearLayout.VERTICAL);
                    holder.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                    holder.addView(gridRecommended);

                    // The old grid is removed first, so a call after a rotation replaces it
                    // instead of adding a second one.
                    relatedListLayout.removeAllViews();
                    relatedListLayout.addView(holder);

                    gridRecommended.buildGrid();
                } else {
                    relatedHeader.setVisibility(View.GONE);
                }

                if (newsContent.getRelatedItems().size() > 0) {
                    ArticleItemGridView gridPublisher = new PublisherArticleGridView(activity);

                    gridPublisher.setOrientation(LinearLayout.VERTICAL);
                    gridPublisher.addContentItems(newsContent.getRelatedItems(), userSettings.isAdsEnabled());
                    gridPublisher.setColumnCount(columns);

                    LinearLayout holder = new LinearLayout(getHostActivity());
                    holder.setOrientation(LinearLayout.VERTICAL);
                    holder.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    holder.addView(gridPublisher);

                    samePublisherLayout.removeAllViews();
                    samePublisherLayout.addView(holder);

                    gridPublisher.buildGrid();

                    // The same-publisher header is the formatted string with the publisher name
                    // filled in.
                    samePublisherHeader.setText(String.format(activity.getResources().getString(R.string.txt_tag_more_article), newsContent.getNewsAttribute().getPublisher()));
                    samePublisherHeader.applyHeaderStyle();
                } else {
                    samePublisherHeader.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Maps a comment response to an error code: a dead activity or missing article gives
     * EErrGeneral, a null or empty body gives EErrBadResponse, and anything else returns what
     * parseComments returns.
     */
    private ErrorCode handleCommentsResponse(String aContent) {
        AppLogger.log("ArticleDetailFragment", "HandleCompleteCommentsResponse");
        ErrorCode errCode = ErrorCode.EErrNone;

        if (!PopupHelper.isActivityAlive(activity) || newsContent == null) {
            errCode = ErrorCode.EErrGeneral;
        } else if (aContent == null || aContent.isEmpty()) {
            errCode = ErrorCode.EErrBadResponse;
        } else {
            AppLogger.log("ArticleDetailFragment", "Comment response: " + aContent);

            errCode = newsContent.parseComments(getHostActivity(), aContent);
            if (errCode == ErrorCode.EErrNone) {
                errCode = ErrorCode.EErrNone;
            }
        }

        return errCode;
    }

    /**
     * With a token: counts the article as started and opens comment input with request 0, whose
     * RESULT_OK with data calls handleNewComment. Without one: the login prompt with action 5,
     * which handleLoginResult turns back into this call.
     */
    public void openCommentInput() {
        if (PopupHelper.isActivityAlive(activity)) {
            if (userSettings.hasToken()) {
                onScrollStart();

                TrackerHub.logGaEventWithLabel(getHostActivity(), TrackerHub.GaAction.KGaArticleDetailAct, "Comment", "Quick Comment");

                Intent commentIntent = new Intent(getHostActivity(), CommentInputActivity.class);
                commentIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.articleId", newsContent.getNewsAttribute().getId());
                commentIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.articlePosition", getHostActivity().getContentPosition());
                commentIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.articleLocation", getHostActivity().getTrackLocation());
                commentIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.fromClassName", ArticleDetailFragment.class.getName());
                commentIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(commentIntent, 0);
            } else {
                onCommentRated(null, 5);
            }
        }
    }

    /**
     * Runs only when there is at least one comment; opening the full list counts as a click and a
     * read, and the list activity returns through request 0x0a.
     */
    public void openCommentList() {
        if (PopupHelper.isActivityAlive(activity) && commentCount > 0L) {

            if (newsContent.isHidden() == false) {
                getHostActivity().trackClick();

                newsContent.setHidden(true);
            }
            // The first time only: partial and complete read events are sent now unless they are
            // already queued, in which case flushPendingReads will send them.
            if (!commentsTracked) {
                commentsTracked = true;
                if (!partialReadPending)
                    trackPartialRead();

                if (!completeReadPending)
                    trackCompleteRead();
            }

            onScrollStart();

            TrackerHub.logAppsFlyerEvent(getActivity(), "Comment Interaction", "Baca Selengkapnya");

            TrackerHub.logGaEventWithLabel(getHostActivity(), TrackerHub.GaAction.KGaArticleDetailAct, "Comment", "Read Comments");

            TrackerHub.trackMoEngage(getHostActivity(), "Comment Interaction",
                    new String[]{"Source Name", "Category Name", "Tags", "Article Title", "Action Type"},
                    new String[]{newsContent.getNewsAttribute().getPublisher(), newsContent.getNewsAttribute().getCategoryName(), newsContent.getNewsAttribute().getTagsText(), newsContent.getNewsAttribute().getTitle(), "Read All Comments"});

            Intent intent = new Intent(getHostActivity(), CommentListActivity.class);

            intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetComment", (byte) 0);
            intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentPos", getHostActivity().getContentPosition());
            intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc", getHostActivity().getTrackLocation());

            intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", "#0075F8");
            intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_ITEM", newsContent);
            startActivityForResult(intent, 0x0a);
        }
    }

    /**
     * Category 122 in the preferences hides the tag section; otherwise tags show when the article
     * has at least one.
     */
    private void updateTagList() {
        AppLogger.log("ArticleDetailFragment", "updateTagList");
        if (!isTwitterContent) {
            if (Managers.getPrefManager().getCategory() == 122) {
                if (ensureTagView(false)) {
                    tagLayout.setVisibility(View.GONE);
                }
            } else if (newsContent.getNewsAttribute().getTags() != null) {
                if (newsContent.getNewsAttribute().getTags().length > 0) {
                    ensureTagView(true);

                    // Only the first tag is checked: a blank first tag hides the header while the
                    // tag view still shows.
                    String labelTag = newsContent.getNewsAttribute().getTags()[0];

                    if (labelTag.trim().equals(""))
                        tagHeader.setVisibility(View.GONE);

                    tagLayout.setVisibility(View.VISIBLE);
                    tagListLayout.removeAllViews();
                    RelatedTopicsView tagView = new RelatedTopicsView(getHostActivity(), newsContent.getNewsAttribute().getTags());
                    tagListLayout.addView(tagView);

                } else {
                    if (ensureTagView(false)) {
                        tagLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                if (ensureTagView(false)) {
                    tagLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Request 0 is comment input, 0x0a the comment list, 1001 the reply list (any result) and 99
     * login; a new comment from any of them calls handleNewComment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.log("ArticleDetailFragment", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0x00) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    this.handleNewComment();
                }
            } else if (resultCode == 3) {
                showDialog((byte) 0);
                getHostActivity().updateAvatar(true);

                Appsee.startScreen("Login");

                AppLogger.log("appsee", "Login");
            }
        } else if (requestCode == 0x0a) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getBooleanExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.onNewComment", false)) {
                    this.handleNewComment();
                }
            }
        } else if (requestCode == 1001) {
            if (data != null && data.getBooleanExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.onNewComment", false)) {
                this.handleNewComment();
            }
        } else if (requestCode == 99) {
            // For login, 101 shows the failure dialog, a cancel shows the login choice again, and
            // RESULT_OK replays the stored action.
            if (resultCode == 101) {
                showDialog((byte) 1);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                showDialog((byte) 0);

                Appsee.startScreen("Login");
                AppLogger.log("appsee", "Login");
            } else if (resultCode == Activity.RESULT_OK) {
                handleLoginResult();
            }
        }

    }

    /**
     * Relies on the CommentListView being child 0 of commentListLayout, which updateCommentList
     * ensures by adding it before emptyCommentView.
     */
    private void handleLoginResult() {
        if (loginTriggerComment != null) {
            CommentListView commentListView = (CommentListView) commentListLayout.getChildAt(0);

            if (loginTriggerButtonId == 2) {
                commentListView.viewReplies(loginTriggerComment);
            } else if (loginTriggerButtonId == 0) {
                commentListView.likeComment(loginTriggerComment);
            } else if (loginTriggerButtonId == 1) {
                commentListView.dislikeComment(loginTriggerComment);
            } else if (loginTriggerButtonId == 4) {
                commentListView.reportComment(loginTriggerComment);
            } else if (loginTriggerButtonId == 3) {
                commentListView.deleteComment(loginTriggerComment);
            }
        } else {
            if (loginTriggerButtonId == 5) {
                openCommentInput();
            }
        }

        loginTriggerButtonId = -1;
        loginTriggerComment = null;
    }

    /**
     * The location extra is copied from the host activity's own intent; the result comes back as
     * request 1001.
     */
    private void openReplyList(Comment aComment) {
        Intent replyListIntent = new Intent(getActivity(), ReplyListActivity.class);

        replyListIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetComment", (byte) 0);
        replyListIntent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc", getActivity().getIntent().getStringExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc"));
        replyListIntent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", "#0075F8");
        replyListIntent.putExtra("extra_comment_id", aComment.getCommentId());
        replyListIntent.putExtra("extra_news_id", newsContent.getNewsAttribute().getId());
        replyListIntent.putExtra("extra_auto_keyboard", true);
        replyListIntent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_ITEM", newsContent);

        startActivityForResult(replyListIntent, 1001);
    }

    /**
     * Hides the body progress, shows the body and calls fadeOut on the host.
     */
    private void displayContent() {
        AppLogger.log("ArticleDetailFragment", "displayContent");
        contentLoader.hide();
        bodyContainer.setVisibility(View.VISIBLE);

        getHostActivity().fadeOut();

        // The pinned flag (shown event sent) makes sure the article-shown event is reported only
        // once.
        if (!newsContent.isPinned()) {
            getHostActivity().trackShow();

            newsContent.setPinned(true);
        }
    }


    /**
     * The share stub is inflated only when the new DirectShareView is not empty; its link is the
     * locale's assets CDN base followed by the article id.
     */
    private void loadDirectShare() {
        if (!isTwitterContent) {
            DirectShareView _directShareView = new DirectShareView(getActivity());
            if (!_directShareView.isEmpty()) {
                ensureDirectShareView();
                _directShareView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                _directShareView.setNewsTitle(newsContent.getNewsAttribute().getTitle());
                _directShareView.setNewsLink(LocaleUrls.getAssetsCdnUrl(getActivity(), LocalePrefs.getLocaleId(getActivity())) + newsContent.getNewsAttribute().getId());

                directShareLayout.removeAllViews();
                directShareLayout.addView(_directShareView);
            }
        }
    }

    /**
     * Cancels the three requests, releases the article and the web view, then drops view
     * references; the scroll listeners are cleared so the scroll view no longer calls into this
     * fragment.
     */
    @Override
    public void onDestroy() {
        AppLogger.log("ArticleDetailFragment", "onDestroy");
        super.onDestroy();

        if (googleClient != null) {
            googleClient.disconnect();
            googleClient = null;
        }

        if (commentCall != null) {
            commentCall.cancel();
            commentCall = null;
        }

        if (articleInfoCall != null) {
            articleInfoCall.cancel();
            articleInfoCall = null;
        }

        if (bodyCall != null) {
            bodyCall.cancel();
            bodyCall = null;
        }

        if (newsContent != null) {
            newsContent.releaseResources();
            newsContent = null;
        }

        if (publisherWebView != null) {
            // The web view is stopped, released and pointed at about:blank before the reference is
            // dropped.
            publisherWebView.stopLoading();
            publisherWebView.release();
            publisherWebView.loadUrl("about:blank");
            publisherWebView.removeAllViews();
            publisherWebView = null;
        }

        if (commentListLayout != null) {
            commentListLayout.removeAllViews();
            commentListLayout = null;
        }

        if (tagListLayout != null) {
            tagListLayout.removeAllViews();
            tagListLayout = null;
        }

        if (relatedListLayout != null) {
            relatedListLayout.removeAllViews();
            relatedListLayout = null;
        }

        if (samePublisherLayout != null) {
            samePublisherLayout.removeAllViews();
            samePublisherLayout = null;
        }

        activity = null;
        kilatText = null;

        loadCommentsButton = null;
        commentHeader = null;
        emptyCommentView = null;
        viewBabeButton = null;
        viewOriginalButton = null;
        commentLayout = null;
        bodyContainer = null;
        relatedLayout = null;
        tagLayout = null;
        relatedHeader = null;
        tagHeader = null;
        webContainer = null;
        publisherWebView = null;
        webLoadingContainer = null;
        handler = null;
        viewModeLayout = null;
        kilatLayout = null;

        postArticleContainer = null;
        contentLoader = null;
        originalLoader = null;

        if (scrollView != null) {
            scrollView.setOnScrollEventListener(null);
            scrollView.setOnScrollStopListener(null);
            scrollView = null;
        }

        if (adAboveTitleLayout != null) {
            adAboveTitleLayout.removeAllViews();
            adAboveTitleLayout = null;
        }

        if (adUnderTitleLayout != null) {
            adUnderTitleLayout.removeAllViews();
            adUnderTitleLayout = null;
        }

        if (comments != null) {
            comments.clear();
            comments = null;
        }
    }

    /**
     * Shows the web view and fades the overlay from 0.6 to 0 alpha over one second; fillAfter is
     * false, so the overlay would reappear, and onAnimationEnd sets it GONE.
     */
    private void hideKilatButtons() {
        AppLogger.log("ArticleDetailFragment", "hidingKilatButtons");

        buttonsHidden = true;

        originalLoader.hide();
        webLoadingContainer.setVisibility(View.GONE);

        publisherWebView.setVisibility(View.VISIBLE);

        Animation kilatAnimation = new AlphaAnimation(0.6f, 0f);
        kilatAnimation.setDuration(1000);
        kilatAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        kilatAnimation.setFillAfter(false);
        kilatAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    AppLogger.log("ArticleDetailFragment", "onAnimationEnd setLoadsImagesAutomatically: " + userSettings.shouldShowPic());
                    publisherWebView.getSettings().setLoadsImagesAutomatically(true);
                    webLoadingContainer.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webLoadingContainer.startAnimation(kilatAnimation);
    }

    /**
     * Pre-release builds skip the background hit; otherwise the publisher page is loaded through
     * loadPublisherPage.
     */
    private void trackPublisherPage(String url) {
        if (!AppUtils.isPreReleaseBuild(getHostActivity())) {
            AppLogger.log("ArticleDetailFragment", "hitPublisher: " + url);
            loadPublisherPage(url, false);
        }

    }

    /**
     * Walks start to end inclusive; only JNewsContent items not yet pinned are sent, and each sent
     * item is pinned so later scroll stops skip it. With items 0 to 3 and item 1 already pinned,
     * three entries go in one show event with loc "recommended".
     */
    private void trackRecommendedImpressions(int start, int end) {
        Property[] properties;
        List<String> track = new ArrayList<>();
        Map<String, String> maptracks = null;
        for (int a = start; a <= end; a++) {
            AppLogger.log("mstracker", "tracking impression of item: " + String.valueOf(newsContent.getContentItems().get(a)));
            if (newsContent.getContentItems().get(a) instanceof JNewsContent) {
                properties = new Property[]{
                        new Property("id", String.valueOf(((JNewsContent) newsContent.getContentItems().get(a)).getNewsAttribute().getId())),
                        new Property("type", String.valueOf(((JContentItem) newsContent.getContentItems().get(a)).getContentType())),
                        new Property("cid", String.valueOf(((JNewsContent) newsContent.getContentItems().get(a)).getNewsAttribute().getCategoryId())),
                        new Property("pid", String.valueOf(((JNewsContent) newsContent.getContentItems().get(a)).getNewsAttribute().getPublisherId())),
                        new Property("label", ((JContentItem) newsContent.getContentItems().get(a)).getAnalytics().getLabels()),
                        new Property("pos", String.valueOf(a))
                };
                if (((JContentItem) newsContent.getContentItems().get(a)).isPinned() == false) {
                    track.add(Property.toObjectJson(properties));
                    ((JContentItem) newsContent.getContentItems().get(a)).setPinned(true);
                }
            }
        }
        if (track.size() != 0) {
            String[] items = new String[track.size()];
            maptracks = new HashMap<>();
            maptracks.put("item", Property.toArrayJson(track.toArray(items)));
            maptracks.put("type", "");
            maptracks.put("loc", "recommended");
            maptracks.put("pos", "");
            maptracks.put("data", "[]");
            TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KShow, 0.0, maptracks);
            track.clear();
        }
    }

    /**
     * Same as trackRecommendedImpressions but over the same-publisher items, with loc
     * "frompublisher".
     */
    private void trackPublisherImpressions(int start, int end) {
        Property[] properties;
        List<String> track = new ArrayList<>();
        Map<String, String> maptracks = null;
        for (int a = start; a <= end; a++) {
            if (newsContent.getRelatedItems().get(a) instanceof JNewsContent) {
                properties = new Property[]{
                        new Property("id", String.valueOf(((JNewsContent) newsContent.getRelatedItems().get(a)).getNewsAttribute().getId())),
                        new Property("type", String.valueOf(((JContentItem) newsContent.getRelatedItems().get(a)).getContentType())),
                        new Property("cid", String.valueOf(((JNewsContent) newsContent.getRelatedItems().get(a)).getNewsAttribute().getCategoryId())),
                        new Property("pid", String.valueOf(((JNewsContent) newsContent.getRelatedItems().get(a)).getNewsAttribute().getPublisherId())),
                        new Property("label", ((JContentItem) newsContent.getRelatedItems().get(a)).getAnalytics().getLabels()),
                        new Property("pos", String.valueOf(a))
                };
                if (((JContentItem) newsContent.getRelatedItems().get(a)).isPinned() == false) {
                    track.add(Property.toObjectJson(properties));
                    ((JContentItem) newsContent.getRelatedItems().get(a)).setPinned(true);
                }
            }
        }
        if (track.size() != 0) {
            String[] items = new String[track.size()];
            maptracks = new HashMap<>();
            maptracks.put("item", Property.toArrayJson(track.toArray(items)));
            maptracks.put("type", "");
            maptracks.put("loc", "frompublisher");
            maptracks.put("pos", "");
            maptracks.put("data", "[]");
            TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KShow, 0.0, maptracks);
            track.clear();
        }
    }


    /**
     * The body is ready: Twitter content shows its title as tweet text, and other articles render
     * their content, with images as shouldShowPic says. A single tap on the span switches to the
     * publisher page; long press is not handled.
     */
    @Override
    public void onLoaded() {
        AppLogger.log("ArticleDetailFragment", "OnNewsDetailReady");

        if (PopupHelper.isActivityAlive(activity)) {
            if (isTwitterContent) {
                kilatText.setTwitterText(newsContent.getNewsAttribute().getTitle());
            } else {
                kilatText.setContent(
                        newsContent.getNewsAttribute().getContent(),
                        userSettings.shouldShowPic(),
                        getHostActivity(),
                        newsContent.getNewsAttribute().getSourceUrl(),
                        new TappableSpan() {
                            @Override
                            public boolean onSingleTap() {
                                switchArticleMode(0);
                                return true;
                            }

                            @Override
                            public boolean onLongPress() {
                                return false;
                            }
                        },
                        new KilatTextView.ClickListener() {
                            @Override
                            public void onImageClick(String aOrigUrl) {
                                Intent intent = new Intent(getHostActivity(), ImageViewerActivity.class);
                                intent.putExtra("extra_image_source", aOrigUrl);
                                startActivity(intent);
                            }

                            @Override
                            public void onVideoClick(String aOrigUrl) {

                                Calendar calendar = Calendar.getInstance();
                                // Calendar.MONTH is zero-based, so one is added: January is 1.
                                String dateString = calendar.get(Calendar.DATE)
                                        + "-" + (calendar.get(Calendar.MONTH) + 1)
                                        + "-" + calendar.get(Calendar.YEAR);

                                TrackerHub.trackMoEngage(activity, "Play Video",
                                        new String[]{"Source Name", "Category Name", "Tags", "Article Title", "Date"},
                                        new String[]{newsContent.getNewsAttribute().getPublisher(),
                                                newsContent.getNewsAttribute().getCategoryName(),
                                                newsContent.getNewsAttribute().getTagsText(),
                                                newsContent.getNewsAttribute().getTitle(), dateString});
                            }
                        }
                );
            }

            displayContent();

            // The body height reaches the scroll view 200 ms later, once the text view has laid
            // out; the check guards against a destroyed fragment.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PopupHelper.isActivityAlive(getHostActivity())
                            && scrollView != null && kilatText != null) {
                        scrollView.setArticleBodyViewHeight(kilatText.getHeight());
                    }
                }
            }, 200);

            // The info request starts only after the body is shown; with info already loaded, only
            // the comments are refreshed.
            if (needsInfoRetrieval)
                retrieveArticleInfo();
            else
                updateCommentList(newsContent);
        }
    }

    /**
     * A body load failure shows the retry prompt through showArticleRetry.
     */
    @Override
    public void onError(int errorCode) {
        AppLogger.log("ArticleDetailFragment", "onNewsDetailReady ERROR: " + errorCode);
        showArticleRetry(getHostActivity().getResources().getString(R.string.txt_load_click_to_refresh));
    }

    /**
     * Null before initLoadingOriginal runs, when construction failed, or after onDestroy.
     */
    public PublisherWebView getPublisherWebView() {
        return publisherWebView;
    }

    public byte getViewMode() {
        return viewMode;
    }

    /**
     * On each scroll stop, estimates which half of each grid is on screen and sends impressions
     * for it. A grid's top in scroll coordinates is the pre-body height plus the body height plus
     * its own Y plus a margin of 100.
     */
    private final ArticleScrollView.ScrollStopListener scrollStopListener = new ArticleScrollView.ScrollStopListener() {
        @Override
        public void onScrollStop(int l) {
            if (PopupHelper.isActivityAlive(activity)) {
                int start = 0;
                int end = 0;
                final int marginofset = 100;
                float relatedY = 0, otherY = 0;
                int relatedHeight = 0,
                        otherHeight = 0;

                if (ensureRelatedView(false)) {
                    relatedY = relatedListLayout.getY();
                    relatedHeight = relatedListLayout.getHeight();
                    otherY = samePublisherLayout.getY();
                    otherHeight = samePublisherLayout.getHeight();
                } else {
                    // Without a related section there is nothing to track.
                    return;
                }

                // Example: l 0, view height 1000, pre-body 200, body 500, relatedY 50, height 400
                // gives relatedTop 850 and halfway 1050; screenBottom 1000 falls between them, so
                // the first branch picks the first half.
                float screenTop = l;
                float screenBottom = scrollView.getHeight() + l;
                float relatedTop = preBodyContainer.getHeight() + kilatText.getHeight() + relatedY + marginofset;
                float relatedBottom = relatedY + (preBodyContainer.getHeight() + kilatText.getHeight()) + marginofset + relatedHeight;
                float otherTop = preBodyContainer.getHeight() + kilatText.getHeight() + otherY + marginofset;
                float otherBottom = otherHeight + (otherY + (preBodyContainer.getHeight() + kilatText.getHeight()) + marginofset);

                // pick the range of recommended items that is on screen
                if (relatedTop < screenBottom && screenBottom < relatedTop + relatedHeight / 2) {
                    start = 0;
                    // The first half rounds up: 5 items give end 5/2 + 5%2 - 1 = 2, so items 0 to
                    // 2.
                    end = newsContent.getContentItems().size() / 2 + newsContent.getContentItems().size() % 2 - 1;
                } else if (relatedTop + relatedHeight / 2 < screenBottom && screenBottom < relatedBottom) {
                    start = 0;
                    end = newsContent.getContentItems().size() - 1;
                } else if (relatedTop < screenTop && screenTop < relatedTop + relatedHeight / 2) {
                    start = 0;
                    end = newsContent.getContentItems().size() - 1;
                } else if (relatedTop + relatedHeight / 2 < screenTop && screenTop < relatedBottom) {
                    // The second half starts after the rounded-up first half: 5 items give start
                    // 3, end 4.
                    start = newsContent.getContentItems().size() / 2 + newsContent.getContentItems().size() % 2;
                    end = newsContent.getContentItems().size() - 1;
                } else if (screenTop < relatedTop && relatedBottom < screenBottom) {
                    start = 0;
                    end = newsContent.getContentItems().size() - 1;
                }

                // Keeps end inside the list when a branch computes past the last index.
                if (end > newsContent.getContentItems().size() - 1) {
                    end = newsContent.getContentItems().size() - 1;
                }

                if (start < end) {
                    trackRecommendedImpressions(start, end);
                }

                // pick the range of same-publisher items that is on screen
                start = 0;
                end = 0;
                if (otherTop < screenBottom && screenBottom < otherTop + otherHeight / 2) {
                    start = 0;
                    end = newsContent.getRelatedItems().size() / 2 + newsContent.getRelatedItems().size() % 2 - 1;
                    // For 2 same-publisher items the first-half end comes out 0, so it widens to
                    // the last index, 1.
                    if (end <= 0) {
                        end = newsContent.getRelatedItems().size() - 1;
                    }
                } else if (otherTop + otherHeight / 2 < screenBottom && screenBottom < otherBottom) {
                    start = 0;
                    end = newsContent.getRelatedItems().size() - 1;
                } else if (otherTop < screenTop && screenTop < otherTop + otherHeight / 2) {
                    start = 0;
                    end = newsContent.getRelatedItems().size() - 1;
                } else if (otherTop + otherHeight / 2 < screenTop && screenTop < otherBottom) {
                    start = newsContent.getRelatedItems().size() / 2 + newsContent.getRelatedItems().size() % 2;
                    end = newsContent.getRelatedItems().size() - 1;
                    if (end <= 0) {
                        end = newsContent.getRelatedItems().size() - 1;
                    }
                } else if (screenTop < otherTop && otherBottom < screenBottom) {
                    start = 0;
                    end = newsContent.getRelatedItems().size() - 1;
                }
                if (end > newsContent.getRelatedItems().size() - 1) {
                    end = newsContent.getRelatedItems().size() - 1;
                }
                AppLogger.log("frompublisher", "frompublisher: " + start + " - " + end);
                if (start < end) {
                    trackPublisherImpressions(start, end);
                }
            }
        }
    };

    /**
     * Inflates the summary stub on first use; Twitter content or a dead activity leaves
     * summaryLoader unset.
     */
    private void ensureSummaryLoader() {
        if (PopupHelper.isActivityAlive(getActivity())) {
            if (!isTwitterContent && summaryLoader == null) {
                ViewStub summaryStub = (ViewStub) getView().findViewById(R.id.viewStub_loading_summary);
                summaryStub.setLayoutResource(R.layout.part_loading_summary);
                View summaryLayout = summaryStub.inflate();
                summaryLoader = new LoadingStateController(activity,
                        (LinearLayout) summaryLayout.findViewById(R.id.llProgressBarSummary),
                        (JTextView) summaryLayout.findViewById(R.id.txtLoadSummary),
                        (ProgressBar) summaryLayout.findViewById(R.id.pbLoadingSummary),
                        (FrameLayout) summaryLayout.findViewById(R.id.btnLoadSummary));
            }
        }
    }

    /**
     * Inflates the share stub once; later calls reuse directShareLayout.
     */
    private void ensureDirectShareView() {
        if (!isTwitterContent && directShareLayout == null) {
            ViewStub stubLayout = (ViewStub) getView().findViewById(R.id.stubDirectShare);
            stubLayout.setLayoutResource(R.layout.stub_post_article_directshare);
            View stubLayoutInflated = stubLayout.inflate();
            directShareLayout = (FrameLayout) stubLayoutInflated.findViewById(R.id.flDirectShare);
        }
    }

    /**
     * Returns whether the related section exists after the call; with onNeed true the stub is
     * inflated first. A ViewStub inflates only once, which the null check respects.
     */
    private boolean ensureRelatedView(boolean onNeed) {
        if (isTwitterContent) {
            return relatedLayout == null && onNeed;
        } else {
            if (relatedLayout == null && onNeed) {
                ViewStub stubLayout = (ViewStub) getView().findViewById(R.id.stubRelated);
                stubLayout.setLayoutResource(R.layout.stub_post_article_related);

                View stubLayoutInflated = stubLayout.inflate();
                relatedLayout = (LinearLayout) stubLayoutInflated.findViewById(R.id.layoutRelated);
                relatedHeader = (JTextView) stubLayoutInflated.findViewById(R.id.txtHeaderRelated);
                relatedHeader.applyHeaderStyle();
                relatedListLayout = (FrameLayout) stubLayoutInflated.findViewById(R.id.layoutRelatedList);
                samePublisherHeader = (JTextView) stubLayoutInflated.findViewById(R.id.txtHeaderSamePublisher);
                samePublisherLayout = (FrameLayout) stubLayoutInflated.findViewById(R.id.flOtherFromPublisher);
            } else if (relatedLayout == null) {
                return false;
            }
            return true;
        }
    }

    /**
     * Returns whether the tag section exists after the call, inflating the stub when onNeed is
     * true and it is still absent.
     */
    private boolean ensureTagView(boolean onNeed) {
        if (isTwitterContent) {
            return tagLayout == null && onNeed;

        } else {
            if (tagLayout == null && onNeed) {
                ViewStub stubLayout = (ViewStub) getView().findViewById(R.id.stubTag);
                stubLayout.setLayoutResource(R.layout.stub_post_article_tag);
                View stubLayoutInflated = stubLayout.inflate();
                tagLayout = (LinearLayout) stubLayoutInflated.findViewById(R.id.layoutTag);
                tagListLayout = (FrameLayout) stubLayoutInflated.findViewById(R.id.layoutTagList);
                tagHeader = (JTextView) stubLayoutInflated.findViewById(R.id.txtHeaderTag);
                tagHeader.applyHeaderStyle();
            } else if (tagLayout == null) {
                return false;
            }
            return true;
        }
    }

    /**
     * Returns whether the comment section exists after the call; inflating it also wires the
     * read-all button to openCommentList after a bounce.
     */
    private boolean ensureCommentView(boolean onNeed) {
        if (isTwitterContent) {
            return tagLayout == null && onNeed;
        } else {
            if (commentLayout == null && onNeed) {
                ViewStub stubLayout = (ViewStub) getView().findViewById(R.id.stubComment);
                stubLayout.setLayoutResource(R.layout.stub_post_article_comment);
                View stubLayoutInflated = stubLayout.inflate();
                commentLayout = (LinearLayout) stubLayoutInflated.findViewById(R.id.layoutComment);
                commentHeader = (JTextView) stubLayoutInflated.findViewById(R.id.txtHeaderComment);
                commentListLayout = (FrameLayout) stubLayoutInflated.findViewById(R.id.layoutCommentList);
                emptyCommentView = (JTextView) stubLayoutInflated.findViewById(R.id.txtEmptyComment);
                loadCommentsButton = (JButton) stubLayoutInflated.findViewById(R.id.btnLoadComments);
                loadCommentsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                            @Override
                            public void run() {
                                openCommentList();
                            }
                        }));
                    }
                });
            } else if (commentLayout == null) {
                return false;
            }
            return true;
        }
    }

    /**
     * Queues a partial read unless isDeepestLayer is true on the host or the article was found
     * clicked at an earlier flush.
     */
    @Override
    public void onHalfRead() {
        if (!activity.isDeepestLayer() && !alreadyRead) {
            partialReadPending = true;
        }
    }

    /**
     * Queues a complete read under the same conditions as onHalfRead.
     */
    @Override
    public void onArticleEnd() {
        if (!activity.isDeepestLayer() && !alreadyRead) {
            completeReadPending = true;
        }
    }

    private void trackPartialRead() {
        // Whole seconds since display: 95400 ms gives 95, since integer division drops the rest.
        int duration = (int) ((System.currentTimeMillis() - displayStartTime) / 1000);

        Property[] properties = new Property[]{
                new Property("id", String.valueOf(newsContent.getNewsAttribute().getId())),
                new Property("type", String.valueOf(newsContent.getContentType())),
                new Property("cid", String.valueOf(newsContent.getNewsAttribute().getCategoryId())),
                new Property("pid", String.valueOf(newsContent.getNewsAttribute().getPublisherId())),
                new Property("label", newsContent.getAnalytics().getLabels()),
                new Property("pos", activity.getContentPosition())
        };

        Map<String, String> map = new HashMap<>();
        map.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(properties)}));
        map.put("type", "");
        map.put("loc", activity.getTrackLocation());
        map.put("pos", "");
        map.put("data", "[]");

        TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KPartialRead, duration, map);
    }

    /**
     * Same payload as trackPartialRead, sent as a complete-read event.
     */
    private void trackCompleteRead() {
        int duration = (int) ((System.currentTimeMillis() - displayStartTime) / 1000);

        Property[] properties = new Property[]{
                new Property("id", String.valueOf(newsContent.getNewsAttribute().getId())),
                new Property("type", String.valueOf(newsContent.getContentType())),
                new Property("cid", String.valueOf(newsContent.getNewsAttribute().getCategoryId())),
                new Property("pid", String.valueOf(newsContent.getNewsAttribute().getPublisherId())),
                new Property("label", newsContent.getAnalytics().getLabels()),
                new Property("pos", activity.getContentPosition())
        };

        Map<String, String> map = new HashMap<>();
        map.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(properties)}));
        map.put("type", "");
        map.put("loc", activity.getTrackLocation());
        map.put("pos", "");
        map.put("data", "[]");

        TrackerHub.logEvent2(getActivity(), TrackerHub.AnalyticsEvent.KCompleteRead, duration, map);
    }

    @Override
    public void onPause() {
        // Sends queued read events before the fragment pauses.
        flushPendingReads();

        super.onPause();
    }

    /**
     * Sends any queued read events, then copies the article's click-sent flag into alreadyRead so
     * that later half-read and end callbacks stop queuing once it is set.
     */
    private void flushPendingReads() {
        if (partialReadPending) {
            trackPartialRead();
        }

        if (completeReadPending) {
            trackCompleteRead();
        }

        alreadyRead = newsContent.isHidden();

        partialReadPending = false;
        completeReadPending = false;
    }

    /**
     * Mode 1 shows the original button and hides the other, 0 does the reverse, and other values
     * change nothing; the update is skipped once the weakly held context has been collected.
     */
    private static class ModeButtonUpdater implements Runnable {
        private final WeakReference<Context> context;
        private final JTextView babeButton;
        private final JTextView originalButton;
        private final int mode;

        ModeButtonUpdater(Context aContext, JTextView babeButton, JTextView originalButton, int mode) {
            this.context = new WeakReference<>(aContext);
            this.babeButton = babeButton;
            this.originalButton = originalButton;
            this.mode = mode;
        }

        @Override
        public void run() {
            if (context.get() != null) {
                if (mode == 1) {
                    this.babeButton.setVisibility(View.INVISIBLE);
                    this.originalButton.setVisibility(View.VISIBLE);
                } else if (mode == 0) {
                    this.babeButton.setVisibility(View.VISIBLE);
                    this.originalButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
