/*
 * Shows the replies to a single comment, with that comment drawn as a header above the list. A
 * placeholder parent Comment is built from intent extras, and loadComments asks BabeRequestFactory
 * for its replies. parseResponse fills the placeholder through updateFromResponse, and
 * onLoadFinished then appends the replies to the inherited comment list and fills the header. The
 * header is inflated in onScrollThresholdPassed and stays hidden until a load succeeds. The
 * onHalfRead intent opens the reply input screen, either when the base class asks for it or
 * straight away when the auto-keyboard extra is set.
 */
package id.co.quavinia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.adapter.CommentAdapter;
import id.co.quavinia.adapter.CommentHeaderAdapter;
import id.co.quavinia.core.Comment;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.ui.component.JCircleImageView;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.PopupHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import technology.mainspring.babenews.R;

public class ReplyListActivity extends CommentReplyListActivity {
    /**
     * Starts as a placeholder carrying only the comment id, the article id and the current time;
     * parseResponse fills it from the server response, and its replies feed the list.
     */
    private Comment parentComment;
    private long articleId;
    private View headerView;
    private JTextView ownerTextView;
    private JTextView timeTextView;
    private JTextView commentTextView;
    private JCircleImageView avatarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // -1 when the launching intent has no news id.
        articleId = getIntent().getLongExtra("extra_news_id", -1L);
        // The timestamp is the current time in milliseconds; the empty strings stay empty until a
        // successful reply response updates this object.
        parentComment = new Comment(getIntent().getLongExtra("extra_comment_id", -1L), 0L, articleId, "", "", "", new Date().getTime(), "");
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.txt_comment_reply).toUpperCase(Locale.getDefault()));

        if (getIntent().getBooleanExtra("extra_auto_keyboard", false)) {
            // With the auto-keyboard extra the input screen opens immediately, using request code
            // 0, instead of waiting for the user.
            startActivityForResult(onHalfRead(), 0);
        }
    }


    @Override
    protected View onScrollThresholdPassed() {
        // The header is inflated here without a parent, and its views are kept in fields so
        // onLoadFinished can fill them once replies arrive.
        headerView = inflater.inflate(R.layout.part_reply_list_header, null);
        ownerTextView = (JTextView) headerView.findViewById(R.id.txtCommentOwner);
        timeTextView = (JTextView) headerView.findViewById(R.id.txtCommentTime);
        commentTextView = (JTextView) headerView.findViewById(R.id.txtComment);
        avatarView = (JCircleImageView) headerView.findViewById(R.id.imgHeaderAvatar);
        final View bottomLimiterView = headerView.findViewById(R.id.viewBottomLimiter);
        // Header and bottom limiter both start hidden; the header only appears after a successful
        // load.
        headerView.setVisibility(View.GONE);
        bottomLimiterView.setVisibility(View.GONE);

        commentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A null view for adapter position 0 means the first item is scrolled off screen,
                // so the limiter line is shown; once item 0 is laid out again it is hidden.
                if (recyclerView.getLayoutManager().findViewByPosition(0) == null) {
                    bottomLimiterView.setVisibility(View.VISIBLE);
                } else {
                    bottomLimiterView.setVisibility(View.GONE);
                }
            }
        });

        return headerView;
    }

    @Override
    protected void setupContent() {

    }

    @Override
    protected Intent onHalfRead() {
        Intent intent = new Intent(ReplyListActivity.this, CommentInputActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.articleId", articleId);
        // Falls back to -1 when the launching intent carries no target comment position.
        intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.articlePosition", getIntent().getIntExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentPos", -1));
        intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.articleLocation", getIntent().getStringExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc"));
        intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.parentComment", parentComment);
        intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetComment", (byte) 0);
        intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.fromClassName", ReplyListActivity.class.getName());

        // NO_ANIMATION suppresses the transition animation when the input screen opens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }

    @Override
    protected CommentAdapter onArticleEnd() {
        return new CommentHeaderAdapter(this, null, this, getIntent().getStringExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc"), parentComment);
    }

    @Override
    protected void loadComments(final boolean refresh) {
        // A failed request is handled as a missing response, so the retry state can be shown.
        super.loadComments(refresh);
        // Both callbacks lead to onLoadFinished, so the success and failure paths share the same
        // response parsing.
        HttpRequest httpRequest = new HttpRequest(2, new HttpManagerObserver() {
            @Override
            public void onComplete(HttpRequest request, int statusCode, Response2 response) {
                onLoadFinished(refresh, response);
            }

            @Override
            public void onFailure(HttpRequest request, int error) {
                onLoadFinished(refresh, (Response2) null);
            }

            @Override
            public void onProgress(HttpRequest request, int progress, double total) {

            }
        });

        BabeRequestFactory requestFactory = BabeRequestFactory.getInstance();
        // targetComment is inherited; a value of 1 passes true to retrieveReplyComments, and any
        // other value passes false.
        switch (targetComment) {
            case 1:
                requestFactory.sendRequestDefault(httpRequest, 1, requestFactory.retrieveReplyComments(this, parentComment.getCommentId(), true));
                break;
            default:
                requestFactory.sendRequestDefault(httpRequest, 1, requestFactory.retrieveReplyComments(this, parentComment.getCommentId(), false));
                break;
        }
    }

    @Override
    void onLoadFinished(boolean refresh, Object... result) {
        super.onLoadFinished(refresh, result);

        if (PopupHelper.isActivityAlive(this)) {
            ErrorCode errorCode = parseResponse((Response2) result[0]);
            if (errorCode == ErrorCode.EErrNone) {
                AppLogger.log("CommentReplyListActivity", "err = none");
                // Replies are appended to the existing list, not replacing it.
                comments.addAll(parentComment.getReplies());
                loadingHelper.hide();
                adapter.updateItems(comments, new ArrayList<>());

                headerView.setVisibility(View.VISIBLE);
                ownerTextView.setText(parentComment.getUsername());
                // Converted to long before multiplying, so a seconds value such as 1,700,000,000
                // becomes 1,700,000,000,000 ms instead of overflowing int.
                timeTextView.setText(AppUtils.getTimeAgo(this, ((long) parentComment.getTimestamp() * 1000)));
                commentTextView.setText(parentComment.getContent());
                avatarView.setFixedSize(R.drawable.ic_user_default);
                ImageLoader.loadImage(this, parentComment.getUserAvatar(), avatarView, ImageLoader.ImageType.KAvatarPicture);

                // The comment text is filled in but kept hidden on success; the error branch makes
                // it visible.
                commentTextView.setVisibility(View.GONE);

            } else {
                AppLogger.log("CommentReplyListActivity", "err = " + errorCode.toString());
                // The retry state is only set up when nothing has loaded yet; a failure after
                // comments are shown leaves the current list in place.
                if (comments == null || comments.size() == 0) {
                    AppLogger.log("CommentReplyListActivity", "prepraring retry method");
                    getLastActionIndex();
                    headerView.setVisibility(View.GONE);
                    commentTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns EErrNone only when the response is non-null, has status 200 and a body, and
     * updateFromResponse succeeds. Any other error from updateFromResponse is returned as is, and
     * each missing-response or wrong-status case becomes EErrBadResponse.
     */
    private ErrorCode parseResponse(Response2 response) {
        ErrorCode errorCode;
        if (response != null) {
            if (response.getStatusCode() == 200) {
                if (response.getBody() != null) {
                    // The body bytes are decoded with the platform default charset.
                    String responseString = new String(response.getBody());
                    AppLogger.log("CommentReplyListActivity", "response reply: " + responseString);
                    // This call fills parentComment, including its replies and header fields,
                    // which onLoadFinished reads next.
                    errorCode = parentComment.updateFromResponse(this, responseString, targetComment);
                    if (errorCode == ErrorCode.EErrNone) {
                        return ErrorCode.EErrNone;
                    }
                } else {
                    errorCode = ErrorCode.EErrBadResponse;
                }
            } else {
                errorCode = ErrorCode.EErrBadResponse;
            }
        } else {
            errorCode = ErrorCode.EErrBadResponse;
        }

        return errorCode;
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed finishes the activity.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
