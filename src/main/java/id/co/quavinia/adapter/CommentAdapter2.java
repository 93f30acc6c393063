/*
 * Fills a ListView with comments, each shown beside the article it belongs to: commenter, text,
 * time, like, dislike and report counts, article title, publisher and comment count. Rows reuse
 * inflated views through a holder kept in the view tag. Every field is rewritten on each bind so
 * recycled rows carry nothing over. Whether an avatar or article thumbnail appears depends on the
 * shared picture preference. Row height is then fitted to the text line heights so rows with and
 * without a thumbnail have a set size.
 */
package id.co.quavinia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.co.quavinia.core.ArticleComment;
import id.co.quavinia.ui.component.JCircleImageView;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;

import java.util.List;

import technology.mainspring.babenews.R;

@SuppressLint("SimpleDateFormat")
public class CommentAdapter2 extends BaseAdapter {
	/**
	 * View type ids must stay within 0 to getViewTypeCount() - 1, which is 2 here.
	 */
	private final int typeNormal = 0;
	private final int typeTop = 1;

	private final Context context;
	private final List<ArticleComment> comments;

	/**
	 * Only changes the type reported for position 0.
	 */
	private boolean hasTopComment = false;

	public CommentAdapter2(Context context, List<ArticleComment> comments, boolean hasTopComment) {
		this.context = context;
		this.comments = comments;
		this.hasTopComment = hasTopComment;
	}

	@Override
	public Object getItem(int position) {
		return getCommentAt(position);
	}

	public ArticleComment getCommentAt(int index) {
		return comments.get(index);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the comment's own id rather than its position.
		return getCommentAt(position).getCommentId();
	}

	@Override
	public int getItemViewType(int position) {
		// With hasTopComment true, position 0 reports typeTop (1) and all others typeNormal (0);
		// with it false every row is typeNormal.
		return (hasTopComment && position == 0) ? typeTop : typeNormal;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public List<ArticleComment> getComments() {
		return comments;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list asks for no rows.
		return (comments == null) ? 0 : comments.size();
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		final ArticleComment comment = getCommentAt(position);
		final int type = getItemViewType(position);

		CommentViewHolder holder;
		if (convertView == null) {
			final LayoutInflater inflater =
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Both view types inflate this same layout.
			convertView = inflater.inflate(R.layout.list_top_comment, null);

			holder = new CommentViewHolder();
			holder.container = (LinearLayout) convertView.findViewById(R.id.llContainer);
			holder.ownerView = (JTextView) convertView.findViewById(R.id.txtCommentOwner);
			holder.verifiedView = (JTextView) convertView.findViewById(R.id.txtVerified);
			holder.timeView = (JTextView) convertView.findViewById(R.id.txtCommentTime);
			holder.commentView = (JTextView) convertView.findViewById(R.id.txtComment);
			holder.likeCountView = (TextView) convertView.findViewById(R.id.txtCommentLikeCount);
			holder.dislikeCountView = (TextView) convertView.findViewById(R.id.txtCommentDislikeCount);
			holder.reportCountView = (TextView) convertView.findViewById(R.id.txtCommentReportCount);
			holder.articleTitleView = (TextView) convertView.findViewById(R.id.txtArticleTitle);
			holder.pubDateView = (TextView) convertView.findViewById(R.id.txtPubDate);
			holder.publisherView = (TextView) convertView.findViewById(R.id.txtPublisher);
			holder.commentCountView = (TextView) convertView.findViewById(R.id.txtCommentCount);
			holder.commentCountLayout = (LinearLayout) convertView.findViewById(R.id.llCommentCount2);
			holder.commentCount2View = (TextView) convertView.findViewById(R.id.txtCommentCount2);
			holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.imgLayout);
			holder.newsImage = (ImageView) convertView.findViewById(R.id.imgNewsPic);
			holder.avatarView = (JCircleImageView) convertView.findViewById(R.id.imgUserAvatar);

			// The holder rides on the view's tag, so a recycled convertView skips all the
			// findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (CommentViewHolder)convertView.getTag();
		}

		try {
			// Timestamps are in seconds. The cast applies before the multiplication, so the
			// product is computed as a long; 1700000000 × 1000 would overflow an int.
			holder.timeView.setText(
					AppUtils.getTimeAgo(context, (long) comment.getTimestamp() * 1000));

			holder.pubDateView.setText(" | " +
					AppUtils.getTimeAgo(
							context,
							(long) comment.getArticleTimestamp() * 1000));
		} catch (Exception e) {
			// On any failure both time fields are cleared, so a recycled row never shows another
			// comment's time.
			holder.timeView.setText("");
			holder.pubDateView.setText("");
			e.printStackTrace();
		}

		holder.ownerView.setText(comment.getUsername());
		holder.commentView.setText(comment.getContent());
		// Counts are turned into strings first, because TextView.setText(int) would treat a bare
		// number as a string resource id.
		holder.likeCountView.setText("" + comment.getTotalLikes());
		holder.dislikeCountView.setText("" + comment.getTotalDislikes());
		holder.reportCountView.setText("" + comment.getTotalReports());
		holder.articleTitleView.setText(comment.getArticleTitle());
		holder.publisherView.setText(comment.getPublisherName());
		holder.commentCountView.setText("" + comment.getArticleComments());
		holder.commentCount2View.setText("" + comment.getArticleComments());

		// Both branches set a style, since a recycled row may still carry the previous comment's
		// highlight.
		if (comment.isHighlighted()) {
			holder.commentView.setTextStyle((byte) 3);
		} else {
			holder.commentView.resetTextStyle();
		}

		// The avatar shows only when pictures are enabled. The default drawable is set before the
		// load, so a slow load shows that drawable rather than a previous user's face.
		if (Managers.getPrefManager().shouldShowPic()) {
			holder.avatarView.setVisibility(View.VISIBLE);
			holder.avatarView.setFixedSize(R.drawable.ic_user_default);
			ImageLoader.loadImage(context, comment.getUserAvatar(), holder.avatarView,
					ImageLoader.ImageType.KAvatarPicture);
		} else {
			holder.avatarView.setVisibility(View.GONE);
		}

		// User type 1 gets a green name and the verified badge; every other value gets an orange
		// name with the badge hidden.
		switch (comment.getUserType()) {
			case 1:
				holder.ownerView.setTextColor(ContextCompat.getColor(context, R.color.JTGreenSolid));
				holder.verifiedView.setVisibility(View.VISIBLE);
				break;
			default:
				holder.ownerView.setTextColor(ContextCompat.getColor(context, R.color.JTOrangeBold));
				holder.verifiedView.setVisibility(View.GONE);
				break;
		}

		// TextUtils.isEmpty covers null, so equals is never called on null. A literal "null"
		// string also counts as no image.
		if (! TextUtils.isEmpty(comment.getArticleImage())
				&& Managers.getPrefManager().shouldShowPic()
				&& ! comment.getArticleImage().equals("null")) {
			holder.imageLayout.setVisibility(View.VISIBLE);
			// Either the thumbnail block or the second comment-count block is visible, never both.
			holder.commentCountLayout.setVisibility(View.GONE);
			ImageLoader.loadImage(context, comment.getArticleImage(), holder.newsImage,
					ImageLoader.ImageType.KArticleList);
			holder.resizeImage();
		} else {
			holder.imageLayout.setVisibility(View.GONE);
			holder.commentCountLayout.setVisibility(View.VISIBLE);
			holder.resizeContainer();
		}

		return convertView;
	}

