/*
 * Shows a ranked list of commentators in a RecyclerView, where the rank is the row position plus
 * one. Each row shows the user's name, the liked and posted comment counts with localized
 * suffixes, and an avatar. The list passed to the constructor is kept and later refilled in place
 * by setCommentators, so the caller and the adapter share it. The click listener is attached only
 * when holders are created, so setClickListener has to be called before the list is first laid
 * out.
 */
package id.co.quavinia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import id.co.quavinia.core.Commentator;
import id.co.quavinia.ui.component.JCircleImageView;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;

import java.util.List;
import java.util.Locale;

import technology.mainspring.babenews.R;

@SuppressLint("SimpleDateFormat")
public class CommentatorAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, not copied; getCommentators hands back this same list.
     */
    private final List<Commentator> commentators;
    private final Context context;
    /**
     * May be null, in which case rows are created without a click listener.
     */
    private View.OnClickListener clickListener;

    public CommentatorAdapter(Context context, List<Commentator> commentators) {
        this.context = context;
        this.commentators = commentators;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_top_commentator, null);
        // Only views created after setClickListener pick up the listener; existing holders keep
        // whichever one was set when they were made.
        view.setOnClickListener(clickListener);
        return new CommentatorHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CommentatorHolder commentHolder = (CommentatorHolder) holder;
        Commentator item = commentators.get(position);

        // A null entry is skipped, so its row keeps whatever a recycled holder showed before.
        if (item != null) {
            // Rank is 1-based: position 0 shows "1".
            commentHolder.rankView.setText(String.valueOf(position + 1));
            commentHolder.ownerNameView.setText(item.getUserName());

            String likeAlias = context.getResources().getString(R.string.txt_comment_liked_suffix);
            // The count is boxed as a Long for the %d format; for example, 12 liked comments
            // become "12" followed by a space and the liked suffix.
            commentHolder.likeCountView.setText(String.format(Locale.getDefault(), "%d %s", Long.valueOf(item.getCommentsLiked()), likeAlias));

            String postAlias = context.getResources().getString(R.string.txt_comment_posted_suffix);
            commentHolder.commentCountView.setText(String.format(Locale.getDefault(), "%d %s", Long.valueOf(item.getTotalComments()), postAlias));

            // The avatar is only loaded when image loading is on; otherwise a recycled holder
            // shows the default one.
            commentHolder.avatarView.setFixedSize(R.drawable.ic_user_default);
            if (Managers.getPrefManager().shouldShowPic()) {
                ImageLoader.loadImage(context, item.getUserPicUrl(),
                        commentHolder.avatarView, ImageLoader.ImageType.KAvatarPicture);
            }

            // Text scale is applied after all the text has been set.
            commentHolder.bind();
        }
    }

    @Override
    public int getItemCount() {
        return commentators.size();
    }

    public List<Commentator> getCommentators() {
        return commentators;
    }

    public void setCommentators(List<Commentator> items) {
        // A null list is ignored and leaves the current items and display unchanged.
        if (items != null) {
            // Refilled in place because the field is final and is the same list the caller passed
            // in.
            commentators.clear();
            commentators.addAll(items);
            notifyDataSetChanged();
        }
    }

    private class CommentatorHolder extends RecyclerView.ViewHolder {
        final JTextView ownerNameView;
        final JTextView rankView;
        final JTextView likeCountView;
        final JTextView commentCountView;
        final JCircleImageView avatarView;

        public CommentatorHolder(View view) {
            super(view);
            ownerNameView = (JTextView) view.findViewById(R.id.txtCommentOwner);
            rankView = (JTextView) view.findViewById(R.id.txtRank);
            likeCountView = (JTextView) view.findViewById(R.id.txtCommentLike);
            commentCountView = (JTextView) view.findViewById(R.id.txtCommentCount);
            avatarView = (JCircleImageView) view.findViewById(R.id.imgUserAvatar);
        }

        /**
         * Reapplies the text scale to the four text views; the avatar is not touched.
         */
        public void bind() {
            ownerNameView.applyTextScale();
            rankView.applyTextScale();
            likeCountView.applyTextScale();
            commentCountView.applyTextScale();
        }
    }
}
