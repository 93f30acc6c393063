/*
 * Binds a news card that carries a playable video and its action row, building on the wide-image
 * binding of its parent holder. A tap on the card starts the video in the shared YouTube player
 * controller when the YouTube service is available, and otherwise opens the source URL in the
 * in-app web page. Either way the item is then marked read and added to history. The favorite
 * button flips the item's saved state and posts it to the server, but only for a user with a
 * token. The comment and share buttons open the comment list or the share sheet, each after
 * logging tracker events.
 */
package id.co.quavinia.news.holder;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;

import id.co.talrolor.core.edition.LocalePrefs;
import id.co.talrolor.core.edition.LocaleUrls;
import id.co.talmetec.event.payload.Property;
import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.CommentListActivity;
import id.co.quavinia.ui.activity.EventWebActivity;
import id.co.quavinia.ui.component.InterceptFrameLayout;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;
import id.co.quavinia.util.YoutubePlayerController;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import technology.mainspring.babenews.R;

/**
 * The holder is pinned as non-recyclable while its video plays. Each bind makes it recyclable
 * again, because one holder is reused for many items.
 */
public class FeedItemViewHolder extends WideImageViewHolder {
	private JTextView shareText;
	private JTextView favoriteText;

    /**
     * Container that the shared YouTube controller lays the player out in and starts playback
     * into.
     */
    public final InterceptFrameLayout videoFrame;

	public FeedItemViewHolder(View itemView) {
		super(itemView);
		videoFrame = (InterceptFrameLayout) itemView.findViewById(R.id.videoFrameContainer);

        favoriteText = (JTextView) itemView.findViewById(R.id.txtFavorite);
		shareText = (JTextView) itemView.findViewById(R.id.txtShare);
	}
	
