/*
 * Sends comment actions to the server and reports the results back through a listener. Posting a
 * status, reporting and deleting each build a parameter map with the stored session token. Each
 * sends it through one lazily created HttpRequest, tagged with an integer request type (1, 0 and
 * 2) that the inner ResponseHandler switches on. Report and delete store the target comment and
 * the progress flag in fields that the handler reads when the response arrives, so a second call
 * before the first response overwrites them. Dialog show and dismiss are posted to a Handler, so
 * they run on the thread that built the helper.
 */
package id.co.quavinia.util;

import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import id.co.talrolor.core.edition.LocalePrefs;
import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.core.Comment;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.ui.component.LoadingDialog;

import technology.mainspring.babenews.R;

public class CommentActionHelper {
    private final String tag = "CommentActionPostHelper";

    private final Context context;
    private final CommentActionListener listener;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the helper, and that thread must have one.
     */
    private final Handler handler;

    /**
     * Built on first use by whichever action runs first and then reused, so every request reports
     * to the same ResponseHandler.
     */
    private HttpRequest requestQueue;

    private LoadingDialog progressDialog;
    /**
     * Set by reportComment and deleteComment, and read in onComplete to name the comment passed to
     * onCommentSuccess.
     */
    private Comment comment;
    private boolean showProgress;

    public CommentActionHelper(Context context,CommentActionListener listener) {
        this.context = context;
        this.listener = listener;
        handler = new Handler();
    }

    /**
     * Posts a status with the given string as "data", with no dialog. The response, type 1, is
     * only logged, and a 403 clears the login session.
     */
    public void submitData(String token) {
        int requestType = 1;

        if (requestQueue == null) {
            requestQueue = new HttpRequest(3, new ResponseHandler(context,listener));
        }

        Map<String, String> urlParams = new HashMap<>();

        urlParams.put("data", token);
        urlParams.put("token",Managers.getPrefManager().getToken());

        BabeRequestFactory requestFactory = BabeRequestFactory.getInstance();

        requestFactory.sendRequestDefault(requestQueue, requestType, requestFactory.postCommentStatus(context,urlParams));
    }

    /**
     * Reports a comment as request type 0. On a 200 response the dialog is hidden and
     * onCommentSuccess receives this comment.
     */
    public void reportComment(Comment c,boolean progress) {
        int requestType = 0;
        this.comment = c;
        this.showProgress = progress;

        if(showProgress) {
            showProgressDialog(context.getResources().getString(R.string.txt_submit_comments));
        }

        AppLogger.log(tag, "postReport comment.getCommentId" + comment.getCommentId());
        AppLogger.log(tag, "postReport comment.mTargetComment" + (int) comment.sourceType);

        if (requestQueue == null) {
            requestQueue = new HttpRequest(3, new ResponseHandler(context,listener));
        }
        Map<String, String> urlParams = new HashMap<>();

        urlParams.put("comment_id", Long.toString(c.getCommentId()));
        urlParams.put("token", Managers.getPrefManager().getToken());

        BabeRequestFactory requestFactory = BabeRequestFactory.getInstance();

        // A sourceType of 1 selects the true variant of the report request; every other value uses
        // false.
        switch (c.sourceType) {
            case 1:
                requestQueue.addRequest(requestType, requestFactory.reportComment(context,urlParams, true));
                requestFactory.sendRequestDefault(requestQueue, requestType, requestFactory.reportComment(context,urlParams, true));
                break;
            default:
                requestQueue.addRequest(requestType, requestFactory.reportComment(context,urlParams, false));
                requestFactory.sendRequestDefault(requestQueue, requestType, requestFactory.reportComment(context,urlParams, false));
                break;
        }

        // Runs right after sending, before any response arrives.
        Comment.markLiked(comment.getCommentId());
    }

    /**
     * Deletes a comment as request type 2, sending the stored user id along with the token. The
     * server's JSON reply decides success.
     */
    public void deleteComment(Comment c,boolean progress) {
        this.comment = c;
        this.showProgress = progress;

        if(showProgress) {
            showProgressDialog(context.getResources().getString(R.string.txt_deleting_comment));
        }

        int requestType = 2;

        AppLogger.log(tag, "deleteComment comment.getCommentId" + comment.getCommentId());
        AppLogger.log(tag, "deleteComment comment.mTargetComment" + (int) comment.sourceType);

        if (requestQueue == null) {
            requestQueue = new HttpRequest(3, new ResponseHandler(context,listener));
        }
        Map<String, String> urlParams = new HashMap<>();

        urlParams.put("user_id", String.valueOf(Managers.getPrefManager().getUserId()));
        urlParams.put("token", Managers.getPrefManager().getToken());
        urlParams.put("comment_id", Long.toString(comment.getCommentId()));

        BabeRequestFactory requestFactory = BabeRequestFactory.getInstance();

        switch (c.sourceType) {
            case 1:
                requestFactory.sendRequestDefault(requestQueue, requestType, requestFactory.deleteComment(context,urlParams, true));
                break;
            default:
                requestFactory.sendRequestDefault(requestQueue, requestType, requestFactory.deleteComment(context,urlParams, false));
                break;
        }
    }

