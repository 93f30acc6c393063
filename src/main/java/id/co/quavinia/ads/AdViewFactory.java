/*
 * Turns ad descriptors parsed from server JSON into loaded ad views, and tracks when those ads are
 * shown and clicked. The parse methods build JAdsContent lists and per-network descriptors.
 * buildArticleAdView and loadListAd then pick the descriptor for a slot and start an asynchronous
 * load with a Facebook NativeAd, an AdMob AdView or an AdMob AdLoader. Article slots get the
 * loaded ad inflated into a FrameLayout. List slots instead get the raw ad object through a
 * ListAdListener, so the caller can bind it later through bindAdView or renderNativeAdView. Every
 * callback first checks that the activity or context is still alive, and the Facebook and AdLoader
 * paths send show and click events built by buildTrackingParams.
 */
package id.co.quavinia.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import id.co.talmetec.event.payload.Property;
import id.co.quavinia.core.model.attribute.JAdsAttribute;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.component.AdStarsView;
import id.co.quavinia.ui.component.AdsImageView;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import technology.mainspring.babenews.R;

public class AdViewFactory {
    /**
     * Parses each JSON object with JAdsContent.adsFromJson, tags it with the given placement and
     * keeps it only if parsing gave a non-null item. An empty array gives an empty list. If any
     * element throws, the method drops everything parsed so far: with three items where the second
     * throws, the result is null rather than a one-item list. Callers must therefore handle a null
     * return.
     */
    public static ArrayList<JAdsContent> buildItemList(JSONArray items, AdPlacement placement) {
        AppLogger.log("BabeAds", "generateItemList");

        ArrayList<JAdsContent> list = new ArrayList<JAdsContent>();
        for ( int i = 0; i < items.length(); ++i ) {
            try {
                JAdsContent contentItem = JAdsContent.adsFromJson(items.getJSONObject(i));
                if ( contentItem != null ) {
                    // The placement stored here is what buildArticleAdView filters on (only
                    // KArticleDetail items qualify) and what renderNativeAdView reads to cap the
                    // body text lines.
                    contentItem.getAdsAttribute().setType(placement);
                    list.add(contentItem);
                }
            }  catch (Exception e) {
                e.printStackTrace();
                // Discarding the partial list means a caller never gets a mix of parsed and
                // unparsed entries.
                list = null;
                break;
            }
        }

        return list;
    }

