/*
 * Shows one list that mixes a news item's comments with native ads, plus an optional load-more
 * footer, and handles what the user does to each comment. Each ad carries a slot position in the
 * combined list. The comment list and the ad list are stored apart, and every row index is turned
 * into an ad or a comment by counting how many ads sit at or before it. Callers fill the lists
 * with updateItems or addNewItems and toggle the footer with setShowLoadMore. Click handling
 * depends on whether the session has a token: without one, each tap goes to the action listener as
 * a numeric type; with one, the adapter toggles likes and dislikes locally, opens the report
 * dialog, or passes deletes, replies and profile taps on.
 */
package id.co.quavinia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import id.co.talmetec.event.payload.Property;
import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.Comment;
import id.co.quavinia.core.CommentStore;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.BaseDialogActivity;
import id.co.quavinia.ui.activity.ProfilePagerActivity;
import id.co.quavinia.ui.component.JCircleImageView;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import technology.mainspring.babenews.R;

@SuppressLint("SimpleDateFormat")
public class CommentAdapter extends RecyclerView.Adapter {
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; the four
     * values must stay distinct.
     */
    private final int viewTypeFooter = 0;
    private final int viewTypeAd = 1;
    private final int viewTypeActive = 10;
    private final int viewTypeDeleted = 11;
    private final Comment.CommentActionListener actionListener;
    /**
     * Comments in display order with no ads among them; row positions are mapped onto this list by
     * getCommentAt.
     */
    private final List<Comment> comments;
    /**
     * Ads whose getPosition() is the row slot they fill in the merged list; sortAds keeps them in
     * descending position order after every change.
     */
    private final List<JAdsContent> ads;
    /**
     * Application context, used for strings, colours, tracking and the comment store; inflation
     * and starting activities use the activity instead.
     */
    private final Context context;
    private final AppSettings session;
    /**
     * Analytics location tag; when it is empty, the per-comment like and dislike events are not
     * sent.
     */
    private final String location;
    /**
     * Article the comments belong to; it may be null, in which case the article-level tracking
     * calls are skipped.
     */
    private final JNewsContent news;
    final Activity activity;
    /**
     * Whether the footer row is present; it adds exactly one row after all comment and ad rows.
     */
    private boolean loadMoreShown;

    public CommentAdapter(Activity activity, JNewsContent news, Comment.CommentActionListener actionListener, String location) {
        this.activity = activity;
        // The application context is kept so that the long-lived tracking and store calls do not
        // hold the activity.
        this.context = activity.getApplicationContext();
        this.news = news;

        this.comments = new ArrayList<Comment>();
        this.ads = new ArrayList<JAdsContent>();

        this.session = Managers.getPrefManager();
        this.actionListener = actionListener;
        this.loadMoreShown = false;
        this.location = location;

        setupAnimations();
    }