	/**
	 * Takes the adapter position and the list location for analytics, one player controller shared
	 * across the list, and the listener to call when a user without a token taps favorite. Every
	 * listener is rebound here, so each closure captures the current content and position.
	 */
	public void bind(final JNewsContent content, boolean linkablePublisher, boolean showSource, boolean highlight, final int position, final String location, final YoutubePlayerController youtubeController, final OnClickListener listener) {
		super.bind(content, linkablePublisher, showSource, highlight);
        // Undoes the setIsRecyclable(false) from an earlier play, so a reused holder can be
        // recycled again.
        setIsRecyclable(true);

		// Runs on every bind, since the frame may have last held a different article's video.
		youtubeController.updateLayout(videoFrame, content.getNewsAttribute().getId());

        // Draws the resource color over the thumbnail with SRC_OVER, which tints the image beneath
        // it.
        image.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.JTBlackTransparent), PorterDuff.Mode.SRC_OVER));

		// Only display type 0 gets the tap-to-play listener on the card container.
		if (content.getDisplayType() == 0){
			container.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The check runs at tap time, not at bind time, so the service state is
					// current when the user acts.
					YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(itemView.getContext());
					if (result == YouTubeInitializationResult.SUCCESS) {
                        // Keeps the view from being recycled while the player is attached to its
                        // frame.
                        setIsRecyclable(false);
						TrackerHub.logGaEventWithLabel(itemView.getContext(), TrackerHub.GaAction.KGaVideoAct, "Play Video", content.getNewsAttribute().getSourceUrl());
                        Map<String, String> params = new HashMap<String, String>();
                        // The click event's "item" value is a JSON array holding one object with
                        // the article's id, content type, category, publisher, labels and list
                        // position.
                        params.put("item", Property.toArrayJson(new String[] {
                                Property.toObjectJson(new Property[]{
                                        new Property("id", String.valueOf(content.getNewsAttribute().getId())),
                                        new Property("type", String.valueOf(content.getContentType())),
                                        new Property("cid", String.valueOf(content.getNewsAttribute().getCategoryId())),
                                        new Property("pid", String.valueOf(content.getNewsAttribute().getPublisherId())),
                                        new Property("label", content.getAnalytics().getLabels()),
                                        new Property("pos", Integer.valueOf(position))
                                })
                        }));
                        // The type and pos fields stay blank and data is an empty JSON array; only
                        // loc carries the caller's location.
                        params.put("type", "");
                        params.put("pos", "");
                        params.put("data", "[]");
                        params.put("loc", location);
			        	TrackerHub.logEvent2(itemView.getContext(), TrackerHub.AnalyticsEvent.KClick, 0d, params);
						youtubeController.start(videoFrame, content.getNewsAttribute().getId(), content.getNewsAttribute().getSourceUrl(), position, 0);
					} else {
						// Fallback when the YouTube service is missing or outdated: the source URL
						// opens in the in-app browser instead.
						openEventWeb(content.getNewsAttribute().getSourceUrl());
					}

                    // Runs after both branches, so an article counts as read whether it played
                    // inline or opened in the browser.
                    content.setRead(true);
                    Managers.getSettingsManager().addToHistory(content);
				}

			});
		}


        String commentCountString =  itemView.getResources().getString(R.string.txt_comment);
        // The count is appended to the resource text, giving for example the label followed by "
        // (12)" for 12 comments.
        commentCount.setText(String.format(Locale.getDefault(), commentCountString + " (%d)", content.getNewsAttribute().getCommentCount()));


        commentCountContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openComments(content, location,position);
            }
        });


        favoriteText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a token, the saved state changes locally first and is then sent. Without
                // one, the caller's listener gets favoriteText as the clicked view, and nothing
                // changes locally.
                if (Managers.getPrefManager().hasToken()) {
                    content.setSaved(!content.isSaved());

                    if (content.isSaved()) {
                        // Saving calls markRead on the settings manager, and unsaving calls
                        // removeSaved. The button's selected state mirrors the new flag.
                        Managers.getSettingsManager().markRead(content);
                        favoriteText.setSelected(true);
                    } else {
                        Managers.getSettingsManager().removeSaved(content);
                        favoriteText.setSelected(false);
                    }
                    // The server call runs after the local flag has changed, so it sends the new
                    // state.
                    postFavorite(content);
                } else {
                    listener.onClick(favoriteText);
                }
            }
        });

        // Restores the button's selected state from the bound item, since the view may still show
        // a previous item's state.
        favoriteText.setSelected(content.isSaved());

        shareText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareArticle(content, position);
            }
        });

		// Both category labels are hidden for this card before refreshViews applies text scaling
		// and delimiters.
		category.setVisibility(View.GONE);
		category2.setVisibility(View.GONE);
		refreshViews();
	}
	
	/**
	 * Opens EventWebActivity with the given URL, a fixed internal-browser title, and the option to
	 * open the page externally turned on.
	 */
	private void openEventWeb(String eventUrl) {
		Intent i = new Intent(itemView.getContext(), EventWebActivity.class);
		i.putExtra("id.co.quavinia.ui.activity.EventWebActivity.ENABLE_OPEN_EXTERNAL", true);
		String title = itemView.getContext().getResources().getString(R.string.txt_internal_browser);
		i.putExtra("id.co.quavinia.ui.activity.EventWebActivity.PAGE_TITLE", title);
		i.putExtra("id.co.quavinia.ui.activity.EventWebActivity.SOURCE_URL", eventUrl);
		itemView.getContext().startActivity(i);
	}

    /**
     * Sends the item's current saved flag as a form post. The observer only logs: the response
     * body is logged on status 200, and onProgress and onFailure do nothing. The local flag set
     * before the call is never changed here.
     */
    private void postFavorite(JNewsContent content) {
            AppLogger.log("AAA", "postFavorite : " + content.isSaved());
            HttpManagerObserver observer = new HttpManagerObserver() {

                @Override
                public void onProgress(HttpRequest request, int upOrDown, double progressPercentage) {
                }

                @Override
                public void onComplete(HttpRequest request, int upOrDown, Response2 response) {
                    try {
                        AppLogger.log("AAA", "OnComplete postFavStatus to server, response code: " + response.getStatusCode());
                        if (response.getStatusCode() == 200) {
                            AppLogger.log("AAA", "OnComplete postFavStatus to server, response content: " + new String(response.getBody()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpRequest request, int upOrDown) {
                }
            };

            // send to server
            HttpRequest httpRequest = new HttpRequest(1, observer);
            Map<String, String> stringStringMap = new HashMap<>();
            stringStringMap.put("news_id", String.valueOf(content.getNewsAttribute().getId()));
            stringStringMap.put("user_id", String.valueOf(Managers.getPrefManager().getUserId()));
            // A saved item sends status "1" and an unsaved one sends "0".
            stringStringMap.put("status", String.valueOf(content.isSaved()?"1":"0"));
            stringStringMap.put("token", Managers.getPrefManager().getToken());

            BabeRequestFactory factory = BabeRequestFactory.getInstance();
            // The request is built by postFavoriteStatus from the four form fields and sent
            // through the factory's default path.
            factory.sendRequestDefault(httpRequest, 0, factory.postFavoriteStatus(itemView.getContext(), stringStringMap));
    }

    /**
     * Logs the share to several trackers, then opens a text share with the title and a link.
     */
    private void shareArticle(JNewsContent content, int position) {
        TrackerHub.logAppsFlyerEvent(itemView.getContext(), "Article Share", "");
        TrackerHub.logFlurryEvent("Article Share");
        TrackerHub.logGaEventWithLabel(itemView.getContext(), TrackerHub.GaAction.KGaArticleDetailAct,
                "Share article", "Native");
        TrackerHub.logFbEvent(itemView.getContext(), "Article Share");

        // Unlike the play event, type is sent empty here, and pos is passed as a number.
        Property[] props = new Property[]{
                new Property("id", String.valueOf(content.getNewsAttribute().getId())),
                new Property("type", ""),
                new Property("cid", String.valueOf(content.getNewsAttribute().getCategoryId())),
                new Property("pid", String.valueOf(content.getNewsAttribute().getPublisherId())),
                new Property("label", content.getAnalytics().getLabels()),
                new Property("pos", position),
        };
        Map<String, String> params = new HashMap<>();
        params.put("item", Property.toArrayJson(new String[] {Property.toObjectJson(props)}));
        params.put("type", "");
        // loc is sent empty for shares, whereas the play event fills it with the caller's
        // location.
        params.put("loc", "");
        params.put("pos", "");
        params.put("data", "[]");
        TrackerHub.logEvent2(itemView.getContext(), TrackerHub.AnalyticsEvent.KShare, 0d, params);


        // Parallel arrays: each name matches the value at the same index, for example "Source
        // Name" with the publisher.
        String[] moengageProps = new String[] {
                "Source Name",
                "Category Name",
                "Tags",
                "Article Title"};
        String[] moengageValues = new String[] {
                content.getNewsAttribute().getPublisher(),
                content.getNewsAttribute().getCategoryName(),
                content.getNewsAttribute().getTagsText(),
                content.getNewsAttribute().getTitle()};
        TrackerHub.trackMoEngage(itemView.getContext(), "Share Article",
                moengageProps, moengageValues);

        // The link is the locale's asset CDN base URL with the article id appended, so article 123
        // gets the base URL followed by "123".
        String shareUrl = LocaleUrls.getAssetsCdnUrl(itemView.getContext(), LocalePrefs.getLocaleId(itemView.getContext())) + content.getNewsAttribute().getId();
        PopupHelper.shareText(itemView.getContext(), content.getNewsAttribute().getTitle(), shareUrl);
    }

    /**
     * Does nothing if the holder's context is no longer an active activity. Otherwise it opens the
     * comment list with target comment 0, the list position and location, a fixed header color,
     * and the whole item.
     */
    private void openComments(JNewsContent item, String location, int pos) {
        if(PopupHelper.isActivityAlive(itemView.getContext())) {
            Intent intent = new Intent(itemView.getContext(), CommentListActivity.class);
            intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetComment", (byte) 0);
            intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentPos", pos);
            intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc", location);
            intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", "#0075F8");

            intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_ITEM", item);
            itemView.getContext().startActivity(intent);
        }
    }
}
