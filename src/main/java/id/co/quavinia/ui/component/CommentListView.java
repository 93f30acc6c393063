/*
 * Shows an article's comments, mixed with native ads, as rows spread across a fixed number of
 * equal-width columns. The constructor merges comments and ads once in buildItems, and refresh
 * then builds one view per item. Each comment view gets a click listener that routes to the like,
 * dislike, report, delete, reply or profile handlers. Those handlers log tracking events, change
 * the shared Comment object in place, save it through CommentStore and call refresh, which
 * rebuilds every view from the same item list. Without a token, clicks go to the
 * CommentActionListener as numeric action codes instead.
 */
package id.co.quavinia.ui.component;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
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
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import technology.mainspring.babenews.R;

@SuppressLint("ViewConstructor")
public class CommentListView extends LinearLayout {

    private final BaseDialogActivity activity;
    private final AppSettings settings;
    private final JNewsContent news;
    private final Comment.CommentActionListener listener;
    /**
     * Holds Comment and JAdsContent objects in display order; built once in the constructor and
     * reused by every refresh.
     */
    private final List<Object> items;
    /**
     * Must be at least 1, because refresh picks a column with i % columns, which would divide by
     * zero.
     */
    private final int columns;
    /**
     * Sent as the "loc" parameter of the like and dislike analytics events.
     */
    private final String location;

    public CommentListView(BaseDialogActivity activity, List<Comment> items, Comment.CommentActionListener listener,
                           JNewsContent news, int columns, String location) {
        super(activity);
        setOrientation(VERTICAL);
        this.activity = activity;
        this.settings = Managers.getPrefManager();
        this.news = news;
        this.listener = listener;
        // buildItems reads news and settings, so both must be assigned above before this call.
        this.items = buildItems(items);
        this.columns = columns;
        this.location = location;
        // Runs last because refresh reads columns, and the click handlers it wires up read
        // location.
        refresh();
    }

    // Puts each ad at its configured position and fills the other slots with comments in order
    private List<Object> buildItems(List<Comment> oldItems) {
        // Result holds one entry per slot; a slot is either an ad whose configured position equals
        // the slot index or the next comment.
        List<Object> newItems = new ArrayList<>();
        Queue<Comment> comments = new LinkedList<>();
        List<JAdsContent> ads = new ArrayList<>();
        comments.addAll(oldItems);
        // Ads are only merged when the article has a comment-ad list and ads are enabled;
        // otherwise the result is the comments in their original order.
        if (news.getCommentAds() != null) {
            if (settings.isAdsEnabled()) {
                ads.addAll(news.getCommentAds());
            }
        }
        int position = 0;
        // The loop stops once the comments run out, so an ad placed past the last filled slot is
        // never shown. Example: comments A, B, C and ads at 1 and 3 give A, ad1, B, ad3, C; an ad
        // at 9 is dropped.
        while (comments.size()>0) {
            JAdsContent ad = null;
            for (JAdsContent jad: ads) {
                // The first ad matching the slot wins, so a second ad with the same position is
                // never used.
                if (jad.getAdsAttribute().getPosition()== position) {
                    ad = jad;
                    break;
                }
            }
            // An ad slot does not consume a comment; that comment moves to the next slot instead.
            if (ad != null)
                newItems.add(ad);
            else
                newItems.add(comments.poll());
            position++;
        }
        return newItems;
    }

