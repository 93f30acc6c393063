/*
 * Models a comment from the server, including its counters, author data and nested replies under
 * "child", and refreshes itself from a JSON response in updateFromResponse. That method parses the
 * response into a fresh instance of the runtime class and copies its fields across. It then tags
 * each reply with the caller's source type and hands the replies to CommentStore, which applies
 * the stored like and dislike states to them. Static lists keep the ids marked liked or disliked
 * for the whole process, shared by every instance.
 */
package id.co.quavinia.core;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import id.co.quavinia.util.AnnotationExclusionStrategy;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class Comment implements Serializable {

	/**
	 * Static, so Gson skips it by default and it is shared across all comments; it is created
	 * lazily on the first markLiked call.
	 */
	private static List<Long> likedIds;
	private static List<Long> dislikedIds;

	@SerializedName("statusCode")
	private int statusCode;

	@SerializedName("status")
	private String status;

    @SerializedName("totalComment")
    private int totalComments;

	@SerializedName("id")
	private long commentId;

	@SerializedName("user_id")
	private long userId;

	@SerializedName("article_id")
	private long articleId;

	@SerializedName("polling_id")
	private long pollingId;

	@SerializedName("replyCount")
	private int replyCount;

	@SerializedName("totalLike")
	private int totalLikes;

	@SerializedName("totalDislike")
	private int totalDislikes;

	@SerializedName("totalReport")
	private int totalReports;

	@SerializedName("userType")
	private int userType;

	@SerializedName("username")
	private String username;

	@SerializedName("email")
	private String email;

	@SerializedName("content")
	private String content;

	@SerializedName("timestamp")
	private long timestamp;

	@SerializedName("child")
	private final List<Comment> replies;

	@SerializedName("is_deleted")
	private int deleted;

	@SerializedName("isFiltered")
	private int filtered;

	@SerializedName("reply_to")
	private long parentId;

	private int userLikeState;
	private int userDislikeState;

	@SerializedName("userAvatar")
	private String userAvatar;

	/**
	 * Transient, so Gson neither reads nor writes it; it is set by the nine-argument constructor
	 * or, for replies, by updateFromResponse.
	 */
	public transient byte sourceType;

	public interface CommentActionListener {
		public void onCommentLiked(Comment comment);
		public void onCommentDisliked(Comment comment);
		public void onCommentRated(Comment comment, int ratePos);
		public void onCommentReported(Comment comment);
	}

    public interface CommentLoadListener {
        public void onCommentLoaded(Comment comment);
        public void onCommentFailed(Comment comment);
    }

	public static void markLiked(long comId) {
		if (likedIds == null) likedIds = new ArrayList<Long>();

		likedIds.add(comId);
	}

	public static boolean isLiked(long comId) {
		// False until markLiked has been called at least once, because the list is only created
		// there.
		return !(likedIds == null) && likedIds.contains(comId);
	}

	public static void markDisliked(long comId) {
		if (dislikedIds == null) dislikedIds = new ArrayList<Long>();

		dislikedIds.add(comId);
	}

	/**
	 * Gives the string and list fields non-null defaults, so an instance built here starts with an
	 * empty reply list and empty strings.
	 */
	Comment() {
		this.commentId = 0;
		this.userId	= 0;
		this.articleId = 0;
		this.replyCount = 0;
		this.userType = 0;
		this.username = "";
		this.email = "";
		this.content = "";

		this.timestamp = 0;
		this.replies = new ArrayList<Comment>();
		this.deleted = 0;
		this.filtered = 0;
		this.userLikeState = 0;
		this.userDislikeState = 0;
		this.userAvatar = "";
	}

    public Comment( long commentId,
                    long userId,
                    long articleId,
                    String commentUsername,
                    String commentUserEmail,
                    String mComment,
                    long timestamp,
                    String avatar) {

        this.commentId = commentId;
        this.userId	= userId;
        this.articleId = articleId;
        this.username = commentUsername;
        this.email = commentUserEmail;

        this.content = mComment;
        this.timestamp = timestamp;

        this.replyCount = 0;
        this.userType = 0;
        this.replies = new ArrayList<Comment>();
        this.deleted = 0;
        this.filtered = 0;
        this.userLikeState = 0;
        this.userDislikeState = 0;
        this.userAvatar = avatar;
    }

	public Comment( long commentId,
					long userId,
					long articleId,
					String commentUsername,
					String commentUserEmail,
					String mComment,
					long timestamp,
					String avatar,
					byte from) {

        this(commentId, userId, articleId, commentUsername, commentUserEmail, mComment, timestamp, avatar);

		sourceType = from;

		// With source 1 the passed id is also stored as pollingId; articleId already holds it from
		// the delegated constructor, so both fields carry the same value. Any other source
		// reassigns articleId to the value it already has.
		switch (sourceType) {
		case 1: {// from polling
			pollingId = articleId;
		} break;
		default: {
			this.articleId = articleId;
		} break;
		}
	}

	public long getCommentId() {
		return commentId;
	}

	public long getParentId() {
		return parentId;
	}

	public long getUserId() {
		return userId;
	}

	public long getArticleId() {
		return articleId;
	}

	public long getPollingId() { return pollingId; }

	public int getReplyCount() { return replyCount; }

	public void addLikes(int value) { totalLikes += value; }

	public int getTotalLikes() {
		return totalLikes;
	}

	public void addDislikes(int value) { totalDislikes += value; }

	public int getTotalDislikes() {
		return totalDislikes;
	}

	public int getTotalReports() {
		return totalReports;
	}

	/**
	 * Only a value of exactly 1 counts; 0 or any other number reads as not deleted. isFiltered
	 * follows the same rule.
	 */
	public boolean isDeleted() {
		return deleted == 1;
	}

	public boolean isFiltered() {
		return filtered == 1;
	}

	public int getUserLikeState() { return userLikeState; }

	public void setUserLikeState(int state) { userLikeState = state; }

	public int getUserDislikeState() { return userDislikeState; }

	public void setUserDislikeState(int state) { userDislikeState = state; }

	/**
	 * Falls back to an empty string because Gson writes null into the field when the response has
	 * an explicit null for it.
	 */
	public String getUsername() {
		return username == null ? "" : username;
	}

	public int getUserType() {
		return userType;
	}

	private String getEmail() {
		return email == null ? "" : email;
	}

	public String getContent() {
		return content == null ? "" : content;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public List<Comment> getReplies() {
		return replies;
	}

	private void setSourceType(byte type) { sourceType = type; }

	public String getUserAvatar() { return userAvatar == null ? "" : userAvatar; }

	/**
	 * Returns EErrIllegalStructure when parsing fails, when the parsed comment id is 0, or when
	 * copying throws. It returns EErrAccessDenied when the parsed status code is 403, and EErrNone
	 * otherwise. For example, a body with id 12 and statusCode 403 still overwrites this comment's
	 * fields before reporting access denied, while a 403 body without an id stops at the id check.
	 */
	public ErrorCode updateFromResponse(Context ctx, String response, byte sourceType) {
		Comment JRoot = null;

		AnnotationExclusionStrategy strategy = new AnnotationExclusionStrategy();

		Gson gson = new GsonBuilder()
				.addDeserializationExclusionStrategy(strategy)
				.addSerializationExclusionStrategy(strategy).create();

		//first attempt at parsing using gson
		try {
			// getClass() makes Gson build the runtime type, so an ArticleComment also picks up its
			// article fields. If Gson returns null for empty input, the getCommentId call throws
			// here and the catch maps it to EErrIllegalStructure.
			JRoot = gson.fromJson(response, getClass());
            if (JRoot.getCommentId() == 0)
                return ErrorCode.EErrIllegalStructure;
		} catch (Exception ex) {
			AppLogger.log("JComment", "exception when parsing gson: " + ex.getMessage());
			ex.printStackTrace();
			return ErrorCode.EErrIllegalStructure;
		}

		try {
			if (JRoot != null) {
				statusCode = JRoot.statusCode;
                AppLogger.log("JComment", "status code: " + statusCode);

                status = JRoot.status;
                AppLogger.log("JComment", "status: " + status);

                totalComments = JRoot.totalComments;
                AppLogger.log("JComment", "total reply: " + totalComments);

				commentId = JRoot.getCommentId();
				AppLogger.log("JComment", "mCommentId: " + commentId);

				userId = JRoot.getUserId();
				AppLogger.log("JComment", "mUserId: " + userId);

				userType = JRoot.getUserType();
				AppLogger.log("JComment", "mUserType: " + userType);

				articleId = JRoot.getArticleId();
				AppLogger.log("JComment", "mArticleId: " + articleId);

				pollingId = JRoot.getPollingId();
				AppLogger.log("JComment", "mPollingId: " + pollingId);

				username = JRoot.getUsername();
				AppLogger.log("JComment", "mUserName: " + username);

				email = JRoot.getEmail();
				AppLogger.log("JComment", "mUserEmail: " + email);

				content = JRoot.getContent();

				timestamp = JRoot.getTimestamp();

				replyCount = JRoot.getReplyCount();

				deleted = JRoot.isDeleted() ? 1 : 0;

				filtered = JRoot.isFiltered() ? 1 : 0;

				userAvatar = JRoot.getUserAvatar();

				// The reply list is cleared and refilled in place because the field is final. Each
				// reply gets the caller's sourceType, since that field is transient and never
				// comes from JSON. After the loop the replies go to CommentStore.saveComments,
				// which overwrites their like and dislike states with the stored ones.
				if (replies != null) {
					replies.clear();

					List<Comment> replyList = JRoot.getReplies();

					if (replyList != null) {
						for (Comment rep : replyList) {
							rep.setSourceType(sourceType);
							replies.add(rep);
						}
					}
				}
			}

            // apply the stored user like/dislike status to the replies
            CommentStore.getInstance(ctx).saveComments(replies);
		} catch (Exception ex) {
			AppLogger.log("JComment", "exception when parsing manual: " + ex.getMessage());
			ex.printStackTrace();

			return ErrorCode.EErrIllegalStructure;
		}

		return JRoot != null && JRoot.statusCode == 403 ? ErrorCode.EErrAccessDenied : ErrorCode.EErrNone;
	}
}