    /**
     * Builds a Facebook descriptor from the optional "id" and "layoutType" keys. Each key is read
     * inside its own try block, so a malformed layoutType still keeps a valid id. Only layoutType
     * 1 maps to KBig. Any other number, or no key at all, leaves the descriptor with whatever
     * layout type it was constructed with.
     */
    public static BabeAdItemDescFb parseFbItemDesc(JSONObject o) {
        BabeAdItemDescFb desc = new BabeAdItemDescFb();

        if ( o.has("id") ) {
            try {
                desc.setUnitId(o.getString("id"));
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        if ( o.has("layoutType") ) {
            try {
                switch(o.getInt("layoutType"))
                {
                    case 1:
                        desc.setLayoutType(BabeAdItemDesc.LayoutType.KBig);
                        break;
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        return desc;
    }

    /**
     * Builds an AdMob banner descriptor. The "size" object is read only when "id" is present, and
     * "w" and "h" are each optional. If anything inside the block throws, both dimensions are
     * forced to 300x100, overwriting a width that may already have been set. For example, w=320
     * followed by a bad h still ends as 300x100. Without an "id" key, no field is set at all.
     */
    public static BabeAdItemDescAdMob parseAdMobItemDesc(JSONObject o) {
        BabeAdItemDescAdMob desc = new BabeAdItemDescAdMob();

        if ( o.has("id") ) {
            try {
                desc.setUnitId(o.getString("id"));

                if ( o.has("size") ) {
                    JSONObject size = o.getJSONObject("size");
                    if ( size.has("w") )
                        desc.setWidth(size.getInt("w"));
                    if ( size.has("h") )
                        desc.setHeight(size.getInt("h"));
                }
            } catch ( Exception e ) {
                e.printStackTrace();
                desc.setWidth(300);
                desc.setHeight(100);
            }
        }

        return desc;
    }

    /**
     * Returns a frame at once and fills it later when an ad arrives; if the caller passes its own
     * frame, that frame is reused. The loop does not stop at the first match. detailAds ends up as
     * the last item whose type is KArticleDetail and whose placement equals pos, and each
     * per-network variable holds the last descriptor of its own network. When nothing matches, the
     * activity is gone or newsItem has no detail ads, the empty frame is returned and no listener
     * call follows.
     */
    public static View buildArticleAdView(final Activity activity, JNewsContent newsItem, ArticleAdPosition pos, FrameLayout layout, AdViewListener listener) {
        FrameLayout frameAdsLayout;
        if (layout == null)
            frameAdsLayout = new FrameLayout(activity);
        else
            frameAdsLayout = layout;

        JAdsContent detailAds = null;
        BabeAdItemDescFb fbItemDesc = null;
        BabeAdItemDescAdMob adMobItemDesc = null;
        BabeAdItemDescNativeAdvance nativeAdvanceItemDesc = null;
        if ( PopupHelper.isActivityAlive(activity) && newsItem != null && newsItem.getDetailAds() != null) {
            for ( JAdsContent item : newsItem.getDetailAds() ) {
                if ( item.getAdsAttribute().getType() == AdPlacement.KArticleDetail &&
                        item.getAdsAttribute().getPlacement() == pos) {
                    detailAds = item;
                    if ( item.getAdsAttribute().getSource() == AdNetwork.KFacebook )
                        fbItemDesc = (BabeAdItemDescFb) item.getAdsAttribute().getDesc();
                    else if ( item.getAdsAttribute().getSource() == AdNetwork.KAdMob )
                        adMobItemDesc = (BabeAdItemDescAdMob) item.getAdsAttribute().getDesc();
                    else if ( item.getAdsAttribute().getSource() == AdNetwork.KNativeAdvance )
                        nativeAdvanceItemDesc = (BabeAdItemDescNativeAdvance) item.getAdsAttribute().getDesc();
                }
            }
        }

        // Only one network is tried per slot, in the order Facebook, AdMob, native advance. A
        // later network is never tried as a fallback when an earlier one fails.
        if ( fbItemDesc != null )
            showFbAd(activity, frameAdsLayout, detailAds, AdPlacement.KArticleDetail, pos, listener);
        else if ( adMobItemDesc != null )
            loadAdMobAd(activity, frameAdsLayout, adMobItemDesc, listener);
        else if ( nativeAdvanceItemDesc != null )
            loadNativeAdvanceAd(activity, frameAdsLayout, detailAds, AdPlacement.KArticleDetail, pos, listener);

        return frameAdsLayout;
    }

    /**
     * item must be a JAdsContent, because it is cast without a check. The highlighted flag serves
     * as a once-only guard: it is set before loading starts, so calling again for the same item,
     * even after a failed load, does nothing. Only Facebook and native-advance sources are loaded
     * here; AdMob and other sources leave the flag set without starting any request.
     */
    public static void loadListAd(Context context, final JContentItem item, final String location, final int position, final ListAdListener listener) {
        AppLogger.log("BabeAds", "loadListAdContents");
        if ( !((JAdsContent)item).isHighlighted() ) {
            ((JAdsContent)item).setHighlighted(true);
            JAdsAttribute attr = ((JAdsContent)item).getAdsAttribute();
            BabeAdItemDescFb fbDesc = null;
            BabeAdItemDescNativeAdvance nativeAdvanceDesc = null;
            if ( attr.getSource() == AdNetwork.KFacebook )
                fbDesc = (BabeAdItemDescFb) attr.getDesc();
            else if ( attr.getSource() == AdNetwork.KNativeAdvance )
                nativeAdvanceDesc = (BabeAdItemDescNativeAdvance) attr.getDesc();

            if ( fbDesc != null )
                loadFbAdForList(context, fbDesc, item, location, position, listener);
            else if ( nativeAdvanceDesc != null )
                loadNativeAdvanceForList(context, nativeAdvanceDesc, item, location, position, listener);
        }
    }

    /**
     * Loads a Facebook native ad for an article slot and inflates it into layout once it arrives.
     * position picks the location label used in show and click tracking.
     */
    private static void showFbAd(final Activity activity, final FrameLayout layout, JAdsContent adItem, final AdPlacement adPlacement, final ArticleAdPosition position, final AdViewListener listener ) {
        if ( !PopupHelper.isActivityAlive(activity) )
            return;

        AppLogger.log("BabeAds", "generateFbAd : "+position.toString());

        // Returning here gives the listener no callback, so a caller waiting for onLoaded or
        // onFailed hears nothing.
        if ( adItem == null || adItem.getAdsAttribute().getDesc().getUnitId().isEmpty() )
            return;

        final JAdsContent adsItem = adItem;
        final NativeAd nativeAd = new NativeAd(activity, adItem.getAdsAttribute().getDesc().getUnitId());
        nativeAd.setAdListener(new NativeAdListener() {
            // The served SDK also reports media downloads and impressions; impressions are
            // reported by the app itself once the ad is shown.
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            // These fields are evaluated once, when the listener object is created, so the unit id
            // and layout type are fixed for this load.
            final String fbAdId = adItem.getAdsAttribute().getDesc().getUnitId();
            final BabeAdItemDesc.LayoutType layoutType =adItem.getAdsAttribute().getDesc().getLayoutType();

            @Override
            public void onError(Ad ad, AdError adError) {
                if ( PopupHelper.isActivityAlive(activity) ) {
                    AppLogger.log("BabeAds", "fb error " + adError.getErrorCode() + ": " + adError.getErrorMessage() + " (id: " + fbAdId + ")");
                    // Errors with code 1001 are still logged and still reach onFailed; they are
                    // just not sent as an analytics event.
                    if (adError.getErrorCode() != 1001)
                        TrackerHub.logGaEventWithLabel(activity, TrackerHub.GaAction.KGaAdvertisement, "fbAd id: " + fbAdId, "error code " + adError.getErrorCode() + ": " + adError.getErrorMessage());

                    // Undoes any interaction registration on the ad before reporting failure.
                    nativeAd.unregisterView();
                    if (listener != null)
                        listener.onFailed();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                AppLogger.log("BabeAds", "onAdLoaded");
                // A callback for an ad object other than the one created here is treated as a
                // failure instead of being rendered.
                if ( ad != nativeAd ) {
                    if (listener != null)
                        listener.onFailed();
                } else {
                    if ( PopupHelper.isActivityAlive(activity) ) {
                        synchronized (ad)
                        {
                            AppLogger.log("BabeAds", "Show fb ad");
                            // Inflating clears the frame and adds the new ad layout, so
                            // registering the frame for interaction has to come afterwards to
                            // cover the fresh child views.
                            inflateFbAdView(activity, layout, nativeAd, adPlacement, layoutType);
                            nativeAd.registerViewForInteraction(layout, null);

                            if (listener != null)
                                listener.onLoaded(layout);

                            // Maps the slot to a tracking location: AboveTitle gives "article:1",
                            // UnderTitle gives "article:2", UnderBody gives "article:3", and any
                            // other position keeps "article:unknown". The numeric position sent
                            // alongside comes from the item's attribute, not from this enum.
                            if (adsItem != null) {
                                String loc = "article:unknown";
                                switch (position) {
                                    case KArticleDetailAboveTitle:
                                        loc = "article:1";
                                        break;
                                    case KArticleDetailUnderTitle:
                                        loc = "article:2";
                                        break;
                                    case KArticleDetailUnderBody:
                                        loc = "article:3";
                                        break;
                                }
                                reportAdShow(activity, fbAdId, adsItem, adsItem.getAdsAttribute().getPosition(), loc);
                            }
                        }
                    }
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                AppLogger.log("BabeAds", "fb ad clicked");

                // A click is recorded twice: once as a "Click Ads" event here, and once through
                // reportAdClick below with the slot location.
                TrackerHub.logAppsFlyerEvent(activity, "Click Ads", "");

                if ( adsItem != null )
                {
                    String loc = "article:unknown";
                    switch(position) {
                        case KArticleDetailAboveTitle:
                            loc = "article:1";
                            break;
                        case KArticleDetailUnderTitle:
                            loc = "article:2";
                            break;
                        case KArticleDetailUnderBody:
                            loc = "article:3";
                            break;
                    }
                    reportAdClick(activity, fbAdId, adsItem, adsItem.getAdsAttribute().getPosition(), loc);
                }
            }
        });

        nativeAd.loadAd();
    }

    /**
     * Unlike showFbAd, this method inflates nothing. On success it passes the NativeAd itself to
     * listener.onLoaded, and bindAdView can later fill a list row from it. The start check uses
     * isActivityAlive, while the callbacks use isContextAlive.
     */
    private static void loadFbAdForList(final Context context, BabeAdItemDescFb fbDesc, final JContentItem item, final String location, final int position, final ListAdListener listener) {
        if ( !PopupHelper.isActivityAlive(context) )
            return;

        AppLogger.log("BabeAds", "generateFbAd");

        if ( fbDesc == null || fbDesc.getUnitId().isEmpty() )
            return;

        final NativeAd nativeAd = new NativeAd(context, fbDesc.getUnitId());
        nativeAd.setAdListener(new NativeAdListener() {
            // The served SDK also reports media downloads and impressions; impressions are
            // reported by the app itself once the ad is shown.
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            // Captured when the listener is built, so later callbacks report the unit id that was
            // requested.
            final String fbAdId = fbDesc.getUnitId();

            @Override
            public void onError(Ad ad, AdError adError) {
                if ( PopupHelper.isContextAlive(context) ) {
                    AppLogger.log("BabeAds", "fb error " + adError.getErrorCode() + ": " + adError.getErrorMessage() + " (id: " + fbAdId + ")");
                    if (adError.getErrorCode() != 1001)
                        TrackerHub.logGaEventWithLabel(context, TrackerHub.GaAction.KGaAdvertisement, "fbAd id: " + fbAdId, "error code " + adError.getErrorCode() + ": " + adError.getErrorMessage());

                    nativeAd.unregisterView();
                    if (listener != null)
                        listener.onFailed();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                AppLogger.log("BabeAds", "onAdLoaded");

                if ( ad != nativeAd ) {
                    if ( listener != null )
                        listener.onFailed();
                } else {
                    if ( PopupHelper.isContextAlive(context) ) {
                        AppLogger.log("BabeAds", "Show fb ad");

                        if (listener != null)
                            listener.onLoaded(nativeAd);

                        // List slots report the caller's location string and row position as they
                        // were given, with no mapping.
                        reportAdShow(context, fbAdId, item, position, location);
                    }
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                TrackerHub.logAppsFlyerEvent(context, "Click Ads", "");
                reportAdClick(context, fbAdId, item, position, location);
            }
        });

        nativeAd.loadAd();
    }

    /**
     * Loads an AdMob banner sized from the descriptor's width and height. It uses getUnitIdValue,
     * where the other loaders use getUnitId. No tracking events are sent on this path apart from
     * the click event when the ad opens.
     */
    private static void loadAdMobAd(final Activity activity, final FrameLayout layout, final BabeAdItemDescAdMob adMobDesc, final AdViewListener listener) {
        if ( !PopupHelper.isActivityAlive(activity) )
            return;

        AppLogger.log("BabeAds", "generateAdMob");

        if ( adMobDesc == null || adMobDesc.getUnitIdValue().isEmpty() )
            return;

        final AdView adView = new AdView(activity);
        // With the parse fallback, a descriptor whose size failed to parse requests a 300x100
        // banner.
        adView.setAdSize(new AdSize(adMobDesc.getWidth(), adMobDesc.getHeight()));
        adView.setAdUnitId(adMobDesc.getUnitIdValue());
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            final AdView loadedView = adView;
            final String unitId = adMobDesc.getUnitIdValue();

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppLogger.log("BabeAds", "adMob onAdFailedToLoad");

                if ( PopupHelper.isActivityAlive(activity) ) {
                    AppLogger.log("BabeAds", "adMob error: " + errorCode + " (unitId: " + unitId + ")");
                    TrackerHub.logGaEventWithLabel(activity, TrackerHub.GaAction.KGaAdvertisement, "AdMob id: " + unitId, "error code: " + errorCode);
                    if (listener != null)
                        listener.onFailed();
                }

            }

            @Override
            public void onAdLoaded() {
                AppLogger.log("BabeAds", "adMob onAdLoaded");

                if (PopupHelper.isActivityAlive(activity)) {
                    AppLogger.log("BabeAds", "onAdLoaded");
                    super.onAdLoaded();

                    // An Android view can have only one parent. If onAdLoaded fires again for a
                    // view already added to the frame, the method reports onFailed instead of
                    // adding it twice, which would throw.
                    if (PopupHelper.isActivityAlive(activity) && loadedView.getParent() == null) {
                        layout.addView(loadedView);
                        if (listener != null)
                            listener.onLoaded(layout);
                    } else {
                        if ( listener != null )
                            listener.onFailed();
                    }
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // An opened banner counts as a click for the "Click Ads" event, but no
                // reportAdClick is sent for AdMob.
                TrackerHub.logAppsFlyerEvent(activity, "Click Ads", "");
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Picks the Facebook ad layout by checking, in order: related placement, comment placement,
     * KBig layout type (list or non-list variant), then list placement (tablet or phone variant).
     * Anything else keeps the default related-article layout and turns on the square-image sizing
     * below. Each layout is inflated against a throwaway LinearLayout with attachToRoot false, so
     * its root gets LinearLayout params without being attached.
     */
    @SuppressLint("InflateParams")
    private static void inflateFbAdView(final Activity activity, FrameLayout frameAdsLayout, NativeAd nativeAd, AdPlacement placement, BabeAdItemDesc.LayoutType layoutType) {
        View adView;
        boolean bigImage = false;

        // The frame may be a reused one passed into buildArticleAdView, so any earlier ad is
        // cleared first.
        frameAdsLayout.removeAllViews();

        final LayoutInflater inflater = LayoutInflater.from(activity);
        // The default layout is inflated even when a later branch replaces it.
        adView = inflater.inflate(R.layout.ads_related_article, new LinearLayout(activity), false);
        if ( placement == AdPlacement.KArticleRelated ) {
            adView = inflater.inflate(R.layout.ads_related_item, new LinearLayout(activity), false);
        } else if ( placement == AdPlacement.KArticleComments ) {
            adView = inflater.inflate(R.layout.ads_list_comment, new LinearLayout(activity), false);
        } else if ( layoutType == BabeAdItemDesc.LayoutType.KBig ) {
            if ( placement == AdPlacement.KArticleList ) {
                adView = inflater.inflate(R.layout.ads_list_article_big, new LinearLayout(activity), false);
            } else {
                adView = inflater.inflate(R.layout.ads_related_article_big, new LinearLayout(activity), false);
            }
        } else if ( placement == AdPlacement.KArticleList ) {
            if ( AppUtils.isTablet() )
                adView = inflater.inflate(R.layout.ads_list_article_tablet, new LinearLayout(activity), false);
            else
                adView = inflater.inflate(R.layout.ads_list_article, new LinearLayout(activity), false);
        } else
            bigImage = true;

        fillFbAdViews(nativeAd, layoutType, adView);

        // The sizing runs only in the default-layout case. findViewById searches the image
        // container and its descendants only, so the title, body and CTA views must sit inside
        // imgLayout; otherwise nothing is resized. For example, a title 60 px high, a CTA 40 px
        // high and a body of 3 lines at 20 px each give 160. An imgLayout 120 px high then has its
        // params set to 160x160.
        if ( bigImage ) {
            final RelativeLayout rel = (RelativeLayout) adView.findViewById(R.id.imgLayout);
            final View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // grow the image to a square at least as tall as the text block
                    JTextView title = (JTextView) v.findViewById(R.id.txtTitle);
                    JTextView body = (JTextView) v.findViewById(R.id.txtBody);
                    JTextView cta = (JTextView) v.findViewById(R.id.txtCTA);
                    if ( title != null && body != null && cta != null ) {
                        int textHeight = title.getHeight() + cta.getHeight();
                        int lineHeight = body.getLineHeight();
                        int height = textHeight + (body.getLineCount()*lineHeight);
                        if ( v.getHeight() < height ) {
                            v.getLayoutParams().height = height;
                            v.getLayoutParams().width = height;
                        }
                    }
                }
            };
            rel.addOnLayoutChangeListener(listener);
            // Removing the layout listener on detach stops it from outliving the view's time on
            // screen.
            rel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // do nothing
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.removeOnLayoutChangeListener(listener);
                }
            });
        }

        frameAdsLayout.addView(adView);
    }

    /**
     * Fills an already inflated list-row view from the NativeAd stored on the item, using the
     * layout type from the item's descriptor.
     */
    public static void bindAdView(JAdsContent item, View adView) {
        fillFbAdViews(item.getNativeAd(), item.getAdsAttribute().getDesc().getLayoutType(), adView);
    }

    /**
     * The layout must contain imgChoices, txtTitle, txtBody, txtCTA and imgNewsPic, because they
     * are used without null checks; only imgRating is optional. The AdChoices icon shows only for
     * a non-empty URL. A KBig layout loads the cover image, and every other layout loads the icon.
     */
    private static void fillFbAdViews(NativeAd nativeAd, BabeAdItemDesc.LayoutType layoutType, View adView) {
        ImageView adChoicesIcon = (ImageView) adView.findViewById(R.id.imgChoices);
        JTextView titleNewsAds = (JTextView) adView.findViewById(R.id.txtTitle);
        JTextView bodyNewsAds = (JTextView) adView.findViewById(R.id.txtBody);
        JTextView callToAction = (JTextView) adView.findViewById(R.id.txtCTA);
        final AdsImageView imageTitleNewsAds = (AdsImageView) adView.findViewById(R.id.imgNewsPic);
        final AdStarsView stars = (AdStarsView) adView.findViewById(R.id.imgRating);

        if (nativeAd.getAdChoicesImageUrl() != null && !nativeAd.getAdChoicesImageUrl().isEmpty()) {
            adChoicesIcon.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(adChoicesIcon.getContext(), nativeAd.getAdChoicesImageUrl(), adChoicesIcon, ImageLoader.ImageType.KTransparent);
        } else
            adChoicesIcon.setVisibility(View.GONE);

        if ( layoutType == BabeAdItemDesc.LayoutType.KBig )
            imageTitleNewsAds.loadAdImage(nativeAd.getAdCoverImage());
        else
            imageTitleNewsAds.loadAdImage(nativeAd.getAdIcon());
        if ( stars != null ) {
            if (nativeAd.getAdStarRating() != null) {
                stars.setVisibility(View.VISIBLE);
                // The rating is truncated, so a 4.7 rating shows 4 stars.
                stars.setStars((int) nativeAd.getAdStarRating().getValue());
            } else
                stars.setVisibility(View.GONE);
        }
        titleNewsAds.setText(nativeAd.getAdHeadline().trim());
        // Body text comes from the trimmed body when it is not blank. Otherwise the link
        // description is used unless it equals "null" in any letter case. Failing both, the body
        // is cleared so a recycled view shows no stale text.
        if (nativeAd.getAdBodyText().trim().length() != 0)
            bodyNewsAds.setText(nativeAd.getAdBodyText().trim());
        else if (!nativeAd.getAdLinkDescription().equalsIgnoreCase("null"))
            bodyNewsAds.setText(nativeAd.getAdLinkDescription().trim());
        else
            bodyNewsAds.setText("");
        callToAction.setText(nativeAd.getAdCallToAction().trim());
    }

    /**
     * Asks one AdLoader for either an app-install or a content ad from the same unit. The first
     * one to arrive is stored on adsItem and inflated into layout. A failure reaches
     * listener.onFailed, and an ad being opened is treated as a click.
     */
    private static void loadNativeAdvanceAd(final Activity activity, final FrameLayout layout, final JAdsContent adsItem, final AdPlacement adPlacement, final ArticleAdPosition position, final AdViewListener listener) {
        AppLogger.log("BabeAds", "generateNativeAdvance");

        if ( !PopupHelper.isActivityAlive(activity) )
            return;

        AppLogger.log("BabeAds", "generateNativeAdvance : "+position.toString());

        if ( adsItem == null || adsItem.getAdsAttribute().getDesc().getUnitId().isEmpty() )
            return;

        AdLoader.Builder builder = new AdLoader.Builder(activity, adsItem.getAdsAttribute().getDesc().getUnitId());

        AdLoader adLoader = builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                AppLogger.log("BabeAds", "onAppInstallAdLoaded");
                if (PopupHelper.isActivityAlive(activity))
                {
                    synchronized (appInstallAd) {
                        // inflateNativeAdView reads the ad back from adsItem through getAdType and
                        // getAdMobAd or getPublisherAd, so it must be stored before inflating.
                        adsItem.setAd(appInstallAd);
                        inflateNativeAdView(activity, layout, adsItem, adPlacement, adsItem.getAdsAttribute().getDesc().getLayoutType());
                        if (listener != null)
                            listener.onLoaded(layout);

                        if (adsItem != null) {
                            String loc = "article:unknown";
                            switch (position) {
                                case KArticleDetailAboveTitle:
                                    loc = "article:1";
                                    break;
                                case KArticleDetailUnderTitle:
                                    loc = "article:2";
                                    break;
                                case KArticleDetailUnderBody:
                                    loc = "article:3";
                                    break;
                            }
                            reportAdShow(activity, adsItem.getAdsAttribute().getDesc().getUnitId(), adsItem, adsItem.getAdsAttribute().getPosition(), loc);
                        }
                    }
                }
            }

        }).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd contentAd) {
                AppLogger.log("BabeAds", "onContentAdLoaded");
                if (PopupHelper.isActivityAlive(activity))
                {
                    synchronized (contentAd) {
                        // Same order as the app-install branch: the ad is stored on the item first
                        // so the inflater can read it back.
                        adsItem.setAd(contentAd);
                        inflateNativeAdView(activity, layout, adsItem, adPlacement, adsItem.getAdsAttribute().getDesc().getLayoutType());
                        if (listener!=null)
                            listener.onLoaded(layout);

                        if (adsItem != null) {
                            String loc = "article:unknown";
                            switch (position) {
                                case KArticleDetailAboveTitle:
                                    loc = "article:1";
                                    break;
                                case KArticleDetailUnderTitle:
                                    loc = "article:2";
                                    break;
                                case KArticleDetailUnderBody:
                                    loc = "article:3";
                                    break;
                            }
                            reportAdShow(activity, adsItem.getAdsAttribute().getDesc().getUnitId(), adsItem, adsItem.getAdsAttribute().getPosition(), loc);
                        }
                    }
                }
            }

        }).withAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The failure callback gets no logging or analytics here, unlike the Facebook and
                // banner paths.
                if ( PopupHelper.isActivityAlive(activity) && listener!=null )
                    listener.onFailed();
            }

