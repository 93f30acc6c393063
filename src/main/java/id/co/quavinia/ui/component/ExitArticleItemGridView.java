/*
 * Shows article and ad items in a grid that reports itself to analytics as the "Quit Popup"
 * screen, logging a screen view and an empty navigation event when its state is initialised. The
 * layoutType field picks one of two looks: 0 keeps every layout resource and binder of
 * ArticleItemGridView, while any other value swaps in list-style layouts bound by bindNewsItem2
 * and bindAdItem2. Only a value of 1 also gets middle dividers, added in buildGrid. Each getter
 * and binder reads layoutType when it is called, so setLayoutType affects only views built or
 * bound afterwards. Tapping a news item bounces it and tracks the click through the parent. It
 * then hands the news-only list to NewsContentCache and opens ArticlePagerDetailActivity at the
 * tapped article's index.
 */
package id.co.quavinia.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.appsee.Appsee;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.NewsContentCache;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.ArticlePagerDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import technology.mainspring.babenews.R;

public class ExitArticleItemGridView extends ArticleItemGridView {
    /**
     * Layout mode: 0 for the parent's grid look, anything else for the list look; initState resets
     * it to 0.
     */
    private int layoutType;

    public ExitArticleItemGridView(Context context) {
        super(context);
    }

    public ExitArticleItemGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExitArticleItemGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initState() {
        super.initState();

        // The screen name is sent three ways at once: to the app logger, to TrackerHub and to the
        // session analytics library.
        AppLogger.log("appsee", "screen: Quit Popup");
        TrackerHub.sendScreenIfValid(getContext(), "Quit Popup");
        Appsee.startScreen("Quit Popup");
        // The navigation event has "[]" for item and data and empty type and position, so it
        // records the popup opening with nothing selected; only the location is filled.
        Map<String, String> eventNavigation = new HashMap<>();
        eventNavigation.put("item", "[]");
        eventNavigation.put("type", "");
        eventNavigation.put("loc", getTrackerLocation());
        eventNavigation.put("pos", "");
        eventNavigation.put("data", "[]");
        TrackerHub.logEvent2(getContext(), TrackerHub.AnalyticsEvent.KNav, 0.0, eventNavigation);

        // This is set after super.initState(), so every init starts in the parent's look until
        // setLayoutType is called.
        layoutType = 0;
    }

    @Override
    protected int getItemRes() {
        // The three resource getters share one rule: 0 defers to ArticleItemGridView, and any
        // other value returns the list-style layout.
        if (layoutType == 0) {
            return super.getItemRes();
        } else {
            return R.layout.list_article_item_image;
        }
    }

    @Override
    protected int getAdContainerRes() {
        if (layoutType == 0) {
            return super.getAdContainerRes();
        } else {
            return R.layout.list_article_ads;
        }
    }

