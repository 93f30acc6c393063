/*
 * Collects a new comment or a reply in a transparent dialog-style activity, posts it to the server
 * and reports the outcome to the caller through setResult. Intent extras give the article id, an
 * optional parent comment and the launching class name, which picks the hint text and the
 * analytics label. On send, analytics are logged, then submitComment or submitReply builds the
 * form fields and hands the request to BabeRequestFactory with this activity as the
 * HttpManagerObserver. onComplete parses the JSON reply and finishes with a result code. A
 * keyboard-hide broadcast or a touch on the container closes the activity.
 */
package id.co.quavinia.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import id.co.talmetec.event.payload.Property;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.Comment;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.data.ContentRepository;
import id.co.quavinia.ui.component.JAutoCompleteEditText;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.LoadingDialog;
import id.co.quavinia.ui.fragment.ArticleDetailFragment;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.LoginHelper;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import technology.mainspring.babenews.R;

public class CommentInputActivity extends BaseDialogActivity implements View.OnClickListener, HttpManagerObserver {
    private final String logTag = "CommentInputActivity";
    private AppSettings preferences;
    private LoadingDialog progressDialog;

    private JAutoCompleteEditText commentEdit;

    /**
     * Defaults to -1 when the extra is missing.
     */
    private long articleId;
    /**
     * Null means a new top-level comment; otherwise the text is sent as a reply to this comment.
     */
    private Comment parentComment;
    /**
     * Read from a byte extra defaulting to 0; submitReply checks it for the value 1.
     */
    private int targetComment;
    /**
     * Must be present, because equals is called on it for the hint and the analytics label.
     */
    private String fromClassName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Chosen after super.onCreate but before setContentView so the layout inflates with it;
        // view mode 2 gives the Gelap style, any other value the Terang style.
        setTheme(Managers.getPrefManager().getViewMode() == 2 ? R.style.Theme_Gelap_Transparent
                : R.style.Theme_Terang_Transparent);
        setContentView(R.layout.activity_comment_input);
        // Registered here and unregistered in onDestroy.
        registerReceiver(finishReceiver,
                new IntentFilter("id.co.quavinia.ui.component.JAutoCompleteEditText.onKeyBoardHide"));
        preferences = Managers.getPrefManager();

        articleId = getIntent().getLongExtra(
                "id.co.quavinia.ui.activity.CommentReplyListActivity.articleId", -1L);
        parentComment = (Comment) getIntent().getSerializableExtra(
                "id.co.quavinia.ui.activity.CommentReplyListActivity.parentComment");
        targetComment = getIntent().getByteExtra(
                "id.co.quavinia.ui.activity.CommentReplyListActivity.targetComment", (byte) 0);
        fromClassName = getIntent().getStringExtra(
                "id.co.quavinia.ui.activity.CommentReplyListActivity.fromClassName");

        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        LinearLayout commentBar = (LinearLayout) findViewById(R.id.commentBar);
        commentEdit = (JAutoCompleteEditText) findViewById(R.id.edtComment);
        JTextView btnSendComment = (JTextView) findViewById(R.id.btnSendComment);

        commentEdit.setHint(fromClassName.equals(ReplyListActivity.class.getName()) ? R.string.hint_reply_comment
                : R.string.hint_input_comment);

        // Any touch on the container hides the keyboard and closes the screen; returning false
        // leaves the event unconsumed.
        container.setOnTouchListener(new View.OnTouchListener() {

            @Override public boolean onTouch(View view, MotionEvent event) {
                AppUtils.hideKeyboard(commentEdit.getWindowToken(), CommentInputActivity.this);
                finish();
                return false;
            }
        });