            // Opening the ad is the only click signal on this path; it uses the same
            // slot-to-location mapping as the show report.
            @Override
            public void onAdOpened() {
                if ( PopupHelper.isActivityAlive(activity) ) {
                    String loc = "article:unknown";
                    switch(position) {
                        case KArticleDetailAboveTitle:
                            loc = "article:1";
                            break;
                        case KArticleDetailUnderTitle:
                            loc = "article:2";
                            break;
                        case KArticleDetailUnderBody:
                            loc = "article:3";
                            break;
                    }
                    reportAdClick(activity, adsItem.getAdsAttribute().getDesc().getUnitId(), adsItem, adsItem.getAdsAttribute().getPosition(), loc);
                }
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder()
                    .build())
                    .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Same key handling as parseFbItemDesc, producing a native-advance descriptor: separate try
     * blocks per key, and only layoutType 1 maps to KBig.
     */
    public static BabeAdItemDescNativeAdvance parseNativeAdvanceItemDesc(JSONObject o) {
        AppLogger.log("BabeAds", "generateDescNativeAdvance");

        BabeAdItemDescNativeAdvance desc = new BabeAdItemDescNativeAdvance();

        if ( o.has("id") ) {
            try {
                desc.setUnitId(o.getString("id"));
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        if ( o.has("layoutType") ) {
            try {
                switch(o.getInt("layoutType"))
                {
                    case 1:
                        desc.setLayoutType(BabeAdItemDesc.LayoutType.KBig);
                        break;
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        return desc;
    }

    /**
     * List version of the AdLoader request. The loaded app-install or content ad goes to
     * listener.onLoaded as is, with no view built. The show report uses the caller's location and
     * row position. An empty unit id, or an activity that is not alive, returns with no listener
     * call.
     */
    private static void loadNativeAdvanceForList(final Context context, final BabeAdItemDescNativeAdvance nativeAdvanceDesc, final JContentItem adsItem, final String location, final int position, final ListAdListener listener) {
        AppLogger.log("BabeAds", "generateNativeAdvanceForList");

        if ( PopupHelper.isActivityAlive(context) ) {
            if ( nativeAdvanceDesc == null || nativeAdvanceDesc.getUnitId().isEmpty() )
                return;

            AdLoader.Builder builder = new AdLoader.Builder(context, nativeAdvanceDesc.getUnitId());

            AdLoader adLoader = builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                    AppLogger.log("BabeAds", "onAppInstallAdLoaded");
                    if ( PopupHelper.isActivityAlive(context) ) {
                        if (listener != null)
                            listener.onLoaded(appInstallAd);

                        reportAdShow(context, nativeAdvanceDesc.getUnitId(), adsItem, position, location);
                    }
                }
            }).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd contentAd) {
                            AppLogger.log("BabeAds", "onContentAdLoaded");
                            if ( PopupHelper.isActivityAlive(context) ) {
                                if (listener != null)
                                    listener.onLoaded(contentAd);

                                reportAdShow(context, nativeAdvanceDesc.getUnitId(), adsItem, position, location);
                            }
                        }
                    }).withAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            if ( PopupHelper.isActivityAlive(context) && listener != null )
                                listener.onFailed();
                        }