	private class CommentViewHolder {
		LinearLayout container;
		JTextView ownerView;
		JTextView verifiedView;
		JTextView timeView;
		JTextView commentView;
		TextView likeCountView;
		TextView dislikeCountView;
		TextView reportCountView;
		TextView articleTitleView;
		TextView pubDateView;
		TextView publisherView;
		TextView commentCountView;
		LinearLayout commentCountLayout;
		TextView commentCount2View;
		RelativeLayout imageLayout;
		ImageView newsImage;
		JCircleImageView avatarView;

		/**
		 * Skips resizing when the computed height is zero or less, such as before any text metrics
		 * exist.
		 */
		void resizeContainer() {
			if (computeHeight() > 0) {
				container.getLayoutParams().height = computeHeight();
				container.requestLayout();
			}
		}

		/**
		 * The thumbnail is made square, with each side equal to the row height.
		 */
		void resizeImage() {
			resizeContainer();
			newsImage.getLayoutParams().width = computeHeight();
			newsImage.getLayoutParams().height = computeHeight();
			newsImage.requestLayout();
		}

		/**
		 * Height is three title lines plus one publisher line and one date line, plus size10
		 * divided by the screen density. Example: line heights 20, 18 and 18 with size10 resolving
		 * to 20 px at density 2 give 60 + 18 + 18 + 10 = 106 px.
		 */
		int computeHeight() {
			return articleTitleView.getLineHeight() * 3
					+ publisherView.getLineHeight()
					+ pubDateView.getLineHeight()
					+ (int) (context.getResources().getDimension(R.dimen.size10)
					/ context.getResources().getDisplayMetrics().density);
		}
	}
}
