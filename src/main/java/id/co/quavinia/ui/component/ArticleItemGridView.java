/*
 * Abstract grid of news and ad items, built from nested LinearLayouts. Callers set items and a
 * column count, then call buildGrid. buildGrid adds one horizontal row per columnCount items and
 * fills the last row with blank views. News cells show title, publisher, comment count and
 * picture, and log a click once per item. Ad cells show an already-loaded ad or fetch one through
 * AdViewFactory. Subclasses give the tracker location and may override the layout getters;
 * getItemViewAt reads back the rows buildGrid made.
 */
package id.co.quavinia.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import id.co.talmetec.event.payload.Property;
import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import technology.mainspring.babenews.R;

public abstract class ArticleItemGridView extends LinearLayout {

    /**
     * getItemList returns this same list, so outside changes to it show up in the next buildGrid.
     */
    private List<JContentItem> itemList;
    /**
     * Used as a divisor in buildGrid and getItemViewAt, so it must be positive; zero would throw
     * ArithmeticException.
     */
    private int columnCount;

    public ArticleItemGridView(Context context) {
        super(context);
        initState();
    }

    public ArticleItemGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initState();
    }

    public ArticleItemGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initState();
    }

    /**
     * Every constructor calls this, so the list is never null before the first setContentItems.
     */
    void initState() {
        itemList = new ArrayList<>();
        columnCount = 1;
    }

    public List<JContentItem> getItemList() {
        return itemList;
    }

    public void setContentItems(List<JContentItem> list) {
        // Passing true keeps every item, ads included.
        addContentItems(list, true);
    }

    public void addContentItems(List<JContentItem> list, boolean validateAdsImage) {
        // Clearing first means each call replaces the items rather than adding to them.
        itemList.clear();
        if (list == null) {
            itemList = new ArrayList<>();
        } else if (validateAdsImage) {
            itemList.addAll(list);
        } else {
            // Keep news items only
            ArrayList<JNewsContent> newsContents = filterNewsContent(list);
            itemList.addAll(newsContents);
        }
        // Read and saved marks are applied to the new list only after it is filled, so the bold or
        // normal title fonts in bindNewsItem match.
        Managers.getSettingsManager().markReadItems(getItemList());
        Managers.getSettingsManager().markSavedItems(getItemList());
    }

    public ArrayList<JNewsContent> filterNewsContent(List<JContentItem> list) {
        ArrayList<JNewsContent> newsContents = new ArrayList<>();
        // The filter keeps the original order and drops every item that is not news content.
        for (int i = 0; i < list.size(); i++){
            if (list.get(i) instanceof JNewsContent) {
                newsContents.add((JNewsContent)list.get(i));
            }
        }
        return newsContents;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void buildGrid() {
        removeAllViews();

        // Pad the item count up to a full last row
        int finalItemsCount;
        // With 7 items and 3 columns, 7 % 3 = 1, rowCount = (7 + 3) / 3 = 3, giving 9 cells: two
        // blank padding cells end the last row. 6 items stay at 6, and 0 items build no rows.
        if (getItemList().size() % columnCount == 0) {
            finalItemsCount = getItemList().size();
        } else {
            int rowCount = (getItemList().size() + columnCount) / columnCount;
            finalItemsCount = columnCount * rowCount;
        }

        LinearLayout rowContainer = null;
        for (int i = 0; i < finalItemsCount; i++) {
            // A new row starts at each multiple of columnCount; since 0 % n is 0, a row exists
            // before the first cell is added to it.
            if (i % columnCount == 0) {
                rowContainer = new LinearLayout(getContext());
                rowContainer.setOrientation(HORIZONTAL);
                LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                       ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                addView(rowContainer);
            }

            // A blank View stays for padding positions and for items that are neither news nor
            // ads, so every position still fills one column slot.
            View itemView = new View(getContext());
            if (i < getItemList().size()) {
                if (getItemList().get(i) instanceof JNewsContent) {
                    LayoutInflater inflater = (LayoutInflater)
                            getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflating against this grid without attaching lets the layout's own
                    // parameters resolve; the cell is placed into its row below.
                    View newsView = inflater.inflate(getItemRes(), this, false);

                    // The empty-image placeholder goes in before binding; any failure here, even
                    // running out of memory, is swallowed so building the grid goes on.
                    try{
                        ((ImageView) newsView.findViewById(R.id.imgNewsPic))
                                .setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_system_img_empty));
                    } catch (OutOfMemoryError | Exception e){}
                    itemView = bindNewsItem(newsView, i);
                } else if (getItemList().get(i) instanceof JAdsContent) {
                    LayoutInflater inflater = (LayoutInflater)
                            getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View adsView = inflater.inflate(getAdContainerRes(), this, false);
                    itemView = bindAdItem(adsView, i, getTrackerLocation());
                }
            }

            // Zero width with weight 1 splits each row evenly among its columnCount cells.
            LayoutParams itemParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemParams.weight = 1;
            itemView.setLayoutParams(itemParams);
            rowContainer.addView(itemView);
        }
    }

    public View getItemViewAt(int position) {
        // Position 7 in a 3-column grid is row 2, column 1; this requires buildGrid to have run
        // with the same column count.
        int gridRow = position / columnCount;
        int gridColumn = position % columnCount;

        LinearLayout rowContainer = (LinearLayout)getChildAt(gridRow);
        return rowContainer.getChildAt(gridColumn);
    }

    @SuppressLint("SetTextI18n")
    View bindNewsItem(View newsView, final int position) {
        final JContentItem data = getItemList().get(position);
        // A non-news item is returned unbound.
        if (data instanceof JNewsContent) {
            JTextView txtTitle = (JTextView) newsView.findViewById(R.id.txtTitle);
            JTextView txtPublisher = (JTextView) newsView.findViewById(R.id.txtPublisher);
            JTextView txtCommentCount = (JTextView) newsView.findViewById(R.id.txtCommentCount);
            ImageView imgNewsPic = (ImageView) newsView.findViewById(R.id.imgNewsPic);

            txtTitle.setText(((JNewsContent) data).getNewsAttribute().getTitle());
            txtPublisher.setText(((JNewsContent) data).getNewsAttribute().getPublisher());
            // Items already read get the normal font; all others are shown in bold.
            txtTitle.setFont(getContext(), ((JNewsContent) data).isRead()
                    ? FontManager.getNormalFontName(getContext()) : FontManager.getBoldFontName(getContext()));
            // Concatenating with an empty string turns the numeric count into text.
            txtCommentCount.setText("" + ((JNewsContent) data).getNewsAttribute().getCommentCount());
            // When pictures are turned off, the empty-image placeholder stays.
            if (Managers.getPrefManager().shouldShowPic()) {
                ImageLoader.loadImage(getContext(), ((JNewsContent) data).getNewsAttribute().getImage(), imgNewsPic, ImageLoader.ImageType.KRelatedArticle);
            }
            newsView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Click tracking is passed to the bounce animation helper as a Runnable rather
                    // than run directly in the click handler.
                    view.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                        @Override
                        public void run() {
                            trackItemClick(position);
                        }
                    }));
                }
            });

        }

        return newsView;

    }

    @SuppressLint("SetTextI18n")
    View bindAdItem(View container, final int position, String whichAds) {
        // Only items with content type 4 are treated as ads and cast to JAdsContent; any other
        // item returns the container empty.
        if (itemList.get(position).getContentType() == 4) {
            final JAdsContent data = (JAdsContent) itemList.get(position);
            final FrameLayout flContent = (FrameLayout) container.findViewById(R.id.flContent);

            // Ad type -1 fetches an ad through AdViewFactory and binds it in the callback; types
            // 0, 1 and 2 bind an ad the item already holds. Any other value leaves the frame
            // empty.
            if (data.getAdType() == -1) {
                AdViewFactory.loadListAd(getContext(), data, whichAds, data.getAdsAttribute().getPosition(), new AdViewFactory.ListAdListener() {
                    @Override
                    public void onLoaded(Object ad) {
                        if (ad instanceof NativeAd) {
                            NativeAd fbAd = (NativeAd) ad;
                            data.setAd(fbAd);

                            // The fetch path always inflates ads_related_item, while the
                            // already-loaded path below uses getAdRes(), which subclasses can
                            // override.
                            View fbAdViewContainer = LayoutInflater.from(getContext())
                                    .inflate(R.layout.ads_related_item, null);

                            AdViewFactory.bindAdView(data, fbAdViewContainer);

                            flContent.addView(fbAdViewContainer);
                            // The whole content frame is registered for the ad's clicks and
                            // impressions.
                            fbAd.registerViewForInteraction(flContent, null);
                        } else if (ad instanceof NativeAppInstallAd || ad instanceof NativeContentAd) {
                            data.setAd(ad);
                            View adMobViewContainer = LayoutInflater.from(getContext())
                                    .inflate(R.layout.ads_related_item, null);

                            NativeAdView adMobView = null;
                            // The AdMob wrapper type matches the ad format, and the row layout
                            // goes inside it before rendering.
                            if (ad instanceof NativeAppInstallAd) {
                                adMobView = new NativeAppInstallAdView(getContext());
                            } else {
                                adMobView = new NativeContentAdView(getContext());
                            }
                            adMobView.addView(adMobViewContainer);

                            AdViewFactory.renderNativeAdView(data, adMobView);

                            // The ad is set on the wrapper only after renderNativeAdView has
                            // prepared it.
                            adMobView.setNativeAd((com.google.android.gms.ads.formats.NativeAd) ad);
                            flContent.addView(adMobView);
                        }
                    }

                    @Override
                    public void onFailed() {

                    }
                });
            } else {
                // If has been loaded, immediately show it
                if (data.getAdType() == 0) {
                    View fbAdViewContainer = LayoutInflater.from(getContext())
                            .inflate(getAdRes(), null);

                    AdViewFactory.bindAdView(data, fbAdViewContainer);

                    flContent.addView(fbAdViewContainer);
                    data.getNativeAd().registerViewForInteraction(flContent, null);
                } else if (data.getAdType() == 1 || data.getAdType() == 2) {
                    View adMobViewContainer = LayoutInflater.from(getContext())
                            .inflate(getAdRes(), null);

                    NativeAdView adMobView = null;
                    if (data.getAdType() == 1) {
                        adMobView = new NativeAppInstallAdView(getContext());
                    } else {
                        adMobView = new NativeContentAdView(getContext());
                    }
                    adMobView.addView(adMobViewContainer);

                    AdViewFactory.renderNativeAdView(data, adMobView);

                    // Type 1 binds the stored AdMob ad to an app-install view; type 2 binds the
                    // stored publisher ad to a content view.
                    if (data.getAdType() == 1) {
                        adMobView.setNativeAd(data.getAdMobAd());
                    } else {
                        adMobView.setNativeAd(data.getPublisherAd());
                    }

                    flContent.addView(adMobView);
                }
            }
        }

        return container;
    }

    void trackItemClick(int position){
        // The size check guards only the empty list; the position must still be within the list.
        if (getItemList().size() > 0) {
            if (getItemList().get(position) instanceof JNewsContent){
                // The hidden flag is set after logging, so repeat clicks on the same item send no
                // further click events.
                if (!((JContentItem) getItemList().get(position)).isHidden()) {
                    Property[] properties = new Property[]{new Property("id",
                                    String.valueOf(((JNewsContent) getItemList().get(position)).getNewsAttribute().getId())),
                            new Property("type", String.valueOf(((JContentItem) getItemList().get(position)).getContentType())),
                            new Property("cid", String.valueOf(((JNewsContent) getItemList().get(position)).getNewsAttribute().getCategoryId())),
                            new Property("pid", String.valueOf(((JNewsContent) getItemList().get(position)).getNewsAttribute().getPublisherId())),
                            new Property("label", ((JContentItem) getItemList().get(position)).getAnalytics().getLabels()),
                            new Property("pos", position)};

                    // The item key holds a JSON array with one object built from the properties;
                    // type and pos are sent empty and data as an empty array.
                    Map<String, String> customParamsWithFilters = new HashMap<>();
                    customParamsWithFilters.put("item", Property.toArrayJson(new String[]{Property.toObjectJson(properties)}));
                    customParamsWithFilters.put("type", "");
                    customParamsWithFilters.put("loc", getTrackerLocation());
                    customParamsWithFilters.put("pos", "");
                    customParamsWithFilters.put("data", "[]");

                    TrackerHub.logEvent2(getContext(), TrackerHub.AnalyticsEvent.KClick, 0d, customParamsWithFilters);

                    ((JContentItem) getItemList().get(position)).setHidden(true);
                }
            }
        }
    }

    /**
     * These default layouts are package-private, so subclasses in this package can swap in their
     * own cell layouts.
     */
    int getItemRes() {
        return R.layout.grid_article_related;
    }
    int getAdContainerRes() {
        return R.layout.grid_related_ads;
    }
    int getAdRes() {
        return R.layout.ads_related_item;
    }

    /**
     * The location string is passed to the ad loader and sent as loc with every click event.
     */
    protected abstract String getTrackerLocation();
}
