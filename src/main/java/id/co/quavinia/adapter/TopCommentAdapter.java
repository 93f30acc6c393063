/*
 * Shows a list of ArticleComment objects as RecyclerView rows. getItemViewType picks the row type:
 * when isPinnedFirst is set, position 0 becomes an empty header view and is never bound, and every
 * other position is a comment row. Comment rows are filled by bindComment, which sets the texts
 * and styles, shows or hides the avatar and article picture, resizes the row from
 * computeImageHeight, and ends with refreshTexts. The click listener is read when a holder is
 * created, so setOnItemClickListener must be called before the rows are first built. setComments
 * clears and refills the list passed to the constructor, so the caller's list object changes too.
 */
package id.co.quavinia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import id.co.quavinia.core.ArticleComment;
import id.co.quavinia.ui.component.JCircleImageView;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;

import java.util.List;

import technology.mainspring.babenews.R;

@SuppressLint("SimpleDateFormat")
public class TopCommentAdapter extends RecyclerView.Adapter {

	private final Context             context;

	private final List<ArticleComment> comments;

	/**
	 * Both type ids are constant-initialised final fields, which makes them constant expressions
	 * that the switch case labels can use.
	 */
	private final int                 typeComment   = 0;
	private final int                 typeHeader   = 1;

	private View.OnClickListener      itemClickListener;

	/**
	 * When true, getItemCount still counts comments.get(0), but that comment is never displayed
	 * because position 0 is the blank header.
	 */
	private boolean                   isPinnedFirst = false;

	public TopCommentAdapter(Context context,
			List<ArticleComment> itemsList,
			boolean isPinnedFirst) {
		this.context = context;
		comments = itemsList;
		this.isPinnedFirst = isPinnedFirst;
	}

	@Override
	public int getItemCount() {
		return comments.size();
	}