    /**
     * Holds the listener weakly for success callbacks, while errors go through showError and the
     * outer class's listener field.
     */
    private class ResponseHandler implements HttpManagerObserver {
        private final Context context;
        private final WeakReference<CommentActionListener> listenerRef;

        public ResponseHandler(Context context, CommentActionListener listener) {
            this.context = context;
            listenerRef = new WeakReference<>(listener);
        }

        private Context getContext() {
            return context;
        }

        /**
         * Only closes the dialog for report and delete. No error message reaches the listener, and
         * a failed status post is silent.
         */
        @Override
        public void onFailure(HttpRequest request, int requestType) {
            if((requestType == 0 || requestType == 2) && showProgress) {
                hideProgressDialog();
            }
        }

        @Override
        public void onComplete(final HttpRequest request, int requestType, final Response2 response) {
            AppLogger.log(tag, "response StatusCode : " + response.getStatusCode());

            // A status post succeeds only on 200, where the body is logged. Any other code is
            // logged, and a 403 also resets the session.
            if (requestType == 1) {
                if (response.getStatusCode() == 200) {
                    String retval = new String(response.getBody());
                    AppLogger.log(tag, "postStatus response:" + retval);

                } else {
                    if (response.getStatusCode() == 403) {
                        resetSession();
                    }
                    AppLogger.log(tag, "postStatus response: error - " + response.getStatusCode());
                }

            } else if (requestType == 0) {
                // For a report, any non-200 code shows the generic report error and closes the
                // dialog. Only 200 triggers the success callback.
                if (response.getStatusCode() != 200) {
                    if (response.getStatusCode() == 403) {
                        resetSession();
                    }
                    AppLogger.log(tag, "postReport response: error" + response.getStatusCode());
                    showError(getContext().getString(R.string.txt_err_submit_report));
                    if(showProgress) {
                        hideProgressDialog();
                    }
                } else {
                    String retval = new String(response.getBody());
                    AppLogger.log(tag, "postReport response:" + retval);
                    if(showProgress) {
                        hideProgressDialog();
                    }
                    if(listenerRef.get() != null) {
                        listenerRef.get().onCommentSuccess(comment);
                    }
                }
            } else if (requestType == 2) {

                // A 403 resets the session first and then also falls into the non-200 error branch
                // below.
                if (response.getStatusCode() == 403) {
                    resetSession();
                }
                if (response.getStatusCode() != 200) {
                    showError(getContext().getString(R.string.txt_err_delete_comments));
                    if(showProgress) {
                        hideProgressDialog();
                    }
                } else {
                    try {
                        final String retval = new String(response.getBody());
                        AppLogger.log(tag, "deleteComment response : " + retval);

                        JSONObject object = new JSONObject(new String(response.getBody()));

                        // A 200 can still carry a failure, because only "error" equal to 0 counts
                        // as success. For example, {"error":1,"message":"..."} shows that message
                        // instead.
                        switch (object.getInt("error")) {
                            case 0:
                                Comment.markDisliked(comment.getCommentId());
                                if(listenerRef.get() != null) {
                                    listenerRef.get().onCommentSuccess(comment);
                                }
                                break;
                            default:
                                showError(object.getString("message"));
                                break;
                        }
                    } catch (JSONException ex) {
                        showError(getContext().getString(R.string.txt_err_delete_comments));
                    }

                    if(showProgress) {
                        hideProgressDialog();
                    }
                }
            }
        }

        @Override
        public void onProgress(HttpRequest request, int requestType, double progress) {
        }
    }

    /**
     * Builds a new LoadingDialog on the handler's thread each time and keeps only the latest one
     * in progressDialog.
     */
    private void showProgressDialog(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog = new LoadingDialog(context,message);
                progressDialog.show();
            }
        });
    }

    /**
     * Dismisses whichever dialog was last shown; if none was ever created, nothing happens.
     */
    private void hideProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Removes the login data stored for the current locale, then calls clearLoginSessions.
     */
    private void resetSession() {
        Managers.getPrefManager().removeLoginData(LocalePrefs.getLocaleId(context));
        Managers.getPrefManager().clearLoginSessions();
    }

    /**
     * Uses the strongly held listener, skipping the call when it is null.
     */
    private void showError(final String message) {
        if(listener != null) {
            listener.onCommentError(message);
        }
    }

    public interface CommentActionListener {
        void onCommentSuccess(Comment comment);
        void onCommentError(String message);
    }
}