        commentBar.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                // Forwards taps anywhere on the bar to the edit field's own click handling.
                commentEdit.callOnClick();
            }
        });

        btnSendComment.setOnClickListener(this);
        postShowKeyboard();
    }

    private void postShowKeyboard() {
        Handler h = new Handler();
        // The keyboard is opened on a 100 ms delayed post on this thread's looper, not directly
        // inside onCreate.
        h.postDelayed(new Runnable() {

            @Override public void run() {
                AppUtils.showKeyboard(commentEdit, CommentInputActivity.this);
            }
        }, 100L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the soft keyboard from staying up after this screen loses focus.
        AppUtils.hideKeyboard(commentEdit.getApplicationWindowToken(), this);
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; the exception is only
        // printed, so super.onDestroy still runs.
        try {
            unregisterReceiver(finishReceiver);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so no exit animation plays, whichever path closes the screen.
        overridePendingTransition(0, 0);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendComment :
                // Blank or whitespace-only text sends nothing and shows no message.
                if (!commentEdit.getText().toString().trim().equals("")) {
                    // The GA label depends on the launcher; any other launcher logs no GA event
                    // but the comment is still submitted.
                    if (fromClassName.equals(ArticleDetailFragment.class.getName())
                            || fromClassName
                            .equals(NotificationNewsDetailsActivity.class.getName())) {
                        TrackerHub.logGaEventWithLabel(this, TrackerHub.GaAction.KGaCommentAct,
                                "Send Comment", "Comment Detail");
                    }
                    else if (fromClassName.equals(CommentListActivity.class.getName())) {
                        TrackerHub.logGaEventWithLabel(this, TrackerHub.GaAction.KGaCommentAct,
                                "Send Comment", "Quick Comment");
                    }
                    else if (fromClassName.equals(ReplyListActivity.class.getName())) {
                        TrackerHub.logGaEventWithLabel(this, TrackerHub.GaAction.KGaCommentAct,
                                "Send Comment", "Reply Comment");
                    }

                    ContentRepository repo = new ContentRepository(this);
                    repo.open();
                    // The article is looked up in the local repository; if it is absent, the
                    // MoEngage and event logging are skipped but the comment is still sent.
                    JNewsContent content = repo.getContent(0, articleId);
                    repo.close();
                    if (content != null) {
                        TrackerHub.trackMoEngage(this, "Comment Interaction",
                                new String[] { "Source Name", "Category Name", "Tags",
                                        "Article Title", "Action Type" },
                                new String[] { content.getNewsAttribute().getPublisher(),
                                        content.getNewsAttribute().getCategoryName(),
                                        content.getNewsAttribute().getTagsText(),
                                        content.getNewsAttribute().getTitle(), "Post" });
                        // pos comes from the articlePosition extra, -1 when missing.
                        Property[] properties = new Property[] {
                                new Property("id",
                                        String.valueOf(content.getNewsAttribute().getId())),
                                new Property("type", String.valueOf(content.getContentType())),
                                new Property("cid",
                                        String.valueOf(content.getNewsAttribute().getCategoryId())),
                                new Property("pid",
                                        String.valueOf(content.getNewsAttribute().getPublisherId())),
                                new Property("label", content.getAnalytics().getLabels()),
                                new Property("pos",
                                        getIntent()
                                                .getIntExtra(
                                                        "id.co.quavinia.ui.activity.CommentReplyListActivity.articlePosition",
                                                        -1)) };
                        Map<String, String> propertyMap = new HashMap<String, String>();
                        // item is a JSON array string holding a single JSON object built from the
                        // properties above.
                        propertyMap.put("item", Property
                                .toArrayJson(new String[] { Property.toObjectJson(properties) }));
                        propertyMap.put("type", "");
                        propertyMap
                                .put("loc",
                                        getIntent()
                                                .getStringExtra(
                                                        "id.co.quavinia.ui.activity.CommentReplyListActivity.articleLocation"));
                        propertyMap.put("pos", "");
                        propertyMap.put("data", "[]");
                        TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KComment, 0.0,
                                propertyMap);
                    }
                    // Incremented before the server answers, so it counts send attempts rather
                    // than confirmed comments.
                    Managers.getPrefManager().incrementCommentCounter();

                    // Both paths send the trimmed text.
                    if (parentComment == null) {
                        submitComment(commentEdit.getText().toString().trim());
                    }
                    else {
                        submitReply(commentEdit.getText().toString().trim(), parentComment,
                                targetComment);
                    }
                }
                break;
            default :
                break;
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void submitComment(String comment) {
        // The keyboard is hidden before the progress dialog is posted.
        AppUtils.hideKeyboard(commentEdit.getApplicationWindowToken(), this);
        showProgress(getResources().getString(R.string.txt_submit_comments));

        // This activity is passed as observer and receives onComplete or onFailure for the
        // request.
        HttpRequest request = new HttpRequest(1, this);
        Map<String, String> data = new HashMap<String, String>();
        data.put("id", Integer.toString(preferences.getUserId()));
        data.put("fbid", preferences.getFbId());
        data.put("name", preferences.getName());
        data.put("email", preferences.getEmail());
        data.put("comment", comment.trim());
        data.put("token", preferences.getToken());

        // gmcid is included only when isGcmNewId is true.
        if (preferences.isGcmNewId()) {
            data.put("gmcid", preferences.getGcmId());
        }

        // article_id comes from the articleId extra, which may be -1 if it was not supplied.
        data.put("article_id", Long.toString(articleId));
        BabeRequestFactory babeRequestFactory = BabeRequestFactory.getInstance();
        babeRequestFactory.sendRequestDefault(request,
                0,
                babeRequestFactory.submitComment(this, data, false));
    }

    private void submitReply(String comment, Comment parentComment, int targetComment) {
        AppUtils.hideKeyboard(commentEdit.getApplicationWindowToken(), this);
        showProgress(getResources().getString(R.string.txt_submit_comments));

        HttpRequest request = new HttpRequest(1, this);
        Map<String, String> data = new HashMap<String, String>();
        data.put("id", Integer.toString(preferences.getUserId()));
        data.put("fbid", preferences.getFbId());
        data.put("name", preferences.getName());
        data.put("email", preferences.getEmail());
        data.put("comment", comment.trim());
        // reply_to carries the parent comment's id; the reply's article_id below is taken from the
        // parent comment, not from the articleId extra.
        data.put("reply_to", "" + parentComment.getCommentId());
        data.put("token", preferences.getToken());

        if (preferences.isGcmNewId()) {
            data.put("gmcid", preferences.getGcmId());
        }

        BabeRequestFactory babeRequestFactory = BabeRequestFactory.getInstance();
        switch (targetComment) {
            // Reply to a poll comment
            case 1 : {
                data.put("polling_id", Long.toString(parentComment.getPollingId()));
                babeRequestFactory.sendRequestDefault(request,
                        0,
                        babeRequestFactory.submitComment(this, data, true));
            }
                break;
            default :
                break;
        }
        data.put("article_id", Long.toString(parentComment.getArticleId()));
        babeRequestFactory.sendRequestDefault(request,
                0,
                babeRequestFactory.submitComment(this, data, false));
    }

    private void showProgress(final String message) {
        // The dialog is created on a posted runnable and skipped if the activity is already
        // finishing.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    // Each call replaces progressDialog, so dismissProgress only reaches the most
                    // recent dialog.
                    progressDialog = new LoadingDialog(CommentInputActivity.this, message);
                    progressDialog.show();
                }
            }
        });
    }

    private void dismissProgress() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // progressDialog is still null if the runnable in showProgress was skipped because
                // the activity was finishing.
                if (PopupHelper.isActivityAlive(CommentInputActivity.this)) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    private void refreshSession() {
        // Stored login data for the current locale and the session are cleared before the logout
        // starts.
        preferences.removeLoginData(LocalePrefs.getLocaleId(this));
        preferences.clearLoginSessions();
        // Only onLogout acts: it returns result 3 and closes; onLoading and onFail do nothing, so
        // a failed logout leaves the screen open.
        LoginHelper helper = new LoginHelper(this, new LoginHelper.LogoutListener() {
            @Override
            public void onLoading() {
            }

            @Override
            public void onFail(String message) {
            }

            @Override
            public void onLogout() {
                CommentInputActivity.this.setResult(3);
                CommentInputActivity.this.finish();
            }
        });
        helper.logoutFacebook2((byte) 2);
    }

    /**
     * Closes the screen when the edit field broadcasts that the keyboard was hidden.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onComplete(HttpRequest request, int requestType, Response2 response) {
        try {
            // The progress dialog is dismissed first, for every response.
            dismissProgress();

            AppLogger.log(logTag, "aResponse.StatusCode() : " + response.getStatusCode());
            // The body is logged only on pre-release builds.
            if (AppUtils.isPreReleaseBuild(this)) {
                AppLogger.log(logTag, "aResponse.Content() : " + new String(response.getBody()));
            }

            if (response.getStatusCode() == 200) {
                JSONObject aResponse = new JSONObject(new String(response.getBody()));
                // A missing error field throws JSONException and lands in the catch below.
                int error = aResponse.getInt("error");
                int commentId;
                // commentId is optional; without it -1 is used and the generic success toast is
                // shown.
                try {
                    commentId = aResponse.getInt("commentId");
                }
                catch (Exception e) {
                    e.printStackTrace();
                    commentId = -1;
                }

                // Error values other than 0 and 1 leave the screen open with no message.
                switch (error) {
                    // The server's message is shown and RESULT_CANCELED (0) is returned.
                    case 1 : {
                        PopupHelper.showToast(this, aResponse.getString("message"));
                        setResult(0);
                        finish();
                    }
                        break;
                    case 0 : {
                        TrackerHub.logAppsFlyerEvent(this, "Write Comment", "");
                        // Example: a body of {"error":0} with no commentId shows the toast, then
                        // returns RESULT_OK with commentId -1.
                        if (commentId == -1) {
                            PopupHelper.showInfoToast(
                                    this,
                                    getResources().getString(
                                            R.string.txt_success_submit_comments));
                        }
                        Intent data = new Intent();
                        data.putExtra(
                                "id.co.quavinia.ui.activity.CommentReplyListActivity.commentId",
                                commentId);
                        // The text is read again from the edit field here, untrimmed, while the
                        // request carried the trimmed text.
                        data.putExtra(
                                "id.co.quavinia.ui.activity.CommentReplyListActivity.comment",
                                commentEdit.getText()
                                        .toString());
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                        break;
                    default :
                        break;
                }
            }
            else if (response.getStatusCode() == 403) {
                AppLogger.log(logTag, "Failed post comment, session expired");
                PopupHelper.showToast(this,
                        getResources().getString(R.string.txt_err_session_expired));
                refreshSession();
            }
            else {
                PopupHelper.showToast(this,
                        getResources().getString(R.string.txt_err_submit_comments));
            }
        }
        catch (JSONException ex) {
            AppLogger.log(logTag, "submit Comment exception: " + ex.getMessage());

            // A 200 whose body cannot be parsed still closes the screen with result 2; any other
            // status returns 0 after a toast.
            if (response.getStatusCode() == 200) {
                setResult(2);
                finish();
            }
            else {
                PopupHelper.showToast(this,
                        getResources().getString(R.string.txt_err_submit_comments));
                setResult(0);
                finish();
            }
        }
    }

    @Override
    public void onProgress(HttpRequest request, int requestType, double progress) {
    }

    @Override
    public void onFailure(HttpRequest request, int requestType) {
        // A transport failure only removes the progress dialog; no message is shown and the screen
        // stays open.
        dismissProgress();
    }
}