    final private void setupAnimations() {
        // define animation for 0.8x ads height/width
        final Animation animScale = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        animScale.setInterpolator(new LinearInterpolator());
        animScale.setFillAfter(true);
        animScale.setDuration(65);
        animScale.setStartOffset(0);

        // define animation for 1.25x ads height/width
        final Animation animSize = new ScaleAnimation(1.0f, 1.25f, 1.0f, 1.25f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        animSize.setInterpolator(new AccelerateInterpolator());
        animSize.setFillAfter(true);
        animSize.setDuration(65 + animScale.getDuration());
        animSize.setStartOffset(animScale.getDuration());

        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(animScale);
        animSet.addAnimation(animSize);
        animSet.setFillAfter(false);
    }

    /**
     * Replaces both lists with copies of the given ones and redraws everything; the ads are
     * re-sorted because countComments relies on descending positions.
     */
    public void updateItems(List<Comment> comments, List<JAdsContent> ads) {
        if (this.comments != null) {
            this.comments.clear();
            this.comments.addAll(comments);
        }

        if (this.ads != null) {
            this.ads.clear();
            this.ads.addAll(ads);
            sortAds(this.ads);
        }

        notifyDataSetChanged();
    }

    /**
     * Appends a further page. Comments already present (by equals) are dropped, and so is any ad
     * whose position an existing ad already holds. Then one row is filled per step, starting at
     * the current row count: the row gets the queued ad for that position if there is one,
     * otherwise the next new comment. Each filled row is reported to the RecyclerView. The loop
     * stops when the new comments run out, so ads queued for positions past the last filled row
     * are not added.
     */
    public void addNewItems(List<Comment> comments, List<JAdsContent> ads) {
        // collect the comments and ads to be added to the current lists
        Queue<Comment> newComments = new LinkedList<Comment>();
        Queue<JAdsContent> newAds = new LinkedList<JAdsContent>();

        for (Iterator<Comment> commentIterator = comments.iterator();
             commentIterator.hasNext();) {
            Comment comment = commentIterator.next();
            // contains relies on Comment.equals, so duplicates are decided by whatever equality
            // Comment defines.
            if (!this.comments.contains(comment)) {
                newComments.add(comment);
            }
        }

        for (Iterator<JAdsContent> adsContentIterator = ads.iterator();
             adsContentIterator.hasNext();) {
            JAdsContent adsContent = adsContentIterator.next();
            boolean exists = false;

            for (Iterator<JAdsContent> adsContentIterator1 = this.ads.iterator();
                 adsContentIterator1.hasNext();) {
                JAdsContent adsContent1 = adsContentIterator1.next();
                // The new ad is queued only when no current ad holds the same position. When the
                // current ad list is empty the inner loop never runs, so the ad is queued.
                if (adsContent.getAdsAttribute().getPosition() == adsContent1.getAdsAttribute().getPosition()) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                newAds.add(adsContent);
            }
        }
        // add new items to list, and update the lists (ads and comments)
        int p = countComments();

        while (newComments.size() > 0) {
            boolean isIn = false;

            for (Iterator<JAdsContent> adsIterator = newAds.iterator();
                 adsIterator.hasNext();) {
                JAdsContent ad = adsIterator.next();

                // The second check keeps an ad from being placed beyond the rows that already
                // exist.
                if (ad.getAdsAttribute().getPosition() == p &&
                        ad.getAdsAttribute().getPosition() <= countComments()) {
                    this.ads.add(ad);
                    isIn = true;
                    break;
                }
            }

            if (!isIn) {
                // The comment is taken from the queue only when no ad claimed this row, so an ad
                // slot pushes the comment to the next step.
                this.comments.add(newComments.poll());
            }

            sortAds(this.ads);
            // The insert is reported at the row that was just filled; p then moves to the next.
            notifyItemInserted(p++);
        }
    }

    /**
     * Sorts by position, highest first; the comparator returns 1 when the first ad has the lower
     * position.
     */
    private void sortAds(List<JAdsContent> ads) {
        Collections.sort(ads, new Comparator<JAdsContent>() {
            @Override
            public int compare(JAdsContent adsContent, JAdsContent adsContent2) {
                if (adsContent.getAdsAttribute().getPosition() < adsContent2.getAdsAttribute().getPosition()) {
                    return 1;
                } else if (adsContent.getAdsAttribute().getPosition() == adsContent2.getAdsAttribute().getPosition()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * Row count is the merged comment-and-ad rows plus one when the load-more footer is shown.
     */
    @Override
    public int getItemCount() {
        int comments = countComments();
        return comments + (loadMoreShown ? 1 : 0);
    }

    /**
     * Counts merged rows: all comments plus those ads that still fall inside the list. Walking the
     * ads from the highest position down, an ad is left out when its position is at or beyond the
     * current total minus the ads already left out. Example: 3 comments, ads at 5 and 1: the total
     * is 5; ad 5 is left out (5 >= 5), ad 1 stays (1 < 4), giving 4 rows: comment, ad, comment,
     * comment.
     */
    int countComments() {
        int ads = 0;
        for (JAdsContent content : this.ads) {
            // The threshold shrinks with each ad left out, which is why the descending order from
            // sortAds matters here.
            ads = content.getAdsAttribute().getPosition() >= this.comments.size() + this.ads.size() - ads ?
                    ads + 1 : ads;
        }
        return this.comments.size() + this.ads.size() - ads;
    }

    /**
     * Rebuilds the rows as a list of comments and ads. It walks slot numbers from 0, and at each
     * slot puts the ad for that slot if one exists, otherwise the next comment. It stops once the
     * comments are used up, so ads at or after the end are not included. A new list is built on
     * every call.
     */
    List<Object> buildMergedItems() {
        List<Object> result = new ArrayList<Object>();

        // initialize comments queue
        Queue<Comment> comments = new LinkedList<Comment>();
        comments.addAll(this.comments);

        int c = 0;
        while (comments.size() > 0) {
            boolean isIn = false;

            for (Iterator<JAdsContent> adsContentIterator = ads.iterator();
                 adsContentIterator.hasNext();) {
                JAdsContent ad = adsContentIterator.next();
                // At most one ad is placed per slot; break stops at the first match.
                if (ad.getAdsAttribute().getPosition() == c) {
                    result.add(ad);
                    isIn = true;
                    break;
                }
            }

            if (!isIn) {
                result.add(comments.poll());
            }
            // The slot counter advances for ads and comments alike, so ad positions count rows
            // rather than comments.
            c++;
        }

        return result;
    }

    /**
     * obtain comment at a position in current itemCount
     * <b>without counting load more button</b>.
     */
    private Comment getCommentAt(int position) {
        int i = position;
        // Each ad at or before the row shifts the comment index back by one. Example: ads at 1 and
        // 4, row 3 gives comment index 2. The row must not itself be an ad slot.
        for (Iterator<JAdsContent> iterator = this.ads.iterator(); iterator.hasNext(); ) {
            JAdsContent content = iterator.next();
            if (content.getAdsAttribute().getPosition() <= position) {
                i--;
            }
        }
        return this.comments.get(i);
    }

    /**
     * Linear scan for the ad whose position equals the row; returns null when that row holds no
     * ad.
     */
    private JAdsContent getAdAt(int position) {
        for (Iterator<JAdsContent> iterator = this.ads.iterator(); iterator.hasNext(); ) {
            JAdsContent content = iterator.next();
            if (content.getAdsAttribute().getPosition() == position) {
                return content;
            }
        }
        return null;
    }

    /**
     * The footer check uses the raw adapter position because the footer sits after every merged
     * row. Ad and comment checks use the mapped index from toItemPosition.
     */
    @Override
    public int getItemViewType(int position) {
        int index = toItemPosition(position);
        if (loadMoreShown && position == countComments()) {
            return viewTypeFooter;
        }
        for (Iterator<JAdsContent> iterator = ads.iterator(); iterator.hasNext(); ) {
            JAdsContent content = iterator.next();
            if (content.getAdsAttribute().getPosition() == index) {
                return viewTypeAd;
            }
        }
        Comment comment = getCommentAt(index);
        // A comment counts as active unless it is deleted or, with filtering set to 1, it is
        // filtered. Both of those cases use the deleted layout.
        if (!comment.isDeleted() && (session.getFilterComment() != 1 || !comment.isFiltered())) {
            return viewTypeActive;
        } else {
            return viewTypeDeleted;
        }
    }

    /**
     * Inflates the layout for the view type and wraps it in the holder that onBindViewHolder later
     * casts to; an unknown type yields a null holder.
     */
    @SuppressLint("InflateParams")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = null;

        switch (viewType) {
            case viewTypeFooter:
                // With a null root, the layout parameters declared on the inflated root are not
                // applied; the RecyclerView supplies its defaults.
                view = inflater.inflate(R.layout.footer_load_more, null);
                viewHolder = new FooterHolder(view);
                break;
            case viewTypeAd:
                view = inflater.inflate(R.layout.list_comment_ad, null);
                viewHolder = new AdHolder(view);
                break;
            case viewTypeActive:
                view = inflater.inflate(R.layout.list_comment_active, null);
                viewHolder = new ActiveCommentHolder(view);
                break;
            case viewTypeDeleted:
                view = inflater.inflate(R.layout.list_comment_deleted, null);
                viewHolder = new DeletedCommentHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the position rather than taken from the holder, so the cast
        // in each bind method relies on both calls seeing the same list state.
        int viewType = getItemViewType(position);
        int index = toItemPosition(position);

        if (viewType == viewTypeFooter) {
            bindFooter(holder);
        } else if (viewType == viewTypeAd) {
            bindAd(holder, index);
        } else if (viewType == viewTypeActive) {
            bindActiveComment(holder, index);
        } else if (viewType == viewTypeDeleted) {
            bindDeletedComment(holder, index);
        }
    }

    /**
     * The footer is only bound when loadMoreShown is true, so the progress bar shows while the
     * footer row exists.
     */
    private void bindFooter(RecyclerView.ViewHolder holder) {
        FooterHolder footerHolder = (FooterHolder) holder;
        ProgressBar prgLoadMore = (ProgressBar) footerHolder.footerView.findViewById(R.id.load_progress_bar);
        prgLoadMore.setVisibility(loadMoreShown ? View.VISIBLE : View.GONE);
    }

    /**
     * The ad is looked up by the mapped row index; getItemViewType has already confirmed an ad
     * holds that slot.
     */
    private void bindAd(RecyclerView.ViewHolder holder, int position) {
        AdHolder adHolder = (AdHolder) holder;
        JAdsContent content = getAdAt(position);
        adHolder.bindAdContent(content);
    }

    /**
     * Fills an active comment row: texts with counts, avatar, name colour, which buttons show and
     * are enabled, the like and dislike selection, and reply visibility.
     */
    @SuppressLint("SetTextI18n")
    private void bindActiveComment(RecyclerView.ViewHolder holder, int index) {
        ActiveCommentHolder commentHolder = (ActiveCommentHolder) holder;
        Comment comment = getCommentAt(index);
        commentHolder.bindClickListener(new CommentClickListener(comment));

        commentHolder.ownerText.setText(comment.getUsername());
        // Comment timestamps are in seconds; multiplying by 1000L gives milliseconds as a long, so
        // large values do not overflow int arithmetic.
        commentHolder.timeText.setText(AppUtils.getTimeAgo(context, comment.getTimestamp() * 1000L));
        // The count is appended in parentheses only when positive, so zero likes shows the bare
        // label.
        commentHolder.likeButton.setText(activity.getString(R.string.action_like) +
                (comment.getTotalLikes() > 0 ? " (" + comment.getTotalLikes() + ")" : ""));
        commentHolder.dislikeButton.setText(activity.getString(R.string.action_dislike) +
                (comment.getTotalDislikes() > 0 ? " (" + comment.getTotalDislikes() + ")" : ""));
        commentHolder.replyButton.setText(activity.getString(R.string.action_reply) +
                (comment.getReplyCount() > 0 ? " (" + comment.getReplyCount() + ")" : ""));
        commentHolder.reportButton.setText(activity.getString(R.string.action_report));
        commentHolder.commentText.setText(comment.getContent());

        commentHolder.dislikeButton.applyTextScale();
        commentHolder.likeButton.applyTextScale();
        commentHolder.replyButton.applyTextScale();
        commentHolder.deleteButton.applyTextScale();
        commentHolder.reportButton.applyTextScale();

        this.bindAvatar(commentHolder, comment);

        int normalTextColor;

        // View mode 2 uses white name text, and any other mode uses black; verified users keep
        // their own colour in bindTextColor.
        if (Managers.getPrefManager().getViewMode() == 2) {
            normalTextColor = ContextCompat.getColor(activity, R.color.JTWhite);
        } else {
            normalTextColor = ContextCompat.getColor(activity, R.color.JTBlack);
        }

        this.bindTextColor(commentHolder, comment, normalTextColor);

        if(session.hasToken()) {
            // Own comment means same user id and a comment id other than -1. Like and dislike are
            // disabled on it, and this enabled state changes only while a token exists.
            if (comment.getUserId() == session.getUserId() && comment.getCommentId() != -1) {

            commentHolder.deleteButton.setVisibility(View.VISIBLE);
            commentHolder.reportButton.setVisibility(View.GONE);
            commentHolder.likeButton.setEnabled(false);
            commentHolder.dislikeButton.setEnabled(false);

        } else {
            commentHolder.deleteButton.setVisibility(View.GONE);
            commentHolder.reportButton.setVisibility(View.VISIBLE);
            commentHolder.likeButton.setEnabled(true);
            commentHolder.dislikeButton.setEnabled(true);

        }
        }


        bindCommentState(comment, commentHolder);

        // Delete and report visibility is set again here whatever the token state, so what the row
        // finally shows depends only on ownership.
        boolean isSelf = comment.getUserId() == session.getUserId()
                && comment.getCommentId() != -1;
        commentHolder.deleteButton.setVisibility(isSelf ? View.VISIBLE : View.GONE);
        commentHolder.reportButton.setVisibility(isSelf ? View.GONE : View.VISIBLE);
        // Subclasses hide the reply button by overriding isReplyHidden.
        commentHolder.replyButton.setVisibility(isReplyHidden() ? View.GONE : View.VISIBLE);
    }

    // allows overriding by subclass to hide the reply button
    boolean isReplyHidden() {
        return false;
    }

    /**
     * Fills a deleted or filtered row: name, time, avatar and name colour as in active rows, plus
     * a note in place of the text and actions.
     */
    @SuppressLint("SetTextI18n")
    private void bindDeletedComment(RecyclerView.ViewHolder holder, int index) {
        DeletedCommentHolder deletedCommentHolder = (DeletedCommentHolder) holder;
        Comment comment = getCommentAt(index);
        deletedCommentHolder.bindClickListener(new CommentClickListener(comment));

        deletedCommentHolder.ownerText.setText(comment.getUsername());
        deletedCommentHolder.timeText.setText(AppUtils.getTimeAgo(context, comment.getTimestamp() * 1000L));

        this.bindAvatar(deletedCommentHolder, comment);

        int normalTextColor;

        if (Managers.getPrefManager().getViewMode() == 2) {
            normalTextColor = ContextCompat.getColor(activity, R.color.JTWhite);
        } else {
            normalTextColor = ContextCompat.getColor(activity, R.color.JTBlack);
        }

        bindTextColor(deletedCommentHolder, comment, normalTextColor);

        deletedCommentHolder.deletedText.setVisibility(View.VISIBLE);
        // The note reads the deleted label followed by the author's name, in parentheses.
        deletedCommentHolder.deletedText.setText("(" + context.getString(R.string.txt_comment_deleted) + " " + comment.getUsername() + ")");
        // With filtering on, a filtered comment gets the filtered label instead, even if it is
        // also deleted.
        if (session.getFilterComment() == 1) {
            if (comment.isFiltered()) {
                deletedCommentHolder.deletedText.setText(context.getString(R.string.txt_comment_filtered));
            }
        }
    }

    /**
     * Row that hosts a native ad; adLayout is hidden when there is nothing to show, and
     * adContainer receives the rendered ad view.
     */
    public class AdHolder extends RecyclerView.ViewHolder {
        private final FrameLayout adContainer;
        private final LinearLayout adLayout;

        public AdHolder(View view) {
            super(view);
            adContainer = (FrameLayout) view.findViewById(R.id.flContent);
            adLayout = (LinearLayout) view.findViewById(R.id.llLayoutAd);
        }

        /**
         * Ad type 0 is a Facebook native ad; types 1 and 2 are Google native ads (from getAdMobAd
         * and getPublisherAd respectively); any other type hides the row. The rendered view is
         * cached on the ad content and reused while it is detached.
         */
        public void bindAdContent(JAdsContent content) {
            if (content.getAdType() == 0) {
                NativeAd nativeAd = content.getNativeAd();

                if (nativeAd == null) {
                    adLayout.setVisibility(View.GONE);
                } else {
                    // A view that already has a parent cannot be added to another container
                    // without an IllegalStateException, so an attached cached view is replaced by
                    // a freshly inflated one.
                    if (content.getAdView() == null || content.getAdView().getParent() != null) {
                        View view = LayoutInflater.from(activity).
                                inflate(R.layout.ads_list_comment, null);
                        AdViewFactory.bindAdView(content, view);
                        content.setAdView(view);
                    }

                    adLayout.setVisibility(View.VISIBLE);
                    // A recycled holder may still contain the previous ad's view, so the container
                    // is emptied first.
                    adContainer.removeAllViews();
                    adContainer.addView(content.getAdView());

                    // Registering the container lets the Facebook SDK take clicks and impressions
                    // for the whole ad area.
                    nativeAd.registerViewForInteraction(adContainer, null);
                }
            } else if (content.getAdType() == 1 || content.getAdType() == 2) {
                // Type 1 reads getAdMobAd and type 2 reads getPublisherAd; both are the Google
                // formats NativeAd type.
                com.google.android.gms.ads.formats.NativeAd nativeAdItem = null;

                if (content.getAdType() == 1) {
                    nativeAdItem = content.getAdMobAd();
                } else {
                    nativeAdItem = content.getPublisherAd();
                }

                if (nativeAdItem == null) {
                    adLayout.setVisibility(View.GONE);
                } else {
                    // Same reuse rule as the Facebook branch: the wrapper is rebuilt only if none
                    // is cached or it is attached elsewhere.
                    if (content.getNativeAdView() == null || content.getNativeAdView().getParent() != null) {
                        View view = LayoutInflater.from(activity).
                                inflate(R.layout.ads_list_comment, null);

                        NativeAdView nativeAdView;

                        // Type 1 is wrapped in an app-install ad view and type 2 in a content ad
                        // view, matching the Google native ad format each one carries.
                        if (content.getAdType() == 1) {
                            nativeAdView = new NativeAppInstallAdView(itemView.getContext());
                        } else {
                            nativeAdView = new NativeContentAdView(itemView.getContext());
                        }

                        nativeAdView.addView(view);
                        AdViewFactory.renderNativeAdView(content, nativeAdView);

                        // The ad is set on the wrapper after its asset views are rendered, so the
                        // SDK can link those views to the ad.
                        nativeAdView.setNativeAd(nativeAdItem);

                        content.setNativeAdView(nativeAdView);
                    }

                    adLayout.setVisibility(View.VISIBLE);
                    adContainer.removeAllViews();
                    adContainer.addView(content.getNativeAdView());
                }
            } else {
                // Unknown ad types leave the row in place but collapse its content.
                adLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the footer root so bindFooter can find its progress bar.
     */
    public static class FooterHolder extends RecyclerView.ViewHolder {
        final View footerView;

        public FooterHolder(View view) {
            super(view);
            this.footerView = view;
        }
    }

    /**
     * Active comment row with the comment text and the action buttons that CommentClickListener
     * dispatches on by view id.
     */
    public class ActiveCommentHolder extends CommentHolder {

        private final JTextView commentText;
        private final JTextView likeButton;
        private final JTextView dislikeButton;
        private final JTextView replyButton;
        private final JTextView reportButton;
        private final JTextView deleteButton;

        public ActiveCommentHolder(View view) {
            super(view);
            commentText = (JTextView) view.findViewById(R.id.txtComment);
            deleteButton = (JTextView) view.findViewById(R.id.txtDelete);
            reportButton = (JTextView) view.findViewById(R.id.txtReport);
            replyButton = (JTextView) view.findViewById(R.id.txtReply);
            likeButton = (JTextView) view.findViewById(R.id.txtLike);
            dislikeButton = (JTextView) view.findViewById(R.id.txtDislike);
        }

        /**
         * One listener instance serves every control and tells them apart by view id in onClick.
         */
        public void bindClickListener(CommentClickListener listener) {
            ownerText.setOnClickListener(listener);
            deleteButton.setOnClickListener(listener);
            reportButton.setOnClickListener(listener);
            likeButton.setOnClickListener(listener);
            dislikeButton.setOnClickListener(listener);
            replyButton.setOnClickListener(listener);
            avatar.setOnClickListener(listener);
        }
    }

    /**
     * Views shared by active and deleted rows, so bindAvatar and bindTextColor can serve both.
     */
    public abstract class CommentHolder extends RecyclerView.ViewHolder {
        final JTextView ownerText;
        final JTextView verifiedText;
        final JTextView timeText;
        final JCircleImageView avatar;

        public CommentHolder(View view) {
            super(view);
            ownerText = (JTextView) view.findViewById(R.id.txtCommentOwner);
            verifiedText = (JTextView) view.findViewById(R.id.txtVerified);
            timeText = (JTextView) view.findViewById(R.id.txtCommentTime);
            avatar = (JCircleImageView) view.findViewById(R.id.imgUserAvatar);
        }
    }

    /**
     * Deleted or filtered row; only the author name and avatar respond to taps.
     */
    public class DeletedCommentHolder extends CommentHolder {
        private final JTextView deletedText;

        public DeletedCommentHolder(View view) {
            super(view);
            deletedText = (JTextView) view.findViewById(R.id.txtDeleted);
        }

        public void bindClickListener(CommentClickListener listener) {
            ownerText.setOnClickListener(listener);
            avatar.setOnClickListener(listener);
        }
    }

    /**
     * Carries the bound comment for one row; a new listener is created on each bind, so the
     * comment always matches what the row shows.
     */
    private class CommentClickListener implements View.OnClickListener {
        private final Comment comment;

        public CommentClickListener(Comment comment) {
            this.comment = comment;
        }

        @Override
        public void onClick(final View view) {
            // Without a token, no action runs here; the tap is passed to the action listener with
            // a type code.
            if(!session.hasToken()) {
                // Codes: dislike 1, reply 2, delete 3, report 4; like, author name, avatar and any
                // other view id keep 0.
                int type = 0;
                switch (view.getId()) {
                    case R.id.txtDislike:
                        type = 1;
                        break;
                    case R.id.txtReply:
                        type = 2;
                        break;
                    case R.id.txtDelete:
                        type = 3;
                        break;
                    case R.id.txtReport:
                        type = 4;
                        break;

                }
                actionListener.onCommentRated(comment, type);
            }else {
                // With a token, each control runs its action; the author name and avatar both open
                // the profile.
                switch (view.getId()) {
                    case R.id.txtLike:
                        likeComment(comment);
                        break;
                    case R.id.txtDislike:
                        dislikeComment(comment);
                        break;
                    case R.id.txtReply:
                        viewReplies(comment);
                        break;
                    case R.id.txtReport:
                        reportComment(comment);
                        break;
                    case R.id.txtDelete:
                        deleteComment(comment);
                        break;
                    case R.id.txtCommentOwner:
                    case R.id.imgUserAvatar:
                        TrackerHub.logGaEvent(context, TrackerHub.GaAction.KGaCommentAct, "Open Profile");
                        TrackerHub.logFlurryEvent("Comment Open Profile");
                        openProfile(comment.getUserId());
                }
            }
        }
    }

    /**
     * Opens the author's profile page with tabs turned off; it does nothing if the activity is
     * null.
     */
    private void openProfile(long userId) {
        if (activity == null) return;
        Intent profilePage = new Intent(activity, ProfilePagerActivity.class);
        profilePage.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", false);
        profilePage.putExtra("id.co.quavinia.ui.activity.ProfilePagerActivity.INTENT_EXTRA_USER_ID", userId);
        activity.startActivity(profilePage);
    }

    /**
     * Marks the like and dislike buttons from the user's stored state (2 liked, 1 disliked, 0
     * neither) and the report button from Comment.isLiked.
     */
    private void bindCommentState(Comment comment, ActiveCommentHolder viewHolder) {
        AppLogger.log("CommentStaggeredAdapter", "handle status: " + comment.getUserLikeState());
        AppLogger.log("CommentStaggeredAdapter", "like count: " + comment.getTotalLikes());
        AppLogger.log("CommentStaggeredAdapter", "dislike count: " + comment.getTotalDislikes());
        viewHolder.likeButton.setSelected(comment.getUserLikeState() == 2);
        viewHolder.dislikeButton.setSelected(comment.getUserLikeState() == 1);
        // The report button's selected state uses the same check that makes reportComment return
        // early.
        viewHolder.reportButton.setSelected(Comment.isLiked(comment.getCommentId()));
    }

    /**
     * User type 1 gets the green name and the verified badge; every other type gets the normal
     * colour with the badge hidden.
     */
    private void bindTextColor(CommentHolder viewHolder, Comment comment, int normalTextColor) {
        switch (comment.getUserType()) {
            // Both branches set colour and badge visibility, so recycled rows never keep a
            // previous author's styling.
            case 1:
                viewHolder.ownerText.setTextColor(ContextCompat.getColor(context, R.color.JTGreenSolid));
                viewHolder.verifiedText.setVisibility(View.VISIBLE);
                break;

            default:
                viewHolder.ownerText.setTextColor(normalTextColor);
                viewHolder.verifiedText.setVisibility(View.GONE);
                break;

        }
    }

    /**
     * Shows and loads the avatar when the setting allows pictures; otherwise the avatar is hidden,
     * so the name row closes up.
     */
    private void bindAvatar(CommentHolder viewHolder, Comment comment) {
        if (session.shouldShowPic()) {
            viewHolder.avatar.setVisibility(View.VISIBLE);
            // The default user drawable is set as the fixed size before loading, so the view keeps
            // its size while the remote image arrives.
            viewHolder.avatar.setFixedSize(R.drawable.ic_user_default);
            ImageLoader.loadImage(activity, comment.getUserAvatar(), viewHolder.avatar, ImageLoader.ImageType.KAvatarPicture);
        } else {
            viewHolder.avatar.setVisibility(View.GONE);
        }
    }

    // toggles the user's dislike on this comment
    @SuppressLint("SetTextI18n")
    public void dislikeComment(Comment comment) {
        // The AppsFlyer event is sent on every tap, but the other events only when adding a
        // dislike. Adding moves the state to 1, adds one dislike and, if the comment was liked,
        // removes one like; tapping again while disliked removes the dislike and sets 0. Example:
        // likes 5, dislikes 2, state 2 becomes likes 4, dislikes 3, state 1.
        TrackerHub.logAppsFlyerEvent(context, "Comment Interaction", "Dislike");
        if (comment.getUserLikeState() != 1) {
            TrackerHub.logFlurryEvent("Comment Dislike");
            TrackerHub.logGaEventWithLabel(context, TrackerHub.GaAction.KGaCommentAct, "Like/Dislike Comment", "Dislike");
            if (news != null) {
                TrackerHub.trackMoEngage(context, "Comment Interaction",
                        new String[]{"Source Name", "Category Name", "Tags", "Article Title", "Action Type"},
                        new String[]{news.getNewsAttribute().getPublisher(), news.getNewsAttribute().getCategoryName(), news.getNewsAttribute().getTagsText(), news.getNewsAttribute().getTitle(), "Dislike"});
            }
            try {
                // A null location throws inside the try and is caught, so the counts still update.
                if (!location.equals("")) {
                    Map<String, String> extra = new HashMap<>();
                    extra.put("item", Property.toArrayJson(new String[]{
                            Property.toObjectJson(new Property[]{
                                    new Property("id", String.valueOf(comment.getCommentId()))
                            })
                    }));
                    extra.put("type", "comment");
                    extra.put("loc", location);
                    extra.put("pos", "");
                    extra.put("data", "[]");
                    TrackerHub.logEvent2(context, TrackerHub.AnalyticsEvent.KDislike, -1.0, extra);    // -1 for dislike
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (comment.getUserLikeState() == 2) {
                comment.addDislikes(1);
                comment.addLikes(-1);
            } else {
                comment.addDislikes(1);
            }
            comment.setUserLikeState(1);
        } else {
            comment.addDislikes(-1);
            comment.setUserLikeState(0);
        }
        // The changed counts are saved to the comment store before the row is redrawn at its
        // merged index.
        CommentStore.getInstance(context).updateComment(comment);
        notifyItemChanged(indexOfComment(comment));
    }

    // toggles the user's like on this comment
    @SuppressLint("SetTextI18n")
    public void likeComment(Comment comment) {
        // Mirror of dislikeComment with like state 2: adding a like removes an existing dislike,
        // and tapping again while liked removes the like and sets state 0.
        TrackerHub.logAppsFlyerEvent(context, "Comment Interaction", "Like");
        if (comment.getUserLikeState() != 2) {
            TrackerHub.logFlurryEvent("Comment Like");
            TrackerHub.logGaEventWithLabel(context, TrackerHub.GaAction.KGaCommentAct, "Like/Dislike Comment", "Like");
            if (news != null) {
                TrackerHub.trackMoEngage(context, "Comment Interaction",
                        new String[]{"Source Name", "Category Name", "Tags", "Article Title", "Action Type"},
                        new String[]{news.getNewsAttribute().getPublisher(), news.getNewsAttribute().getCategoryName(), news.getNewsAttribute().getTagsText(), news.getNewsAttribute().getTitle(), "Like"});
            }
            try {
                if (!location.equals("")) {
                    Map<String, String> extra = new HashMap<>();
                    extra.put("item", Property.toArrayJson(new String[]{
                            Property.toObjectJson(new Property[]{
                                    new Property("id", String.valueOf(comment.getCommentId()))
                            })
                    }));
                    extra.put("type", "comment");
                    extra.put("loc", location);
                    extra.put("pos", "");
                    extra.put("data", "[]");
                    TrackerHub.logEvent2(context, TrackerHub.AnalyticsEvent.KLike, 1.0, extra);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Switching from dislike to like moves one count across, so the total of likes and
            // dislikes stays the same.
            if (comment.getUserLikeState() == 1) {
                comment.addLikes(1);
                comment.addDislikes(-1);
            } else {
                comment.addLikes(1);
            }
            comment.setUserLikeState(2);
        } else {
            // Undoing a like lowers only the like count; the dislike count was not touched when
            // the like was added.
            comment.addLikes(-1);
            comment.setUserLikeState(0);
        }
        CommentStore.getInstance(context).updateComment(comment);
        notifyItemChanged(indexOfComment(comment));
    }

    // shows the report dialog for this comment
    public void reportComment(final Comment comment) {

        // Returns at once when Comment.isLiked is true for this comment id, so no dialog opens
        // then.
        if (Comment.isLiked(comment.getCommentId())) {
            return;
        }

        if (activity == null) return;

        // The activity must be a BaseDialogActivity, because the dialog is shown through it after
        // a cast.
        Dialog dialog = PopupHelper.showReportCommentDialog(activity, comment, new Comment.CommentLoadListener() {
            @Override
            public void onCommentLoaded(Comment comment) {
            }

            @Override
            public void onCommentFailed(Comment comment) {
                // All tracking and the listener call in this callback run only when an action
                // listener exists; the store update and redraw run either way.
                if (actionListener != null) {
                    TrackerHub.logAppsFlyerEvent(context, "Comment Interaction", "Report");
                    TrackerHub.logFlurryEvent("Comment Report");
                    TrackerHub.logGaEvent(context, TrackerHub.GaAction.KGaCommentAct, "Report Comment");
                    if (news != null) {
                        TrackerHub.trackMoEngage(context, "Comment Interaction",
                                new String[]{"Source Name", "Category Name", "Tags", "Article Title", "Action Type"},
                                new String[]{news.getNewsAttribute().getPublisher(), news.getNewsAttribute().getCategoryName(), news.getNewsAttribute().getTagsText(), news.getNewsAttribute().getTitle(), "Report"});
                    }
                    actionListener.onCommentDisliked(comment);
                }
                CommentStore.getInstance(context).updateComment(comment);
                notifyItemChanged(indexOfComment(comment));
            }
        });

        ((BaseDialogActivity) activity).showDialog(0, dialog, new BaseDialogActivity.DismissCallback() {
            // Each dismissal calls reportComment again, so the dialog reopens until the
            // Comment.isLiked check returns true for this comment.
            @Override
            public void onDismiss() {
                // do report comment again.
                reportComment(comment);
            }
        });
    }

    /**
     * Runs only when an action listener exists: it sends tracking, hands the comment to
     * onCommentReported, clears the like state, saves and redraws the row. The row stays in the
     * list here.
     */
    public void deleteComment(final Comment comment) {
        if (actionListener != null) {
            TrackerHub.logAppsFlyerEvent(context, "Comment Interaction", "Delete");
            TrackerHub.logFlurryEvent("Comment Remove");
            TrackerHub.logGaEventWithLabel(context, TrackerHub.GaAction.KGaCommentAct, "Remove", "");
            TrackerHub.logGaEvent(context, TrackerHub.GaAction.KGaCommentAct, "Delete Comment");
            if (news != null) {
                TrackerHub.trackMoEngage(context, "Comment Interaction",
                        new String[]{"Source Name", "Category Name", "Tags", "Article Title", "Action Type"},
                        new String[]{news.getNewsAttribute().getPublisher(), news.getNewsAttribute().getCategoryName(), news.getNewsAttribute().getTagsText(), news.getNewsAttribute().getTitle(), "Delete"});
            }
            // The listener is called before the local state is reset and saved.
            actionListener.onCommentReported(comment);
            comment.setUserLikeState(0);
            CommentStore.getInstance(context).updateComment(comment);
            notifyItemChanged(indexOfComment(comment));
        }
    }

    // request the comment activity to handle opening the sub-comments activity
    public void viewReplies(Comment comment) {
        // Sends tracking with the activity as context, then hands the comment to onCommentLiked;
        // it does nothing without an action listener.
        if (actionListener != null) {
            TrackerHub.logAppsFlyerEvent(activity, "Comment Interaction", "Reply");
            TrackerHub.logFlurryEvent("Comment View Reply");
            TrackerHub.logGaEvent(activity, TrackerHub.GaAction.KGaCommentAct, "View Replies");
            TrackerHub.logFbEvent(activity, "Comment View Reply");
            if (news != null) {
                TrackerHub.trackMoEngage(activity, "Comment Interaction",
                        new String[]{"Source Name", "Category Name", "Tags", "Article Title", "Action Type"},
                        new String[]{news.getNewsAttribute().getPublisher(), news.getNewsAttribute().getCategoryName(), news.getNewsAttribute().getTagsText(), news.getNewsAttribute().getTitle(), "Read Reply"});
            }
            actionListener.onCommentLiked(comment);
        }
    }

    /**
     * Shows or hides the footer. The count changes by exactly one only when the flag actually
     * flips, so callers should pass a new value.
     */
    public void setShowLoadMore(boolean showLoadMore) {
        this.loadMoreShown = showLoadMore;

        if (loadMoreShown) {
            Map<String, String> extra = new HashMap<>();
            extra.put("item", "[]");
            extra.put("type", "");
            extra.put("loc", "comments");
            extra.put("pos", "");
            extra.put("data", "[]");
            TrackerHub.logEvent2(context, TrackerHub.AnalyticsEvent.KLoadMore, 0.0, extra);
            // After the flag is set, the footer's index equals countComments(), the first row
            // after the merged items.
            notifyItemInserted(countComments());
        } else {
            // Removal uses the same index, which is where the footer sat while it was shown.
            notifyItemRemoved(countComments());
        }
    }

    // maps from itemPosition to index in merged list
    int toItemPosition(int position) {
        // Adapter positions equal merged-list indexes here; subclasses can override this to shift
        // them, for example for a header.
        return position;
    }

    // returns the index of the comment in the merged list
    int indexOfComment(Comment comment) {
        // Builds the merged rows afresh and finds the comment by equals; it returns -1 when the
        // comment is not among the rows.
        return buildMergedItems().indexOf(comment);
    }
}
