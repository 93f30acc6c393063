/*
 * Builds a mixed RecyclerView list of category cards and native ads. setItems merges categories
 * with ads by each ad's configured position. getItemViewType then tells rows apart by their class,
 * and each kind gets its own layout and binding. Ads are rendered through the Facebook or Google
 * Mobile Ads SDKs depending on the ad type. Category click handling is fixed when a holder is
 * created.
 */
package id.co.quavinia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.core.CategoryFocusItem;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import technology.mainspring.babenews.R;

public class MenuItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int TYPE_CATEGORY = 0;
    private final int TYPE_AD = 1;

    /**
     * Holds CategoryFocusItem and JAdsContent objects together, in display order.
     */
    private final List<Object> items;
    private final Context context;

    /**
     * Applied to category views only at creation time, so it must be set before the list is first
     * laid out.
     */
    private View.OnClickListener itemClickListener;

    public MenuItemAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    // Each slot takes the ad configured for that position, otherwise the next category.
    private List<Object> mergeItems(List<CategoryFocusItem> categories, List<JAdsContent> ads) {
        List<Object> merged = new ArrayList<>();
        // Both inputs are copied, so polling the queue never empties the caller's category list.
        Queue<CategoryFocusItem> cateQueue = new LinkedList<>();
        List<JAdsContent> copyAds = new ArrayList<>();

        int position = 0;
        cateQueue.addAll(categories);
        copyAds.addAll(ads);

        // The loop stops once the categories run out, so an ad at or beyond that slot is left out.
        // Example: categories A, B and C with one ad at position 1 give A, ad, B, C. With only A
        // and B, an ad at position 2 is never reached.
        while (cateQueue.size() > 0) {
            JAdsContent adsContent = null;
            // If two ads share a position, the first one in the list wins and the other is
            // dropped. Each ad can match only one slot, because position only increases.
            for (JAdsContent ad : copyAds) {
                if (ad.getAdsAttribute().getPosition() == position) {
                    adsContent = ad;
                    break;
                }
            }

            if (adsContent != null) {
                merged.add(adsContent);
            } else {
                merged.add(cateQueue.poll());
            }

            position += 1;
        }

        return merged;
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = items.get(position);
        // Anything that is not a category is treated as an ad.
        if (obj instanceof CategoryFocusItem) {
            return TYPE_CATEGORY;
        }

        return TYPE_AD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = null;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (type) {
            case TYPE_CATEGORY: {
                View v = inflater.inflate(R.layout.active_category_item, null);
                v.setOnClickListener(itemClickListener);
                holder = new CategoryViewHolder(v);
                break;
            }
            case TYPE_AD:
                View v = inflater.inflate(R.layout.list_special_menu_ad, null);
                // Ad rows get no row click listener; clicks are left to the ad views set up in
                // AdViewHolder.bind.
                v.setOnClickListener(null);
                holder = new AdViewHolder(v);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_CATEGORY) {
            bindCategoryItem(holder, position);
        } else if(type == TYPE_AD) {
            bindAdItem(holder, position);
        }
    }

    private void bindCategoryItem(RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder objHolder = (CategoryViewHolder) holder;
        CategoryFocusItem item = (CategoryFocusItem) items.get(position);

        // When pictures are off, the image is cleared so a recycled holder does not keep the
        // previous card's picture.
        if (Managers.getPrefManager().shouldShowPic()) {
            ImageLoader.loadImage(context, item.getImage(), objHolder.imageView,
                    ImageLoader.ImageType.KSquareImage);
        } else {
            objHolder.imageView.setImageDrawable(null);
        }

        objHolder.titleView.setText(item.getTopicName());

        // Blank hashtags and a lone "#" hide the description; otherwise it is shown again,
        // so a recycled holder does not keep it hidden.
        if (item.getHashtag() == null || item.getHashtag().trim().equals("") || item.getHashtag().trim().equals("#")) {
            objHolder.descriptionView.setVisibility(View.GONE);
        } else {
            objHolder.descriptionView.setVisibility(View.VISIBLE);
            objHolder.descriptionView.setText(item.getHashtag());
        }

        // Only type 3 shows the rating block; it is hidden for other types, so recycled
        // holders do not keep it visible.
        if (item.getType() == 3) {
            objHolder.infoLayout.setVisibility(View.VISIBLE);
            objHolder.sourceLabelView.setText(item.getRatingSource());
            objHolder.ratingView.setText(item.getRating());
        } else {
            objHolder.infoLayout.setVisibility(View.GONE);
        }

        // Applies the text scale to the title only.
        objHolder.bind();
    }

    private void bindAdItem(RecyclerView.ViewHolder holder, int position) {
        AdViewHolder adViewHolder = (AdViewHolder) holder;
        adViewHolder.bind((JAdsContent) items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Replaces all rows and redraws the whole list.
     */
    public void setItems(List<CategoryFocusItem> categories, List<JAdsContent> ads) {
        items.clear();
        items.addAll(mergeItems(categories, ads));
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Object> getItems() {
        return items;
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        private final FrameLayout adContainer;
        private final LinearLayout adLayout;

        public AdViewHolder(View v) {
            super(v);

            adContainer = (FrameLayout) v.findViewById(R.id.flContent);
            adLayout = (LinearLayout) v.findViewById(R.id.llLayoutAd);
        }

        public void bind(JAdsContent ads) {
            // Type 0 is a Facebook Audience Network ad and types 1 and 2 are Google ads; any other
            // type hides the row.
            if (ads.getAdType() == 0) {
                NativeAd ad = ads.getNativeAd();
                // A missing ad object hides the layout instead of leaving an empty slot.
                if (ad == null) {
                    adLayout.setVisibility(View.GONE);
                } else {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    adLayout.setVisibility(View.VISIBLE);
                    View view = inflater.inflate(R.layout.ads_special_menu, null);

                    AdViewFactory.bindAdView(ads, view);

                    // Old ad views are removed first, so a recycled holder does not stack them.
                    adContainer.removeAllViews();
                    adContainer.addView(view);

                    // Registers the whole container with the Facebook SDK for clicks and
                    // impressions.
                    ad.registerViewForInteraction(adContainer, null);
                }
            } else if (ads.getAdType() == 1 || ads.getAdType() == 2) {
                com.google.android.gms.ads.formats.NativeAd ad;

                if (ads.getAdType() == 1) {
                    ad = ads.getAdMobAd();
                } else {
                    ad = ads.getPublisherAd();
                }

                if(ad == null) {
                    adLayout.setVisibility(View.GONE);
                } else {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    adLayout.setVisibility(View.VISIBLE);

                    View view = inflater.inflate(R.layout.ads_special_menu, null);
                    NativeAdView container;

                    if (ads.getAdType() == 1) {
                        // Type 1 is an app-install ad and needs NativeAppInstallAdView; type 2
                        // uses NativeContentAdView, matching the Google ad format each one
                        // carries.
                        container = new NativeAppInstallAdView(itemView.getContext());
                    } else {
                        container = new NativeContentAdView(itemView.getContext());
                    }

                    container.addView(view);

                    // The container is rendered before setNativeAd attaches the ad object to it.
                    AdViewFactory.renderNativeAdView(ads, container);
                    container.setNativeAd(ad);

                    adContainer.removeAllViews();
                    adContainer.addView(container);
                }
            } else {
                adLayout.setVisibility(View.GONE);
            }
        }
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        final View view;

        private final JTextView titleView;
        private final JTextView descriptionView;
        private final ImageView imageView;
        private final LinearLayout descriptionLayout;
        private final LinearLayout infoLayout;
        private final JTextView ratingView;
        private final JTextView sourceLabelView;

        public CategoryViewHolder(View v) {
            super(v);
            this.view = v;
            titleView = (JTextView) v.findViewById(R.id.txtTitle);
            descriptionView = (JTextView) v.findViewById(R.id.txtDescription);
            imageView = (ImageView) v.findViewById(R.id.imgContent);
            descriptionLayout = (LinearLayout) v
                    .findViewById(R.id.llDesc);
            infoLayout = (LinearLayout) v
                    .findViewById(R.id.llAdditionalInfo);
            ratingView = (JTextView) v
                    .findViewById(R.id.txtRating);
            sourceLabelView = (JTextView) v
                    .findViewById(R.id.txtLabelSource);
        }

        public void bind() {
            titleView.applyTextScale();
        }
    }
}