	public void setOnItemClickListener(View.OnClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder holder = null;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mainContainer = null;

		switch (viewType) {
		// Comment rows get a full holder; the header type gets an empty placeholder view.
		case typeComment:
			mainContainer = inflater.inflate(R.layout.list_top_comment,
					null);
			// The listener is captured here, so changing it later does not reach rows that were
			// already created.
			mainContainer.setOnClickListener(itemClickListener);
			holder = new CommentViewHolder(mainContainer);
			break;
		case typeHeader:
			// RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the blank
			// header view.
			holder = new RecyclerView.ViewHolder(new View(context)) {
			};
			break;
		
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
			int position) {
		// Header positions fall through to default and are never bound.
		switch (getItemViewType(position)) {
		case typeComment:
			bindComment(viewHolder, position);
			break;

		default:
			break;
		}
	}

	private void bindComment(RecyclerView.ViewHolder viewHolder, int position) {
		CommentViewHolder holder = (CommentViewHolder) viewHolder;
		ArticleComment comment = comments.get(position);

		// Display date and time
		try {
			// Multiplying by 1000L does the scaling in long arithmetic, so a value like
			// 1,700,000,000 becomes 1,700,000,000,000 without int overflow.
			holder.timeView
					.setText(AppUtils.getTimeAgo(context, comment.getTimestamp() * 1000L));
			holder.pubDateView.setText(" | " + AppUtils.getTimeAgo(context, comment.getArticleTimestamp() * 1000L));
		} catch (Exception ex) {
			// On any failure both time fields are blanked, so a recycled row does not keep the
			// previous comment's times.
			holder.timeView.setText("");
			holder.pubDateView.setText("");
			ex.printStackTrace();
		}

		holder.ownerView.setText(comment.getUsername()); //name
		holder.contentView.setText(comment.getContent()); // comment
		// Concatenating with an empty string turns each numeric count into text before it is set.
		holder.likeCountView.setText(comment.getTotalLikes() + ""); // like
		holder.dislikeCountView.setText(comment.getTotalDislikes() + ""); // dislike
		holder.reportCountView.setText(comment.getTotalReports() + ""); // report
		holder.articleTitleView.setText(comment.getArticleTitle());
		holder.publisherView.setText(comment.getPublisherName());
		holder.commentCountView.setText(comment.getArticleComments() + "");
		holder.commentCount2View.setText(comment.getArticleComments() + "");
		// The style is reset in the else branch so a recycled row does not keep the highlight from
		// an earlier comment.
		if (comment.isHighlighted() == true)
			holder.contentView.setTextStyle((byte) 3);
		else
			holder.contentView.resetTextStyle();

		// The avatar gets its default drawable first, and then ImageLoader is asked to load the
		// user's picture into it; when pictures are disabled the avatar is removed from the
		// layout.
		if (Managers.getPrefManager().shouldShowPic()) {
			holder.avatarView.setVisibility(View.VISIBLE);
			holder.avatarView.setFixedSize(R.drawable.ic_user_default);
			ImageLoader.loadImage(context, comment.getUserAvatar(),
					holder.avatarView, ImageLoader.ImageType.KAvatarPicture);
		} else {
			holder.avatarView.setVisibility(View.GONE);
		}

		// User type 1 gets a green name and the verified label; any other value gets orange and
		// hides the label.
		switch (comment.getUserType()) {
		case 1:
			holder.ownerView.setTextColor(ContextCompat.getColor(context,
					R.color.JTGreenSolid));
			holder.verifiedView.setVisibility(View.VISIBLE);
			break;
		default:
			holder.ownerView.setTextColor(ContextCompat.getColor(context,
					R.color.JTOrangeBold));
			holder.verifiedView.setVisibility(View.GONE);
			break;
		}

		// Show the article picture when there is one and images are enabled
		if (!TextUtils.isEmpty(comment.getArticleImage()) && Managers.getPrefManager().shouldShowPic()) {
			// A picture value that is the literal text "null" is treated the same as no picture,
			// so the comment-count block is shown instead.
			if (!comment.getArticleImage().equals("null")) {
				holder.imageLayout.setVisibility(View.VISIBLE);
				holder.commentCountLayout.setVisibility(View.GONE);

				// Loading article picture
				ImageLoader.loadImage(context, comment.getArticleImage(),
						holder.newsImageView, ImageLoader.ImageType.KArticleList);

				// With a picture, the row height and a square image are both sized from
				// computeImageHeight; without one, only the container height is set.
				holder.adjustImageSize();
			} else {
				holder.imageLayout.setVisibility(View.GONE);
				holder.commentCountLayout.setVisibility(View.VISIBLE);

				holder.adjustContainerHeight();
			}
		} else {
			holder.imageLayout.setVisibility(View.GONE);
			holder.commentCountLayout.setVisibility(View.VISIBLE);

			holder.adjustContainerHeight();
		}

		// Text scaling runs last, after every text has been set for this row.
		holder.refreshTexts();
	}

	@Override
	public int getItemViewType(int position) {
		if (isPinnedFirst) {
			if (position == 0) {
				return typeHeader;
			} else {
				return typeComment;
			}
		}

		return typeComment;
	}

	public List<ArticleComment> getComments() {
		return comments;
	}

	public void setComments(List<ArticleComment> paramObject) {
		if (paramObject != null) {
			comments.clear();
			comments.addAll(paramObject);
			notifyDataSetChanged();
		}
	}

	private class CommentViewHolder extends RecyclerView.ViewHolder {

		final LinearLayout     container;
		final JTextView        ownerView;
		final JTextView        verifiedView;
		final JTextView        timeView;
		final JTextView        contentView;
		final JTextView        likeCountView;
		final JTextView        dislikeCountView;
		final JTextView        reportCountView;

		final JTextView        articleTitleView;
		final JTextView        pubDateView;
		final JTextView        publisherView;
		final JTextView        commentCountView;
		final LinearLayout     commentCountLayout;
		final JTextView        commentCount2View;
		final RelativeLayout   imageLayout;
		final ImageView        newsImageView;
		final JCircleImageView avatarView;

		public CommentViewHolder(View itemView) {
			super(itemView);

			container = (LinearLayout) itemView
					.findViewById(R.id.llContainer);
			ownerView = (JTextView) itemView
					.findViewById(R.id.txtCommentOwner);
			verifiedView = (JTextView) itemView
					.findViewById(R.id.txtVerified);
			timeView = (JTextView) itemView
					.findViewById(R.id.txtCommentTime);
			contentView = (JTextView) itemView
					.findViewById(R.id.txtComment);
			likeCountView = (JTextView) itemView
					.findViewById(R.id.txtCommentLikeCount);
			dislikeCountView = (JTextView) itemView
					.findViewById(R.id.txtCommentDislikeCount);
			reportCountView = (JTextView) itemView
					.findViewById(R.id.txtCommentReportCount);

			articleTitleView = (JTextView) itemView
					.findViewById(R.id.txtArticleTitle);
			pubDateView = (JTextView) itemView
					.findViewById(R.id.txtPubDate);
			publisherView = (JTextView) itemView
					.findViewById(R.id.txtPublisher);
			commentCountView = (JTextView) itemView
					.findViewById(R.id.txtCommentCount);
			commentCountLayout = (LinearLayout) itemView
					.findViewById(R.id.llCommentCount2);
			commentCount2View = (JTextView) itemView
					.findViewById(R.id.txtCommentCount2);
			imageLayout = (RelativeLayout) itemView
					.findViewById(R.id.imgLayout);
			newsImageView = (ImageView) itemView
					.findViewById(R.id.imgNewsPic);

			avatarView = (JCircleImageView) itemView
					.findViewById(R.id.imgUserAvatar);
		}

		void refreshTexts() {
			ownerView.applyTextScale();
			verifiedView.applyTextScale();
			timeView.applyTextScale();
			contentView.applyTextScale();
			likeCountView.applyTextScale();
			dislikeCountView.applyTextScale();
			reportCountView.applyTextScale();
			articleTitleView.applyTextScale();
			pubDateView.applyTextScale();
			publisherView.applyTextScale();
			commentCountView.applyTextScale();
			commentCount2View.applyTextScale();
		}

		/**
		 * A height is applied only when it is positive; otherwise the container keeps whatever
		 * height it already had, possibly from a previous binding.
		 */
		void adjustContainerHeight() {
			if (computeImageHeight() > 0) {
				container.getLayoutParams().height = computeImageHeight();
				container.requestLayout();
			}
		}

		/**
		 * The news image is made square, with each side equal to the computed row height.
		 */
		void adjustImageSize() {
			adjustContainerHeight();
			newsImageView.getLayoutParams().width = computeImageHeight();
			newsImageView.getLayoutParams().height = computeImageHeight();
			newsImageView.requestLayout();
		}

		/**
		 * Three title lines plus one publisher line and one date line, plus the size10 dimension
		 * divided by screen density. For example, line heights of 40, 30 and 30 with size10 at 20
		 * px and density 2 give 120 + 30 + 30 + 10 = 190.
		 */
		int computeImageHeight() {
			return articleTitleView.getLineHeight() * 3
					+ publisherView.getLineHeight()
					+ pubDateView.getLineHeight()
					+ (int) ((context.getResources().getDimension(R.dimen.size10) / context
							.getResources().getDisplayMetrics().density));
		}
	}
}
