/*
 * Extends the comment list with an extra header row at position 0 that shows the text of one
 * parent comment, with its profile details hidden and replies suppressed. Every other position
 * falls through to CommentAdapter. The position helpers and the comment count are shifted by one,
 * so callers of the base API see the extra row.
 */
package id.co.quavinia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import id.co.quavinia.core.Comment;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.component.JTextView;

import technology.mainspring.babenews.R;

@SuppressLint("SimpleDateFormat")
public class CommentHeaderAdapter extends CommentAdapter {

    /**
     * View type reserved for the header row; it must not clash with any type the base adapter
     * returns for later positions.
     */
    private final int headerViewType = 101;
    private final Comment comment;

    public CommentHeaderAdapter(Activity activity, JNewsContent babe, Comment.CommentActionListener listener, String source, Comment comment) {
        super(activity, babe, listener, source);

        this.comment = comment;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return headerViewType;
        }

        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // The base holder is created first for every type, including the header type, and is only
        // replaced when the type is the header.
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, type);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (type) {
            case headerViewType: {
                View view = inflater.inflate(R.layout.part_reply_list_header, null);
                // The header reuses CommentAdapter's FooterHolder, which is what lets bindFooter
                // cast to it and read its footerView.
                holder = new id.co.quavinia.adapter.CommentAdapter.FooterHolder(view);
                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == headerViewType) {
            // The header is filled from the comment passed to the constructor, not from the
            // adapter's list items.
            bindFooter(holder);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    private void bindFooter(RecyclerView.ViewHolder holder) {
        FooterHolder footerHolder = (FooterHolder) holder;

        View view = footerHolder.footerView;
        LinearLayout llProfileDetail = (LinearLayout) view.findViewById(R.id.llProfileDetail);

        JTextView txtComment = (JTextView) view.findViewById(R.id.txtComment);
        txtComment.setText(comment.getContent());

        llProfileDetail.setVisibility(View.GONE);
    }

    @Override
    protected boolean isReplyHidden() {
        return true;
    }

    // The header occupies position 0, so list positions are shifted by one.
    @Override
    public int toItemPosition(int comment) {
        // Example: list position 3 maps to comment index 2.
        return comment - 1;
    }

    @Override
    public int indexOfComment(Comment comment) {
        // One is added to skip past the header row; a comment absent from buildMergedItems gives
        // -1 + 1 = 0.
        return buildMergedItems().indexOf(comment) + 1;
    }

    @Override
    public int countComments() {
        // The header is counted as one more entry.
        return super.countComments() + 1;
    }
}