    @Override
    protected int getAdRes() {
        if (layoutType == 0) {
            return super.getAdRes();
        } else {
            return R.layout.ads_list_article;
        }
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    @Override
    public void buildGrid() {
        super.buildGrid();
        // Dividers are added only for 1; a layoutType of 2 or more still gets list layouts but no
        // dividers. The value 2 passed to setShowDividers matches
        // LinearLayout.SHOW_DIVIDER_MIDDLE, so lines appear between children and not at the ends.
        if (layoutType == 1) {
            setShowDividers(2);
            setDividerDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.divider_article_list));
        }
    }

    @Override
    protected String getTrackerLocation() {
        return "quitpopup";
    }

    @Override
    protected void trackItemClick(int position) {
        // Read before the parent's tracking marks the item hidden.
        boolean firstClickStatus = getItemList().size() > 0 && ((JContentItem) getItemList().get(position)).isHidden();
        // The parent tracks every item type; the code after this acts only on news items.
        super.trackItemClick(position);
        // Ads and other item types stop here without opening anything. An empty list also stops
        // here, so get(position) is never reached.
        if (getItemList().size()>0 && getItemList().get(position) instanceof JNewsContent) {
            List items = getItemList();
            ArrayList<JNewsContent> newsItems = new ArrayList<>();
            // Filters the mixed list down to JNewsContent so the pager receives only articles.
            // Example: items [news A, ad, news B] with position 2 give newsItems [A, B] and pos 1.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof JNewsContent)
                    newsItems.add((JNewsContent) items.get(i));
            }
            // indexOf returns the first element equal to the tapped item, compared with its equals
            // method.
            int pos = newsItems.indexOf(getItemList().get(position));
            Intent intent = new Intent(getContext(), ArticlePagerDetailActivity.class);
            intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION", pos);
            // The same fixed category id is put in the intent and is also saved as the current
            // category in the preference manager.
            intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_ID", 122);
            intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION", getTrackerLocation());
            Managers.getPrefManager().setCategory(122);
            intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FIRST_CLICK_STATUS", firstClickStatus);
            // The article list travels through the NewsContentCache singleton rather than the
            // intent. The activity is then started from the base context of getContext(). That
            // requires getContext() to be a ContextThemeWrapper wrapping an Activity, or a cast
            // throws ClassCastException. Request code 200 routes the result back to that activity.
            NewsContentCache.getInstance().setPendingItems(newsItems);
            ((Activity) ((ContextThemeWrapper) getContext()).getBaseContext()).startActivityForResult(intent, 200);
        }
    }

    @Override
    protected View bindNewsItem(View view, int position) {
        // Both binders use the same switch: 0 uses the parent's binding, and any other value uses
        // the list-style binders below.
        if (layoutType == 0) {
            return super.bindNewsItem(view, position);
        } else {
            return bindNewsItem2(view, position);
        }
    }

    @Override
    protected View bindAdItem(View view, int position, String trackerLocation) {
        if (layoutType == 0) {
            return super.bindAdItem(view, position, trackerLocation);
        } else {
            return bindAdItem2(view, position, trackerLocation);
        }
    }

    private View bindNewsItem2(View convertView, final int position) {
        // Every item is cast to JContentItem, so the list must hold only that type.
        JContentItem contentItem = (JContentItem) getItemList().get(position);

        // Non-news items get no binding, and the view comes back exactly as it was passed in.
        if (contentItem instanceof JNewsContent) {
            LinearLayout llContainer = (LinearLayout) convertView.findViewById(R.id.llContainer);
            LinearLayout llDescContainer = (LinearLayout) convertView.findViewById(R.id.llDescContainer);
            JTextView txtTitle = (JTextView) convertView.findViewById(R.id.txtTitle);
            JTextView txtPublisher = (JTextView) convertView.findViewById(R.id.txtPublisher);
            JTextView txtPubDate = (JTextView) convertView.findViewById(R.id.txtPubDate);
            ImageView imgFav = (ImageView) convertView.findViewById(R.id.imgFav);
            JTextView txtCommentCount = (JTextView) convertView.findViewById(R.id.txtCommentCount);
            JTextView txtCategory = (JTextView) convertView.findViewById(R.id.txtCategory);
            JTextView txtCategory2 = (JTextView) convertView.findViewById(R.id.txtCategory2);
            SquareImageView imgAnnotationIcon = (SquareImageView) convertView.findViewById(R.id.imgAnnotationIcon);
            LinearLayout llCommentCount = (LinearLayout) convertView.findViewById(R.id.llCommentCount);
            ImageView imgNewsPic = (ImageView) convertView.findViewById(R.id.imgNewsPic);

            // Clears the left and right padding of the text column but keeps top and bottom.
            llDescContainer.setPadding(0, llDescContainer.getPaddingTop(), 0, llDescContainer.getPaddingBottom());
            JNewsContent newsContent = (JNewsContent) contentItem;

            // The list look fixes which views are visible. Category and comment count are shown;
            // publish date, second category and annotation icon are hidden.
            txtCategory.setVisibility(View.VISIBLE);
            txtCategory.setText(newsContent.getNewsAttribute().getCategoryName());
            txtPubDate.setVisibility(View.GONE);
            txtTitle.setText(newsContent.getNewsAttribute().getTitle());
            txtPublisher.setText(newsContent.getNewsAttribute().getPublisher());

            imgFav.setVisibility(newsContent.isSaved() ? View.VISIBLE : View.GONE);
            // Unread articles get the bold font, and read ones the normal font.
            txtTitle.setFont(getContext(), newsContent.isRead() ? FontManager.getNormalFontName(getContext()) : FontManager.getBoldFontName(getContext()));
            llCommentCount.setVisibility(View.VISIBLE);
            txtCommentCount.setText("" + newsContent.getNewsAttribute().getCommentCount());
            txtCategory2.setVisibility(View.GONE);
            imgAnnotationIcon.setVisibility(View.GONE);
            ImageLoader.loadImage(getContext(), newsContent.getNewsAttribute().getImage(), imgNewsPic, ImageLoader.ImageType.KArticleList);

            // Scaling runs before the height sum so that getLineHeight reflects the user's font
            // size.
            txtTitle.applyTextScale();
            txtCategory.applyTextScale();
            txtPublisher.applyTextScale();
            txtCommentCount.applyTextScale();
            txtPubDate.applyTextScale();
                                                                    //min 3 lines
            int wantedHeightPx = txtTitle.getLineHeight() * 3 + txtPublisher.getLineHeight() + txtPubDate.getLineHeight() + (int) (getContext().getResources().getDimension(R.dimen.size10) / getContext().getResources().getDisplayMetrics().density);
            // The height sums three title lines, one publisher line and one publish-date line,
            // which is counted even though that view is hidden. To that it adds R.dimen.size10
            // divided by screen density, truncated. Example: line heights of 20, 16 and 16 px,
            // with size10 at 30 px and density 3, give 60 + 16 + 16 + 10 = 102 px. The image gets
            // that value for both width and height, so it stays square beside the text.
            if (wantedHeightPx > 0) {
                llContainer.getLayoutParams().height = wantedHeightPx;
                llContainer.requestLayout();
                imgNewsPic.getLayoutParams().width = wantedHeightPx;
                imgNewsPic.getLayoutParams().height = wantedHeightPx;
                imgNewsPic.requestLayout();
            }

            // Old separators are removed first so rebinding the same view does not stack extra " |
            // " texts.
            LinearLayout llCategory = (LinearLayout) txtCategory.getParent();
            removeDelimiters(llCategory);

            // Separators go only between visible labels. With the visibilities fixed above
            // (category shown, second category and date hidden), no inner condition holds, so no
            // separator is added here.
            if (txtCategory.getVisibility() == View.VISIBLE) {
                if (txtCategory2.getVisibility() == View.VISIBLE || txtPubDate.getVisibility() == View.VISIBLE) {
                    addDelimiter(true, txtCategory);
                    if (txtCategory2.getVisibility() == View.VISIBLE && txtPubDate.getVisibility() == View.VISIBLE) {
                        addDelimiter(true, txtCategory2);
                    }
                }
            } else {
                if (txtCategory2.getVisibility() == View.VISIBLE && txtPubDate.getVisibility() == View.VISIBLE) {
                    addDelimiter(true, txtCategory2);
                }
            }

            // A tap plays the bounce animation and passes trackItemClick, with the position
            // captured at bind time, as the animation's Runnable.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                        @Override
                        public void run() {
                            trackItemClick(position);
                        }
                    }));
                }
            });
        }
        return convertView;
    }

    private View bindAdItem2(View convertView, final int position, final String trackerLocation) {
        JContentItem contentItem = (JContentItem) getItemList().get(position);
        LinearLayout llContainer;
        JTextView txtTitle, txtPublisher, txtPubDate, txtCommentCount, txtCategory, txtCategory2;
        // Only content type 4 is bound as an ad; other items come back unchanged.
        if (contentItem.getContentType() == 4) {
            // setup views
            llContainer = (LinearLayout) convertView.findViewById(R.id.llContainer);
            txtTitle = (JTextView) convertView.findViewById(R.id.txtTitle);
            txtPublisher = (JTextView) convertView.findViewById(R.id.txtPublisher);
            txtPubDate = (JTextView) convertView.findViewById(R.id.txtPubDate);
            txtCommentCount = (JTextView) convertView.findViewById(R.id.txtCommentCount);
            txtCategory = (JTextView) convertView.findViewById(R.id.txtCategory);
            txtCategory2 = (JTextView) convertView.findViewById(R.id.txtCategory2);

            // frameLayout is final because the asynchronous load callback adds the ad view to it.
            final JAdsContent adsContent = (JAdsContent) getItemList().get(position);
            final FrameLayout frameLayout = (FrameLayout) convertView.findViewById(R.id.flContent);
            // Type -1 requests an ad through AdViewFactory.loadListAd and builds the view only in
            // the callback. Types 0, 1 and 2 build at once from the ad object the item already
            // holds. Any other type adds nothing.
            if (adsContent.getAdType() == -1) {
                AdViewFactory.loadListAd(getContext(), adsContent, trackerLocation, adsContent.getAdsAttribute().getPosition(), new AdViewFactory.ListAdListener() {

                    @Override
                    public void onLoaded(Object ad) {
                        // The loaded object decides the branch. A com.facebook.ads NativeAd gets
                        // the plain ad layout, and a Google install or content ad gets the
                        // matching wrapper view. Any other object is ignored.
                        if (ad instanceof NativeAd) {

                            final NativeAd nextNativeAd = (NativeAd) ad;
                            // The loaded ad is stored on the item with setAd.
                            adsContent.setAd(nextNativeAd);

                            // The ad view is inflated with no parent and then added to
                            // frameLayout. Only the left padding of the description block is
                            // cleared.
                            View adView = LayoutInflater.from(getContext()).inflate(getAdRes(), null);
                            RelativeLayout relativeLayout = (RelativeLayout) adView.findViewById(R.id.rlAdDescription);
                            relativeLayout.setPadding(0, relativeLayout.getPaddingTop(), relativeLayout.getPaddingRight(), relativeLayout.getPaddingBottom());
                            AdViewFactory.bindAdView(adsContent, adView);
                            frameLayout.addView(adView);
                            // frameLayout, not adView, is registered with the ad, so the whole
                            // frame is the ad's interaction area.
                            nextNativeAd.registerViewForInteraction(frameLayout, null);

                        } else if (ad instanceof NativeAppInstallAd || ad instanceof NativeContentAd) {

                            adsContent.setAd(ad);

                            View adView = LayoutInflater.from(getContext()).inflate(getAdRes(), null);
                            RelativeLayout relativeLayout = (RelativeLayout) adView.findViewById(R.id.rlAdDescription);
                            relativeLayout.setPadding(0, relativeLayout.getPaddingTop(), relativeLayout.getPaddingRight(), relativeLayout.getPaddingBottom());

                            // The Google view class must match the ad class: install ads go in
                            // NativeAppInstallAdView and content ads in NativeContentAdView.
                            NativeAdView googleAd;
                            if (ad instanceof NativeAppInstallAd)
                                googleAd = new NativeAppInstallAdView(getContext());
                            else
                                googleAd = new NativeContentAdView(getContext());

                            googleAd.addView(adView);
                            AdViewFactory.renderNativeAdView(adsContent, googleAd);
                            // The order is addView, then renderNativeAdView, then setNativeAd; the
                            // wrapper joins frameLayout last.
                            googleAd.setNativeAd((com.google.android.gms.ads.formats.NativeAd) ad);
                            frameLayout.addView(googleAd);
                        }
                    }

                    // A failed load leaves frameLayout without an ad view, and nothing else is
                    // done.
                    @Override
                    public void onFailed() {

                    }
                });
            } else if (adsContent.getAdType() == 0) {
                View adView = LayoutInflater.from(getContext()).inflate(getAdRes(), null);
                RelativeLayout relativeLayout = (RelativeLayout) adView.findViewById(R.id.rlAdDescription);
                relativeLayout.setPadding(0, relativeLayout.getPaddingTop(), relativeLayout.getPaddingRight(), relativeLayout.getPaddingBottom());
                AdViewFactory.bindAdView(adsContent, adView);

                frameLayout.addView(adView);
                // Type 0 expects getNativeAd() to return the stored NativeAd, which is registered
                // on frameLayout just as in the loaded case.
                NativeAd nextNativeAd = adsContent.getNativeAd();
                nextNativeAd.registerViewForInteraction(frameLayout, null);

            } else if (adsContent.getAdType() == 1 || adsContent.getAdType() == 2) {
                View adContainer = LayoutInflater.from(getContext()).inflate(getAdRes(), null);
                RelativeLayout relativeLayout = (RelativeLayout) adContainer.findViewById(R.id.rlAdDescription);
                relativeLayout.setPadding(0, relativeLayout.getPaddingTop(), relativeLayout.getPaddingRight(), relativeLayout.getPaddingBottom());

                NativeAdView googleAd;
                // Type 1 pairs NativeAppInstallAdView with getAdMobAd(), and type 2 pairs
                // NativeContentAdView with getPublisherAd().
                if (adsContent.getAdType() == 1) {
                    googleAd = new NativeAppInstallAdView(getContext());
                } else {
                    googleAd = new NativeContentAdView(getContext());
                }

                googleAd.addView(adContainer);
                AdViewFactory.renderNativeAdView(adsContent, googleAd);
                if (adsContent.getAdType() == 1) {
                    googleAd.setNativeAd(adsContent.getAdMobAd());
                } else {
                    googleAd.setNativeAd(adsContent.getPublisherAd());
                }
                frameLayout.addView(googleAd);
            }

            // These text views come from the item layout around flContent, not from the inflated
            // ad view.
            txtTitle.applyTextScale();
            txtCategory.applyTextScale();
            txtPublisher.applyTextScale();
            txtCommentCount.applyTextScale();
            txtPubDate.applyTextScale();




            // This is the same sum as for news items, but only the container height is set here.
            int wantedHeightPx = txtTitle.getLineHeight() * 3 + txtPublisher.getLineHeight() + txtPubDate.getLineHeight() + (int) (getContext().getResources().getDimension(R.dimen.size10) / getContext().getResources().getDisplayMetrics().density);
            if (wantedHeightPx > 0) {
                llContainer.getLayoutParams().height = wantedHeightPx;
                llContainer.requestLayout();
            }

            LinearLayout llMore = (LinearLayout) txtCategory.getParent();
            removeDelimiters(llMore);

            // Unlike the news binder, this method does not set these labels' visibility. The
            // separators therefore follow whatever the layout or an earlier binding left.
            if (txtCategory.getVisibility() == View.VISIBLE) {
                if (txtCategory2.getVisibility() == View.VISIBLE || txtPubDate.getVisibility() == View.VISIBLE) {
                    addDelimiter(true, txtCategory);
                    if (txtCategory2.getVisibility() == View.VISIBLE && txtPubDate.getVisibility() == View.VISIBLE) {
                        addDelimiter(true, txtCategory2);
                    }
                }
            } else {
                if (txtCategory2.getVisibility() == View.VISIBLE && txtPubDate.getVisibility() == View.VISIBLE) {
                    addDelimiter(true, txtCategory2);
                }
            }
        }
        return convertView;
    }

    /**
     * Removes children tagged "delimiter" from the given row; untagged children stay.
     */
    private void removeDelimiters(LinearLayout parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getTag() != null && child.getTag().equals("delimiter")) {
                parent.removeView(child);
            }
        }
    }

    /**
     * Builds a " | " JTextView in the normal font and inserts it beside relativeTo. It goes into
     * relativeTo's parent, which must be a LinearLayout.
     */
    private void addDelimiter(boolean after, View relativeTo) {
        LinearLayout llMore = (LinearLayout) relativeTo.getParent();
        int index = llMore.indexOfChild(relativeTo);
        JTextView txtDelimeter = new JTextView(getContext());
        txtDelimeter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        txtDelimeter.setText(" | ");
        txtDelimeter.setFont(getContext(), FontManager.getNormalFontName(getContext()));
        // The colour is JTWhite when getViewMode() returns 2, and JTFontGrey otherwise.
        txtDelimeter.setTextColor(ActivityCompat.getColor(getContext(), Managers.getPrefManager().getViewMode() == 2 ? R.color.JTWhite : R.color.JTFontGrey));
        txtDelimeter.setTag("delimiter");
        // If after is true the separator goes right after relativeTo, and if false right before
        // it. When relativeTo is not found, the separator is dropped.
        if (index != -1)
            llMore.addView(txtDelimeter, index + (after ? 1 : 0));
    }

}
