/*
 * Shows a RecyclerView that mixes category tiles with native ads. setItems merges the category and
 * ad lists through mergeItems into one List<Object>. getItemViewType treats any element that is
 * not a CategoryMenuItem as an ad, and bindAd casts it to JAdsContent. Category rows get a title
 * and a darkened background image, and they share the click listener that is captured when the
 * holder is created. Ad rows build a new ad view on every bind, choosing the ad source from
 * getAdType.
 */
package id.co.quavinia.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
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
import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.ui.component.AdsImageView;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import technology.mainspring.babenews.R;

public class TrendingTopicAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final Context                     context;
	/**
	 * Holds CategoryMenuItem and JAdsContent elements in display order; it is replaced only
	 * through setItems.
	 */
	private final List<Object> items;

	private final int                         typeCategory        = 0;
	private final int                         typeAd              = 1;

	private View.OnClickListener              itemClickListener;


	public TrendingTopicAdapter(Context context) {
		this.context = context;
		this.items = new ArrayList<>();
	}

	// Puts each ad at the position it asks for; category items fill the other slots in order.
	private List<Object> mergeItems(List<CategoryMenuItem> list1, List<JAdsContent> list2) {
		// Works on copies, so the caller's lists are not consumed. Slots are numbered from 0. The
		// first ad whose position equals the slot number fills that slot; otherwise the next
		// category does.
		List<Object> result = new ArrayList<>();

		Queue<CategoryMenuItem> queue1 = new LinkedList<>();
		List<JAdsContent> list = new ArrayList<>();

		queue1.addAll(list1);
		list.addAll(list2);

		int counter = 0;
		// The loop stops when the categories run out. With categories A, B, C and one ad at
		// position 1, the result is A, ad, B, C. An ad at position 3 or higher is dropped, and so
		// is every ad when the category list is empty.
		while (queue1.size() > 0) {
			JAdsContent cont = null;
			for (JAdsContent itemx : list) {
				if (itemx.getAdsAttribute().getPosition() == counter) {
					cont = itemx;
					break;
				}
			}

			if (cont != null) {
				result.add(cont);
			} else {
				result.add(queue1.poll());
			}
			counter++;
		}

		return result;
	}

	@Override
	public int getItemViewType(int position) {
		// Anything that is not a CategoryMenuItem is reported as an ad row.
		Object item = items.get(position);
		if (item instanceof CategoryMenuItem) {
			return typeCategory;
		}

		return typeAd;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mainContainer = null;

		switch (viewType) {
		case typeCategory:
			mainContainer = inflater.inflate(R.layout.list_trending_topic,
					null);
			mainContainer.setOnClickListener(itemClickListener);

			viewHolder = new TrendingViewHolder(mainContainer);
			break;
		case typeAd:
			mainContainer = inflater
					.inflate(R.layout.list_trending_topic_ad, null);
			// Ad rows get no listener, so taps are left to the ad views inside them.
			mainContainer.setOnClickListener(null);
			viewHolder = new AdViewHolder(mainContainer);

			break;

		default:
			break;
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
			int position) {

		switch (getItemViewType(position)) {
		case typeCategory:
			bindCategory(viewHolder, position);
			break;
		case typeAd:
			bindAd(viewHolder, position);
			break;

		default:
			break;
		}
	}

	private void bindCategory(RecyclerView.ViewHolder viewHolder, int position) {
		TrendingViewHolder holder = (TrendingViewHolder) viewHolder;
		CategoryMenuItem item = (CategoryMenuItem) items.get(position);

		holder.title.setText(item.getTitle());
		// SRC_OVER draws the translucent colour over the picture to darken it behind the title.
		holder.background.setColorFilter(new PorterDuffColorFilter(
				ContextCompat.getColor(context, R.color.JTBlackTransparent),
				PorterDuff.Mode.SRC_OVER));

		// Loading background image
		ImageLoader.loadImage(context, item.getIcon(), holder.background,
				ImageLoader.ImageType.KWideImage);
		holder.bind();
	}

	private void bindAd(RecyclerView.ViewHolder viewHolder, int position) {
		AdViewHolder holder = (AdViewHolder) viewHolder;
		JAdsContent contentAd = (JAdsContent) items.get(position);
		holder.bind(contentAd);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void setOnItemClickListener(View.OnClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * Both lists must be non-null, because mergeItems copies them with addAll.
	 */
	public void setItems(List<CategoryMenuItem> itemsList, List<JAdsContent> itemsAds) {
		items.clear();
		items.addAll(mergeItems(itemsList, itemsAds));
		notifyDataSetChanged();
	}

	public List<Object> getItems() {
		return items;
	}

	public class AdViewHolder extends RecyclerView.ViewHolder {

		private final FrameLayout	adContainer;
		private final LinearLayout	adLayout;

		public AdViewHolder(View itemView) {
			super(itemView);

			adContainer = (FrameLayout) itemView
					.findViewById(R.id.flContent);
			adLayout = (LinearLayout) itemView
					.findViewById(R.id.llLayoutAd);
		}

		public void bind(JAdsContent paramContentAd) {
			// Type 0 uses the Facebook NativeAd, type 1 the AdMob ad in an app-install view, and
			// type 2 the publisher ad in a content view. Any other type, or a missing ad object,
			// hides the ad layout.
			if (paramContentAd.getAdType() == 0) {
				NativeAd facebookAd = paramContentAd.getNativeAd();
				if (facebookAd != null) {
					LayoutInflater inflater = LayoutInflater.from(context);
					adLayout.setVisibility(View.VISIBLE);

					View contentView = inflater.inflate(
							R.layout.ads_trending_topic,
							null);

					// Render the ad's contentView
					AdViewFactory.bindAdView(paramContentAd,
							contentView);

					AdsImageView imgNewsPic = (AdsImageView) contentView
							.findViewById(R.id.imgNewsPic);

					// Darken the ad picture
					imgNewsPic.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.JTBlackTransparent), PorterDuff.Mode.SRC_OVER));

					// Add views to view container
					adContainer.removeAllViews();
					adContainer.addView(contentView);

					// The whole container is registered with the Facebook SDK so that it handles
					// interaction with this ad.
					facebookAd.registerViewForInteraction(adContainer, null);
				} else {
					adLayout.setVisibility(View.GONE);
				}
			} else if ((paramContentAd.getAdType() == 1)
					|| (paramContentAd.getAdType() == 2)) {
				com.google.android.gms.ads.formats.NativeAd nativeAd = null;
				if (paramContentAd.getAdType() == 1) {
					nativeAd = paramContentAd.getAdMobAd();
				} else {
					nativeAd = paramContentAd.getPublisherAd();
				}
				if (nativeAd != null) {
					LayoutInflater inflater = LayoutInflater.from(context);
					adLayout.setVisibility(View.VISIBLE);

					View contentView = inflater.inflate(
							R.layout.ads_trending_topic,
							null);
					// The wrapper class must match the ad kind, and the inflated content is placed
					// inside it before rendering.
					NativeAdView adView;
					if (paramContentAd.getAdType() == 1) {
						adView = new NativeAppInstallAdView(
								itemView.getContext());
					} else {
						adView = new NativeContentAdView(
								itemView.getContext());
					}
					adView.addView(contentView);

					// Render the ad's content
					AdViewFactory.renderNativeAdView(paramContentAd,
							adView);

					// Attach the native ad to its view
					adView.setNativeAd(nativeAd);

					AdsImageView imgNewsPic = (AdsImageView) contentView
							.findViewById(R.id.imgNewsPic);

					// The ad picture gets the same dark overlay as the category tiles, so both
					// kinds of row look alike.
					imgNewsPic.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.JTBlackTransparent), PorterDuff.Mode.SRC_OVER));

					// Add views to view container
					adContainer.removeAllViews();
					adContainer.addView(adView);
				} else {
					adLayout.setVisibility(View.GONE);
				}
			} else {
				adLayout.setVisibility(View.GONE);
			}
		}
	}

	public class TrendingViewHolder extends RecyclerView.ViewHolder {

		final JTextView	title;
		final ImageView	background;

		public TrendingViewHolder(View itemView) {
			super(itemView);

			title = (JTextView) itemView
					.findViewById(R.id.txtTitle);
			background = (ImageView) itemView
					.findViewById(R.id.imgBackground);
		}

		/**
		 * Only the text scale is applied here; the title and image are set in bindCategory.
		 */
		public void bind() {
			title.applyTextScale();
		}
	}
}