    private void refresh() {
        // Clears the previous views so refresh can run again after every like, dislike, report or
        // delete.
        removeAllViews();
        AppUtils.applyLanguage(activity);

        LinearLayout parent = new LinearLayout(getContext());
        parent.setOrientation(LinearLayout.HORIZONTAL);
        parent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(parent);
        // Each column gets width 0 and weight 1, so the row splits its width evenly between them.
        for (int col = 0; col < columns; col++) {
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(VERTICAL);
            LayoutParams columnParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            columnParams.weight = 1;
            column.setLayoutParams(columnParams);
            parent.addView(column);
        }
        for (int i = 0; i < items.size(); i++) {
            // Items go round-robin across columns; with 2 columns, items 0, 2, 4 land on the left
            // and 1, 3, 5 on the right.
            int col = i % columns;
            View view = new View(getContext());
            if (items.get(i) instanceof Comment) {
                view = createCommentView(i);
            } else if (items.get(i) instanceof JAdsContent) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without attaching, so it can get new layout params below and be added
                // to a column instead of to this view.
                view = inflater.inflate(R.layout.list_comment_ad, this, false);
                view = bindAdView(view, i);
            }
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Relies on the row holding exactly the column layouts added above, in order.
            LinearLayout column = (LinearLayout) parent.getChildAt(col);
            column.addView(view);
        }
    }

    @SuppressLint("SetTextI18n")
    private View bindAdView(View view, final int position) {
        // The item is the same object that buildItems took from this list, so indexOf finds its
        // slot in the article's ad list.
        int index = news.getCommentAds().indexOf(items.get(position));
        final JAdsContent adsContent = news.getCommentAds().get(index);
        final FrameLayout flContent = (FrameLayout) view.findViewById(R.id.flContent);

        // Ad type -1 is not loaded yet, 0 is a Facebook ad, 1 an app install ad, 2 a content ad
        if (adsContent.getAdType()==-1) {
            // Requests the ad for the "article:comment" placement at its configured position. The
            // frame stays empty until onLoaded runs, and stays empty for good if loading fails.
            AdViewFactory.loadListAd(getContext(), adsContent, "article:comment",
                    adsContent.getAdsAttribute().getPosition(), new AdViewFactory.ListAdListener() {
                        @Override
                        public void onLoaded(Object nativeAd) {
                            // Keeps the loaded ad on the content object so other code working with
                            // this JAdsContent can reach it.
                            adsContent.setAd(nativeAd);
                            if (nativeAd instanceof NativeAd) {
                                NativeAd ad = (NativeAd) nativeAd;
                                View adsView = LayoutInflater.from(getContext()).
                                        inflate(R.layout.ads_list_comment, null);
                                LinearLayout llContainer = (LinearLayout) adsView.findViewById(R.id.llContainer);
                                llContainer.
                                        setBackgroundResource(R.drawable.bg_grey_border_rounded);
                                AdViewFactory.bindAdView(adsContent, adsView);
                                flContent.addView(adsView);
                                // Registers the whole frame as the clickable area of the Facebook
                                // native ad.
                                ad.registerViewForInteraction(flContent, null);
                            } else if (nativeAd instanceof NativeAppInstallAd ||
                                    nativeAd instanceof NativeContentAd) {
                                View adsView = LayoutInflater.from(getContext()).
                                        inflate(R.layout.ads_list_comment, null);
                                LinearLayout llContainer = (LinearLayout) adsView.
                                        findViewById(R.id.llContainer);
                                llContainer.
                                        setBackgroundResource(R.drawable.bg_grey_border_rounded);
                                NativeAdView adView;
                                if (nativeAd instanceof NativeAppInstallAd)
                                    adView = new NativeAppInstallAdView(getContext());
                                else adView = new NativeContentAdView(getContext());
                                // The inflated layout is wrapped in the Google ad view class that
                                // matches the ad format, so renderNativeAdView can bind its assets
                                // and setNativeAd can attach the ad.
                                adView.addView(adsView);
                                AdViewFactory.renderNativeAdView(adsContent, adView);
                                // Both Google formats share this base type, so one cast covers app
                                // install and content ads.
                                adView.setNativeAd((com.google.android.gms.ads.formats.NativeAd) nativeAd);
                                flContent.addView(adView);
                            }
                        }

                        @Override
                        public void onFailed() {

                        }
                    });
        } else {
            // Already loaded: reuses the ad stored on the content object without making a new
            // request.
            if (adsContent.getAdType() == 0) {
                View adsView = LayoutInflater.from(getContext()).
                        inflate(R.layout.ads_list_comment, null);
                LinearLayout llContainer = (LinearLayout) adsView.findViewById(R.id.llContainer);
                llContainer.setBackgroundResource(R.drawable.bg_grey_border_rounded);
                AdViewFactory.bindAdView(adsContent, adsView);
                flContent.addView(adsView);
                adsContent.getNativeAd().registerViewForInteraction(flContent, null);
            } else if (adsContent.getAdType() == 1 || adsContent.getAdType() == 2) {
                View adsView = LayoutInflater.from(getContext()).
                        inflate(R.layout.ads_list_comment, null);
                LinearLayout llContainer = (LinearLayout) adsView.findViewById(R.id.llContainer);
                llContainer.setBackgroundResource(R.drawable.bg_grey_border_rounded);
                NativeAdView adView;
                if (adsContent.getAdType() == 1) {
                    adView = new NativeAppInstallAdView(getContext());
                } else {
                    adView = new NativeContentAdView(getContext());
                }
                adView.addView(adsView);
                AdViewFactory.renderNativeAdView(adsContent, adView);
                // Type 1 attaches the app install ad and type 2 the publisher ad stored on the
                // content object.
                if (adsContent.getAdType() == 1) {
                    adView.setNativeAd(adsContent.getAdMobAd());
                } else {
                    adView.setNativeAd(adsContent.getPublisherAd());
                }
                flContent.addView(adView);
            }
        }
        return view;
    }

    /**
     * Chooses the layout from the deleted flag; one listener, bound to this comment, is shared by
     * every clickable view in it.
     */
    private View createCommentView(int position) {
        Comment comment = (Comment) items.get(position);
        CommentListView.CommentClickListener listener = new CommentListView.CommentClickListener(comment);
        return comment.isDeleted() ? createDeletedCommentView(comment, listener)
                : createActiveCommentView(comment, listener);
    }

    @SuppressLint("SetTextI18n")
    private View createActiveCommentView(Comment comment, CommentListView.CommentClickListener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.list_comment_active, null);
        LinearLayout llContainer = (LinearLayout) view.findViewById(R.id.llContainer);
        JTextView userName = (JTextView) view.findViewById(R.id.txtCommentOwner);
        JTextView verify = (JTextView) view.findViewById(R.id.txtVerified);
        JTextView time = (JTextView) view.findViewById(R.id.txtCommentTime);
        JCircleImageView avatar = (JCircleImageView) view.findViewById(R.id.imgUserAvatar);
        JTextView content = (JTextView) view.findViewById(R.id.txtComment);
        JTextView delete = (JTextView) view.findViewById(R.id.txtDelete);
        JTextView report = (JTextView) view.findViewById(R.id.txtReport);
        JTextView reply = (JTextView) view.findViewById(R.id.txtReply);
        JTextView like = (JTextView) view.findViewById(R.id.txtLike);
        JTextView dislike = (JTextView) view.findViewById(R.id.txtDislike);

        userName.setOnClickListener(listener);
        delete.setOnClickListener(listener);
        report.setOnClickListener(listener);
        like.setOnClickListener(listener);
        dislike.setOnClickListener(listener);
        reply.setOnClickListener(listener);

        userName.setText(comment.getUsername());
        // The comment timestamp is in seconds and getTimeAgo is given milliseconds; for example,
        // 1500 becomes 1500000.
        time.setText(AppUtils.getTimeAgo(activity, (comment.getTimestamp() * 1000L)));
        // Each action label gets its count appended only when it is positive; 3 likes shows the
        // label followed by " (3)", and 0 shows the label alone.
        like.setText(activity.getString(R.string.action_like) + (comment.getTotalLikes() > 0 ? (" (" + comment.getTotalLikes() + ")") : ""));
        dislike.setText(activity.getString(R.string.action_dislike) + (comment.getTotalDislikes() > 0 ? (" (" + comment.getTotalDislikes() + ")") : ""));
        reply.setText(activity.getString(R.string.action_reply) + (comment.getReplyCount() > 0 ? (" (" + comment.getReplyCount() + ")") : ""));
        report.setText(activity.getString(R.string.action_report));
        content.setText(comment.getContent());

        dislike.applyTextScale();
        like.applyTextScale();
        reply.applyTextScale();
        delete.applyTextScale();
        report.applyTextScale();

        llContainer.setBackgroundResource(R.drawable.bg_grey_border_rounded);

        // With pictures off, the avatar is hidden and gets no click listener, so the username is
        // the only way to open the profile.
        if (settings.shouldShowPic()) {
            avatar.setVisibility(View.VISIBLE);
            avatar.setFixedSize(R.drawable.ic_user_default);
            avatar.setOnClickListener(listener);
            ImageLoader.loadImage(activity, comment.getUserAvatar(), avatar, ImageLoader.ImageType.KAvatarPicture);
        } else {
            avatar.setVisibility(View.GONE);
        }

        // User type 1 gets green text and the verified badge; every other type gets white text in
        // view mode 2 and black text otherwise.
        switch (comment.getUserType()) {
            case 1:
                userName.setTextColor(ContextCompat.getColor(activity, R.color.JTGreenSolid));
                verify.setVisibility(View.VISIBLE);
                break;
            default:
                userName.setTextColor(((Managers.getPrefManager().getViewMode() == 2 ?
                        ContextCompat.getColor(activity, R.color.JTWhite) :
                        ContextCompat.getColor(activity, R.color.JTBlack))));
                verify.setVisibility(View.GONE);
                break;
        }

        // Voting is only enabled or disabled when the user has a token; a comment counts as the
        // user's own when the user ids match and its id is not -1, and voting on one's own comment
        // is turned off.
        if (settings.hasToken()) {
            if (comment.getUserId() == settings.getUserId() && comment.getCommentId() != -1L) {
                delete.setVisibility(View.VISIBLE);
                report.setVisibility(View.GONE);
                like.setEnabled(false);
                dislike.setEnabled(false);
            } else {
                delete.setVisibility(View.GONE);
                report.setVisibility(View.VISIBLE);
                like.setEnabled(true);
                dislike.setEnabled(true);
            }
        }

        // Like state 2 means liked, 1 disliked and 0 neither, matching what likeComment and
        // dislikeComment store.
        like.setSelected(comment.getUserLikeState() == 2);
        dislike.setSelected(comment.getUserLikeState() == 1);
        // Report shows as selected when Comment.isLiked is true for this id, the same check that
        // makes reportComment return early.
        report.setSelected(Comment.isLiked(comment.getCommentId()));
        // Recomputed and applied whether or not there is a token, so these lines decide the final
        // delete and report visibility.
        boolean ownComment = (comment.getUserId() == settings.getUserId() && comment.getCommentId() != -1L);
        delete.setVisibility(ownComment ? View.VISIBLE : View.GONE);
        report.setVisibility(ownComment ? View.GONE : View.VISIBLE);
        reply.setVisibility(View.VISIBLE);
        return view;
    }

    @SuppressLint("SetTextI18n")
    private View createDeletedCommentView(Comment comment, CommentListView.CommentClickListener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.list_comment_deleted, null);
        JTextView username = (JTextView) view.findViewById(R.id.txtCommentOwner);
        JTextView verify = (JTextView) view.findViewById(R.id.txtVerified);
        JTextView time = (JTextView) view.findViewById(R.id.txtCommentTime);
        JCircleImageView avatar = (JCircleImageView) view.findViewById(R.id.imgUserAvatar);
        JTextView deleted = (JTextView) view.findViewById(R.id.txtDeleted);

        username.setOnClickListener(listener);
        username.setText(comment.getUsername());
        time.setText(AppUtils.getTimeAgo(activity, (comment.getTimestamp() * 1000L)));

        if (settings.shouldShowPic()) {
            avatar.setVisibility(View.VISIBLE);
            avatar.setFixedSize(R.drawable.ic_user_default);
            avatar.setOnClickListener(listener);
            ImageLoader.loadImage(activity, comment.getUserAvatar(), avatar, ImageLoader.ImageType.KAvatarPicture);
        } else {
            avatar.setVisibility(View.GONE);
        }

        switch (comment.getUserType()) {
            case 1:
                username.setTextColor(ContextCompat.getColor(activity, R.color.JTGreenSolid));
                verify.setVisibility(View.VISIBLE);
                break;
            default:
                username.setTextColor(Managers.getPrefManager().getViewMode() == 2 ?
                        ContextCompat.getColor(activity, R.color.JTWhite) :
                        ContextCompat.getColor(activity, R.color.JTBlack));
                verify.setVisibility(View.GONE);
                break;
        }

        deleted.setVisibility(View.VISIBLE);
        // Shows the deleted-comment text with the author's name, in parentheses.
        deleted.setText("(" + activity.getString(R.string.txt_comment_deleted) + " " + comment.getUsername() + ")");

        // When comment filtering is set to 1, a filtered comment shows the filtered message
        // instead of the deleted text.
        if (settings.getFilterComment() == 1) {
            if (comment.isFiltered()) {
                deleted.setText(activity.getString(R.string.txt_comment_filtered));
            }
        }
        return view;
    }

    /**
     * Toggles a dislike. From liked, with 5 likes and 1 dislike, it becomes 4 likes, 2 dislikes
     * and state 1. Tapping again while disliked removes the dislike and sets state 0. The change
     * is saved and the whole list is rebuilt.
     */
    @SuppressLint("SetTextI18n")
    public void dislikeComment(Comment finalComment) {
        // Logged on every tap; the other events below are only sent when a dislike is being added.
        TrackerHub.logAppsFlyerEvent(activity, "Comment Interaction", "Dislike");
        if (finalComment.getUserLikeState() != 1) {
            TrackerHub.logFlurryEvent("Comment Dislike");
            TrackerHub.logGaEventWithLabel(activity, TrackerHub.GaAction.KGaCommentAct, "Like/Dislike Comment", "Dislike");
            if (news!=null) {
                TrackerHub.trackMoEngage(activity, "Comment Interaction",
                        new String[] {"Source Name","Category Name","Tags","Article Title","Action Type"},
                        new String[] {news.getNewsAttribute().getPublisher(),news.getNewsAttribute().getCategoryName(),
                                news.getNewsAttribute().getTagsText(),news.getNewsAttribute().getTitle(),"Dislike"});

                try {
                    Map<String, String> params = new HashMap<>();
                    // The item is a JSON array holding one object with the comment id.
                    String json = Property.toArrayJson(new String[]{
                            Property.toObjectJson(new Property[]{ new Property("id", String.valueOf(finalComment.getCommentId())) })
                    });
                    params.put("item", json);
                    params.put("type", "comment" );
                    params.put("loc", location);
                    params.put("pos", "");
                    params.put("data", "[]");
                    // Dislikes are logged with a value of -1, likes with 1.
                    TrackerHub.logEvent2(activity, TrackerHub.AnalyticsEvent.KDislike, -1d, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Switching from a like moves one vote from likes to dislikes instead of only adding a
            // dislike.
            if (finalComment.getUserLikeState() == 2) {
                finalComment.addDislikes(1);
                finalComment.addLikes(-1);
            } else {
                finalComment.addDislikes(1);
            }

            finalComment.setUserLikeState(1);
        } else {
            finalComment.addDislikes(-1);
            finalComment.setUserLikeState(0);
        }
        // Saves the mutated object, then rebuilds the views so the new counts and selection show.
        CommentStore.getInstance(activity).updateComment(finalComment);
        refresh();
    }

    /**
     * Mirror of dislikeComment. From disliked, with 2 likes and 4 dislikes, it becomes 3 likes, 3
     * dislikes and state 2. Tapping again while liked removes the like and sets state 0.
     */
    @SuppressLint("SetTextI18n")
    public void likeComment(Comment finalComment) {
        TrackerHub.logAppsFlyerEvent(activity, "Comment Interaction", "Like");
        if (finalComment.getUserLikeState() != 2) {
            TrackerHub.logFlurryEvent("Comment Like");
            TrackerHub.logGaEventWithLabel(activity, TrackerHub.GaAction.KGaCommentAct, "Like/Dislike Comment", "Like");
            if (news!=null) {
                TrackerHub.trackMoEngage(activity, "Comment Interaction",
                        new String[] {"Source Name","Category Name","Tags","Article Title","Action Type"},
                        new String[] {news.getNewsAttribute().getPublisher(),
                                news.getNewsAttribute().getCategoryName(),news.getNewsAttribute().getTagsText(),
                                news.getNewsAttribute().getTitle(),"Like"});

                try {
                    Map<String, String> params = new HashMap<>();
                    String json = Property.toArrayJson(new String[]{
                            Property.toObjectJson(new Property[]{ new Property("id", String.valueOf(finalComment.getCommentId())) })
                    });
                    params.put("item", json);
                    params.put("type", "comment" );
                    params.put("loc", location);
                    params.put("pos", "");
                    params.put("data", "[]");
                    TrackerHub.logEvent2(activity, TrackerHub.AnalyticsEvent.KLike, 1d, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Switching from a dislike moves one vote from dislikes to likes.
            if (finalComment.getUserLikeState() == 1) {
                finalComment.addLikes(1);
                finalComment.addDislikes(-1);
            } else {
                finalComment.addLikes(1);
            }
            finalComment.setUserLikeState(2);
        } else {
            finalComment.addLikes(-1);
            finalComment.setUserLikeState(0);
        }
        CommentStore.getInstance(activity).updateComment(finalComment);
        refresh();
    }

    /**
     * Shows the report dialog unless Comment.isLiked already returns true for this comment id.
     */
    public void reportComment(final Comment comment) {
        if (Comment.isLiked(comment.getCommentId())) return;

        if (activity != null) {
            // Only the failure callback acts: it logs the report, notifies the listener through
            // onCommentDisliked, saves the comment and refreshes. The success callback does
            // nothing.
            Dialog dialog = PopupHelper.showReportCommentDialog(activity, comment, new Comment.CommentLoadListener() {
                @Override
                public void onCommentLoaded(Comment comment) {
                }

                @Override
                public void onCommentFailed(Comment comment) {
                    if (listener != null) {
                        TrackerHub.logAppsFlyerEvent(activity, "Comment Interaction", "Report");
                        TrackerHub.logFlurryEvent("Comment Report");
                        TrackerHub.logGaEvent(activity, TrackerHub.GaAction.KGaCommentAct, "Report Comment");

                        if (news!=null)
                            TrackerHub.trackMoEngage(activity, "Comment Interaction",
                                    new String[] {"Source Name","Category Name","Tags","Article Title","Action Type"},
                                    new String[] {news.getNewsAttribute().getPublisher(),
                                            news.getNewsAttribute().getCategoryName(),news.getNewsAttribute().getTagsText(),
                                            news.getNewsAttribute().getTitle(),"Report"});

                        listener.onCommentDisliked(comment);
                    }
                    CommentStore.getInstance(activity).updateComment(comment);
                    refresh();
                }
            });

            // When the dialog is dismissed, reportComment runs again, and its first check decides
            // whether the dialog opens once more.
            activity.showDialog(0, dialog, new BaseDialogActivity.DismissCallback() {
                @Override
                public void onDismiss() {
                    reportComment(comment);
                }
            });
        }
    }

    /**
     * Runs only when there is a listener: it logs the delete, hands the comment to the listener
     * through onCommentReported, clears its like state, saves it and rebuilds the views.
     */
    public void deleteComment(final Comment comment) {
        if (listener != null) {
            TrackerHub.logAppsFlyerEvent(activity, "Comment Interaction", "Delete");
            TrackerHub.logFlurryEvent("Comment Remove");
            TrackerHub.logGaEventWithLabel(activity, TrackerHub.GaAction.KGaCommentAct, "Remove", "");
            TrackerHub.logGaEvent(activity, TrackerHub.GaAction.KGaCommentAct, "Delete Comment");

            if (news!=null)
                TrackerHub.trackMoEngage(activity, "Comment Interaction",
                        new String[] {"Source Name","Category Name","Tags","Article Title","Action Type"},
                        new String[] {news.getNewsAttribute().getPublisher(),
                                news.getNewsAttribute().getCategoryName(),news.getNewsAttribute().getTagsText(),
                                news.getNewsAttribute().getTitle(),"Delete"});

            listener.onCommentReported(comment);
            comment.setUserLikeState(0);
            CommentStore.getInstance(activity).updateComment(comment);
            refresh();
        }
    }

    /**
     * Logs the reply view and hands the comment to the listener through onCommentLiked; the list
     * itself is not changed.
     */
    public void viewReplies(final Comment finalComment) {
        if (listener != null) {
            TrackerHub.logAppsFlyerEvent(activity, "Comment Interaction", "Reply");
            TrackerHub.logFlurryEvent("Comment View Reply");
            TrackerHub.logGaEvent(activity, TrackerHub.GaAction.KGaCommentAct, "View Replies");
            TrackerHub.logFbEvent(activity, "Comment View Reply");

            if (news!=null) {
                TrackerHub.trackMoEngage(activity, "Comment Interaction",
                        new String[] {"Source Name","Category Name","Tags","Article Title","Action Type"},
                        new String[] {news.getNewsAttribute().getPublisher(),
                                news.getNewsAttribute().getCategoryName(),news.getNewsAttribute().getTagsText(), news.getNewsAttribute().getTitle(),"Read Reply"});
            }

            listener.onCommentLiked(finalComment);
        }
    }

    /**
     * One instance per comment view; it decides by the clicked view's id which handler runs for
     * its comment.
     */
    private class CommentClickListener implements View.OnClickListener {
        private final Comment comment;

        public CommentClickListener(Comment comment) {
            this.comment = comment;
        }

        @Override
        public void onClick(View view) {
            // With a token the action is handled here; without one it goes to the listener as a
            // numeric code.
            if (settings.hasToken()) {
                switch (view.getId()) {
                    // Avatar and username both open the author's profile.
                    case R.id.imgUserAvatar:
                    case R.id.txtCommentOwner:
                        TrackerHub.logGaEvent(getContext(), TrackerHub.GaAction.KGaCommentAct, "Open Profile");
                        TrackerHub.logFlurryEvent("Comment Open Profile");
                        openProfile(comment.getUserId());
                        break;
                    case R.id.txtDelete:
                        deleteComment(comment);
                        break;
                    case R.id.txtReport:
                        reportComment(comment);
                        break;
                    case R.id.txtLike:
                        likeComment(comment);
                        break;
                    case R.id.txtDislike:
                        dislikeComment(comment);
                        break;
                    case R.id.txtReply:
                        viewReplies(comment);
                        break;

                }
            } else {
                // Hands the action over to the listener: 0 like, 1 dislike, 2 reply, 3 delete, 4 report
                int action = 0;
                // Any id not listed keeps code 0, so avatar and username clicks also arrive as 0,
                // the same as like.
                switch (view.getId()) {
                    case R.id.txtDislike:
                        action = 1;
                        break;
                    case R.id.txtReply:
                        action = 2;
                        break;
                    case R.id.txtDelete:
                        action = 3;
                        break;
                    case R.id.txtReport:
                        action = 4;
                        break;
                }
                // Every signed-out tap goes to the listener, whatever the action.
                listener.onCommentRated(comment, action);
            }
        }
    }

    /**
     * Opens the profile screen for the given user with its tabs turned off.
     */
    private void openProfile(long userId) {
        Intent intent = new Intent(activity, ProfilePagerActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", false);
        intent.putExtra("id.co.quavinia.ui.activity.ProfilePagerActivity.INTENT_EXTRA_USER_ID", userId);
        activity.startActivity(intent);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Child 0 is the row of columns that refresh adds first.
        clearClickListeners((ViewGroup) getChildAt(0));
    }

    /**
     * Walks the tree depth-first and clears listeners only on views that are not ViewGroups;
     * containers keep theirs.
     */
    private void clearClickListeners(ViewGroup parent) {
        for (int c = 0; c < parent.getChildCount(); c ++) {
            View child = parent.getChildAt(c);
            if (child instanceof ViewGroup) {
                clearClickListeners((ViewGroup) child);
            } else {
                child.setOnClickListener(null);
            }
        }
    }
}
