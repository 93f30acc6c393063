/*
 * Keeps a process-wide list of comments whose like or dislike state changed, and applies stored
 * states to freshly loaded comments. It writes the pending states to a local repository and can
 * send them to the server as one JSON package. updateComment fills the pending list.
 * uploadStatuses reads that list, while flushComments writes it to the repository and then clears
 * it, so an upload must happen before the flush to include those changes. Each repository use
 * opens and closes its own CommentStatusRepository around the work.
 */
package id.co.quavinia.core;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import id.co.quavinia.data.CommentStatusRepository;
import id.co.quavinia.util.AnnotationExclusionStrategy;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.CommentActionHelper;
import id.co.quavinia.util.Managers;

import java.util.ArrayList;
import java.util.List;

public class CommentStore {

    private static CommentStore instance;
    private static Context appContext;

    private List<Comment> comments;

    private CommentStore(Context context) {
        // Stores the application context taken from the caller's context; getInstance keeps only
        // the first context it receives.
        appContext = context.getApplicationContext();
    }

    public static CommentStore getInstance(Context context) {
        if (instance == null)
            instance = new CommentStore(context);

        return instance;
    }

    public void saveComments(List<Comment> comments) {
        // load the stored status for each comment
        final CommentStatusRepository repository = new CommentStatusRepository(appContext);
        repository.open();

        for (int i = 0; i < comments.size(); i++) {
            // The like and dislike states of each comment both receive the same stored status,
            // looked up by article, comment and parent id.
            int status = repository.getCommentStatus(comments.get(i).getArticleId(), comments.get(i).getCommentId(), comments.get(i).getParentId());
            comments.get(i).setUserLikeState(status);
            comments.get(i).setUserDislikeState(status);
        }

        repository.close();
    }

    public void updateComment(Comment comment) {
        if(comments == null)
            comments = new ArrayList<>();

        // Drops at most one earlier entry with the same comment id, so the list holds a single
        // latest copy per id.
        for (int i = 0; i < comments.size(); i++) {
            if(comment.getCommentId() == comments.get(i).getCommentId()) {
                comments.remove(i);
                break;
            }
        }

        // A comment whose like and dislike states are both 0 is only removed and never re-added,
        // so clearing a vote takes it out of the pending list.
        if(comment.getUserDislikeState() == 0 && comment.getUserLikeState() == 0)
            return;

        comments.add(comment);
    }

    public void flushComments() {
        if(comments == null)
            comments = new ArrayList<Comment>();

        // save like or dislike to db
        final CommentStatusRepository repository = new CommentStatusRepository(appContext);
        repository.open();

        for (int i = 0; i < comments.size(); i++) {
            // Only the like state is passed to the repository for each pending comment.
            repository.saveCommentStatus(comments.get(i).getCommentId(),
                    comments.get(i).getParentId(),
                    comments.get(i).getArticleId(),
                    comments.get(i).getUserLikeState());
        }

        repository.close();

        comments.clear();
    }

    public void uploadStatuses() {
        if(comments != null && comments.size() > 0) {
            // build the status package and submit it
            CommentStatusPayload payload = new CommentStatusPayload();
            String jsonPackage = payload.toJson();

            AppLogger.log("", "status package: " + jsonPackage);

            CommentActionHelper req = new CommentActionHelper(appContext, null);
            req.submitData(jsonPackage);
        }
    }

    public void purgeOldRecords() {
        final CommentStatusRepository repository = new CommentStatusRepository(appContext);
        repository.open();
        // 7 * 24 * 3600 * 1000 is 604,800,000, seven days in milliseconds, which still fits in an
        // int.
        repository.deleteOldComments(7 * 24 * 3600 * 1000);
        repository.close();
    }

    /*
     * small helper classes to help format update data
     */

    private class CommentStatusItem {
        @SerializedName("comment_id")
        private final long commentId;

        @SerializedName("article_id")
        private final long articleId;

        @SerializedName("status")
        private final int status;

        private final int dislikeStatus = 2;
        private final int likeStatus = 1;

        private final int reportStatus = 4;
        private final int spamStatus = 5;

        public CommentStatusItem(Comment comment) {
            articleId = comment.getArticleId();
            commentId = comment.getCommentId();

            status = computeStatus(comment);
        }

        /**
         * Maps the two states to one status code, checking the like state first. Like state 1
         * gives 1 and like state 2 gives 2. With like state 0, dislike state 2 gives 5 and dislike
         * state 1 gives 4. Every other combination gives 0.
         */
        private int computeStatus(Comment comment) {
            int stat = 0;
            if (comment.getUserLikeState() == 0) {
                if (comment.getUserDislikeState() != 0) {
                    if(comment.getUserDislikeState() == dislikeStatus)
                        stat = spamStatus;
                    else if(comment.getUserDislikeState() == likeStatus)
                        stat = reportStatus;
                }
            } else {
                if (comment.getUserLikeState() == dislikeStatus)
                    stat = dislikeStatus;
                else if (comment.getUserLikeState() == likeStatus)
                    stat = likeStatus;
            }

            return stat;
        }
    }

    private class CommentStatusPayload {
        @SerializedName("user_id")
        private int userId;

        @SerializedName("comment_status")
        private final List<CommentStatusItem> statuses;

        public CommentStatusPayload() {
            statuses = new ArrayList<CommentStatusItem>();
            fillStatuses();
        }

        private void fillStatuses() {
            // As an inner class it reads the outer store's pending list directly and creates one
            // item per pending comment.
            for (int i = 0; i < comments.size(); i++) statuses.add(new CommentStatusItem(comments.get(i)));
        }

        public String toJson() {
            userId = Managers.getPrefManager().getUserId();
            AnnotationExclusionStrategy strategy = new AnnotationExclusionStrategy();

            Gson gson = new GsonBuilder()
                    .addDeserializationExclusionStrategy(strategy)
                    .addSerializationExclusionStrategy(strategy).create();

            return gson.toJson(this);
        }
    }
}