                        @Override
                        public void onAdOpened() {
                            if ( PopupHelper.isActivityAlive(context) )
                                reportAdClick(context, nativeAdvanceDesc.getUnitId(), adsItem, position, location);
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                            .build();

            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Builds the analytics payload for one ad event. For Facebook, only the part after the last
     * "_" of the id is kept; for native advance, only the part after the last "/". For example,
     * "a/b/c" gives "c". With no separator, lastIndexOf gives -1, so the whole id is kept. Any
     * other source sends the full id. adsContent.getAttribute() must be a JAdsAttribute, because
     * it is cast without a check.
     */
    private static Map<String, String> buildTrackingParams(String id, JContentItem adsContent, int position, String location) {
        Map<String, String> params = new HashMap<String, String>();

        Property[] items = new Property[6];
        // only the last segment of the unit id is reported
        if ( ((JAdsAttribute) adsContent.getAttribute()).getSource() == AdNetwork.KFacebook )
            items[0] = new Property("id", id.substring(id.lastIndexOf("_") + 1));
        else if ( ((JAdsAttribute) adsContent.getAttribute()).getSource() == AdNetwork.KNativeAdvance )
            items[0] = new Property("id", id.substring(id.lastIndexOf("/")+1));
        else
            items[0] = new Property("id", id);
        // The remaining properties are the content type, empty cid and pid, the analytics labels
        // and the row or slot position.
        items[1] = new Property("type", String.valueOf(adsContent.getContentType()));
        items[2] = new Property("cid", "");
        items[3]= new Property("pid", "");
        items[4]= new Property("label", adsContent.getAnalytics().getLabels());
        items[5]= new Property("pos", String.valueOf(position));

        // The six properties are serialized into one JSON object, which is then wrapped as a
        // one-element array under "item".
        String[] itemContainer = new String[1];
        itemContainer[0] = Property.toObjectJson(items);

        params.put("item", Property.toArrayJson(itemContainer));
        // The outer type and pos stay empty and data is an empty JSON array; the location is
        // carried only in "loc".
        params.put("type", "");
        params.put("loc", location);
        params.put("pos", "");
        params.put("data", "[]");

        return params;
    }

    /**
     * A null content item sends nothing. Otherwise a KShow event is sent with the payload from
     * buildTrackingParams.
     */
    private static void reportAdShow(Context context, String id, JContentItem adsContent, int position, String location) {
        if ( adsContent != null )
            TrackerHub.logEvent2(context, TrackerHub.AnalyticsEvent.KShow, 0, buildTrackingParams(id, adsContent, position, location));
    }

    /**
     * Same guard and payload as reportAdShow, sent as a KClick event.
     */
    private static void reportAdClick(Context context, String id, JContentItem adsContent, int position, String location) {
        if ( adsContent != null )
            TrackerHub.logEvent2(context, TrackerHub.AnalyticsEvent.KClick, 0, buildTrackingParams(id, adsContent, position, location));
    }

    /**
     * Binds an AdLoader ad stored on item to the child views of adView, and registers them as the
     * asset views of the native ad view. adView must be a NativeAppInstallAdView when getAdType is
     * 1 and a NativeContentAdView when it is 2, because it is cast to match. Any other type only
     * logs and leaves the views unfilled.
     */
    public static void renderNativeAdView(JAdsContent item, NativeAdView adView ) {
        AppLogger.log("BabeAds", "renderNativeAdvanceLayout");

        ImageView adChoicesIcon = (ImageView) adView.findViewById(R.id.imgChoices);
        JTextView titleNewsAds = (JTextView) adView.findViewById(R.id.txtTitle);
        JTextView bodyNewsAds = (JTextView) adView.findViewById(R.id.txtBody);
        JTextView callToAction = (JTextView) adView.findViewById(R.id.txtCTA);
        final AdsImageView imageTitleNewsAds = (AdsImageView) adView.findViewById(R.id.imgNewsPic);
        final AdStarsView adRating = (AdStarsView) adView.findViewById(R.id.imgRating);

        // List ads always get a one-line body. Detail ads get one line only with the KNormal
        // layout. Every other placement keeps the layout's own limit.
        if ( item.getAdsAttribute().getType() == AdPlacement.KArticleList ) {
            bodyNewsAds.setMaxLines(1);
        } else if ( item.getAdsAttribute().getType() == AdPlacement.KArticleDetail ) {
            if 	(item.getAdsAttribute().getDesc().getLayoutType() == BabeAdItemDesc.LayoutType.KNormal)
                bodyNewsAds.setMaxLines(1);
        }

        // The AdChoices image slot is always hidden on this path, and the "sponsored" label is
        // shown if the layout has one.
        adChoicesIcon.setVisibility(View.GONE);
        JTextView sponsored = (JTextView) adView.findViewById(R.id.txtAdAtt);
        if ( sponsored != null )
            sponsored.setVisibility(View.VISIBLE);

        if (item.getAdType() == 1) {
            AppLogger.log("BabeAds", "renderNativeAdvanceLayout - AppInstall");
            NativeAppInstallAd appInstall = item.getAdMobAd();

            List<String> photoUrls = new LinkedList<String>();
            // The icon comes first, followed by every image, so an ad with an icon and two images
            // passes three URLs to loadImages.
            photoUrls.add(appInstall.getIcon().getUri().toString());

            for (int i = 0; i < appInstall.getImages().size(); i++)
                photoUrls.add(((com.google.android.gms.ads.formats.NativeAd.Image) appInstall.getImages().get(i)).getUri().toString());

            imageTitleNewsAds.loadImages(photoUrls);
            ((NativeAppInstallAdView)adView).setImageView(imageTitleNewsAds);
            if ( adRating != null ) {
                if ( appInstall.getStarRating() != null ) {
                    adRating.setVisibility(View.VISIBLE);
                    adRating.setStars(appInstall.getStarRating().intValue());
                } else
                    adRating.setVisibility(View.GONE);
            }
            titleNewsAds.setText(appInstall.getHeadline());
            ((NativeAppInstallAdView)adView).setHeadlineView(titleNewsAds);
            bodyNewsAds.setText(appInstall.getBody());
            ((NativeAppInstallAdView)adView).setBodyView(bodyNewsAds);
            callToAction.setText(appInstall.getCallToAction());
            ((NativeAppInstallAdView)adView).setCallToActionView(callToAction);

        } else if (item.getAdType() == 2) {
            AppLogger.log("BabeAds", "renderNativeAdvanceLayout - Content");
            NativeContentAd content = item.getPublisherAd();

            List<String> photoUrls = new LinkedList<String>();
            // Content ads use the logo alone when one exists, and fall back to all images
            // otherwise; with neither, the list is empty.
            if (content.getLogo() != null) {
                photoUrls.add(content.getLogo().getUri().toString());
            } else {
                if (content.getImages().size() > 0) {
                    for (int i = 0; i < content.getImages().size(); i++)
                        photoUrls.add(((com.google.android.gms.ads.formats.NativeAd.Image) content.getImages().get(i)).getUri().toString());
                }
            }

            imageTitleNewsAds.loadImages(photoUrls);
            ((NativeContentAdView)adView).setImageView(imageTitleNewsAds);
            // Content ads carry no star rating here, so the rating view is always hidden.
            if ( adRating != null )
                adRating.setVisibility(View.GONE);
            titleNewsAds.setText(content.getHeadline());
            ((NativeContentAdView)adView).setHeadlineView(titleNewsAds);
            bodyNewsAds.setText(content.getBody());
            ((NativeContentAdView)adView).setBodyView(bodyNewsAds);
            callToAction.setText(content.getCallToAction());
            ((NativeContentAdView)adView).setCallToActionView(callToAction);

        } else
            AppLogger.log("BabeAds", "renderNativeAdvanceLayout - unknown");
    }

    /**
     * Uses the same layout choice and square-image sizing as inflateFbAdView, but wraps the layout
     * in the native ad view that matches the item's ad type. An unknown type returns before the
     * frame is cleared, so whatever the frame already shows stays.
     */
    @SuppressLint("InflateParams")
    private static void inflateNativeAdView(final Activity activity, FrameLayout layout, JAdsContent item, AdPlacement adPlacement, BabeAdItemDesc.LayoutType layoutType) {
        View adView;
        boolean bigImage = false;

        AppLogger.log("BabeAds", "generateNativeAdvanceLayout");
        if (item.getAdType() != 1 && item.getAdType() != 2)
            return;

        layout.removeAllViews();

        final LayoutInflater inflater = LayoutInflater.from(activity);
        adView = inflater.inflate(R.layout.ads_related_article, new LinearLayout(activity), false);
        if ( adPlacement == AdPlacement.KArticleRelated ) {
            adView = inflater.inflate(R.layout.ads_related_item, new LinearLayout(activity), false);
        } else if ( adPlacement == AdPlacement.KArticleComments ) {
            adView = inflater.inflate(R.layout.ads_list_comment, new LinearLayout(activity), false);
        } else if ( layoutType == BabeAdItemDesc.LayoutType.KBig ) {
            if ( adPlacement == AdPlacement.KArticleList ) {
                adView = inflater.inflate(R.layout.ads_list_article_big, new LinearLayout(activity), false);
            } else {
                adView = inflater.inflate(R.layout.ads_related_article_big, new LinearLayout(activity), false);
            }
        } else if ( adPlacement == AdPlacement.KArticleList ) {
            if ( AppUtils.isTablet() )
                adView = inflater.inflate(R.layout.ads_list_article_tablet, new LinearLayout(activity), false);
            else
                adView = inflater.inflate(R.layout.ads_list_article, new LinearLayout(activity), false);
        } else
            bigImage = true;

        NativeAdView nativeAdView = null;
        // The inflated layout is wrapped in the matching native ad view, which gets its ad only
        // after renderNativeAdView has bound the child views to it.
        if (item.getAdType() == 1) {
            nativeAdView = new NativeAppInstallAdView(activity);
        } else if (item.getAdType() == 2) {
            nativeAdView = new NativeContentAdView(activity);
        } else
            return;

        // The layout has to be inside the native ad view before renderNativeAdView, because that
        // method looks the child views up through the wrapper.
        nativeAdView.addView(adView);
        renderNativeAdView(item, nativeAdView);
        if (item.getAdType() == 1) {
            nativeAdView.setNativeAd(item.getAdMobAd());
        } else {
            nativeAdView.setNativeAd(item.getPublisherAd());
        }

        // Same sizing rule as the Facebook path; it applies only when the default related-article
        // layout was kept.
        if ( bigImage ) {
            final RelativeLayout rel = (RelativeLayout) adView.findViewById(R.id.imgLayout);
            final View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // grow the image to a square at least as tall as the text block
                    JTextView title = (JTextView) v.findViewById(R.id.txtTitle);
                    JTextView body = (JTextView) v.findViewById(R.id.txtBody);
                    JTextView cta = (JTextView) v.findViewById(R.id.txtCTA);
                    if ( title != null && body != null && cta != null ) {
                        int textHeight = title.getHeight() + cta.getHeight();
                        int lineHeight = body.getLineHeight();
                        int height = textHeight + (body.getLineCount()*lineHeight);
                        if ( v.getHeight() < height ) {
                            v.getLayoutParams().height = height;
                            v.getLayoutParams().width = height;
                        }
                    }
                }
            };
            rel.addOnLayoutChangeListener(listener);
            rel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // do nothing
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.removeOnLayoutChangeListener(listener);
                }
            });
        }

        // The frame receives the wrapper, not the bare layout, so the registered asset views stay
        // inside it.
        layout.addView(nativeAdView);
    }

    /**
     * Callback for article slots. onLoaded receives the frame that now holds the ad, not the ad
     * itself. Early returns in the loaders call neither method.
     */
    public interface AdViewListener {
        void onLoaded(View view);
        void onFailed();
    }

    /**
     * Callback for list slots. onLoaded receives the raw ad, which can be a Facebook NativeAd, a
     * NativeAppInstallAd or a NativeContentAd, so the receiver has to check the type before
     * binding.
     */
    public interface ListAdListener {
        void onLoaded(Object nativeAd);
        void onFailed();
    }

    /**
     * Where an ad is placed. Only codes 0, 2 and 3 have readable names; every other placement,
     * KArticleList included, prints "unknown".
     */
    public enum AdPlacement {
        KArticleDetail(0),
        KArticleList (1),
        KArticleComments(2),
        KArticleRelated(3),
        KTrendingTopic(4),
        KExtra (5),
        KSpecial(6);

        private final int kind;

        AdPlacement(int code) {
            this.kind = code;
        }

        public String toString() {
            String out = "unknown";

            switch(this.kind) {
                case 0:
                    out = "article details";
                    break;
                case 2:
                    out = "article comment";
                    break;
                case 3:
                    out = "article related";
                    break;
            }

            return out;
        }
    }

    /**
     * Slot of an ad within an article. Tracking labels follow the constant, not this code:
     * UnderBody has code 0 but is reported as "article:3". KArticleList and KArticleDetailUnknown
     * print "unknown" and track as "article:unknown".
     */
    public enum ArticleAdPosition {
        KArticleList(-2),
        KArticleDetailUnknown (-1),
        KArticleDetailUnderBody (0),
        KArticleDetailAboveTitle(1),
        KArticleDetailUnderTitle(2);

        private final int pos;

        ArticleAdPosition(int position) {
            this.pos = position;
        }

        public String toString() {
            String out = "unknown";

            switch(this.pos) {
                case 0:
                    out = "under news body";
                    break;
                case 1:
                    out = "above news title";
                    break;
                case 2:
                    out = "under news title";
                    break;
            }

            return out;
        }
    }

    /**
     * Ad source read from an item's attribute. Each constant has a readable name. In this class
     * only KFacebook, KAdMob and KNativeAdvance start a load; KMobCore is named but never loaded
     * here.
     */
    public enum AdNetwork {
        KFacebook(0),
        KAdMob(1),
        KMobCore(2),
        KNativeAdvance(3);

        private final int source;

        AdNetwork(int source) { this.source = source; }

        public String toString() {
            String val = "unknown";

            switch(this.source) {
                case 0:
                    val = "facebook";
                    break;
                case 1:
                    val = "admob";
                    break;
                case 2:
                    val = "mobilecore";
                    break;
                case 3:
                    val = "native advance";
                    break;
            }

            return val;
        }
    }
}
