/*
 * Builds a RecyclerView feed that mixes menu entries with native ads. setData places each ad at
 * the index named by its position attribute and fills every other slot from the menu entries in
 * order. Menu rows show a title and an icon and share one click listener. Ad rows render either a
 * NativeAd from the Facebook SDK or a Google native ad, depending on the ad type. Holders are
 * marked non-recyclable, so each bound ad view keeps its row.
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
import id.co.quavinia.core.CategoryInfo;
import id.co.quavinia.core.ActionItem;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import technology.mainspring.babenews.R;

/**
 * Adapter for extra menu items mixed with native ads.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final Context context;
	private final List<Object> items;
	private View.OnClickListener clickListener;
	/**
	 * These ids are also the switch cases in onCreateViewHolder, so they must stay compile-time
	 * constants and distinct.
	 */
	private final int typeExtra = 0;
	private final int typeAd = 2;

	public FeedAdapter(Context context) {
		this.context = context;
		this.items = new ArrayList<>();
	}

	@Override
	public int getItemViewType(int position) {

		// Any item that is neither an ActionItem nor a CategoryInfo is treated as an ad.
		if (items.get(position) instanceof ActionItem || items.get(position) instanceof CategoryInfo) {
			return typeExtra;
		}

		return typeAd;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		final LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		switch (viewType) {
			case typeAd:
				view = inflater.inflate(R.layout.list_extra_menu_ad, null);
				// Ad rows get no click listener, which leaves clicks to the ad view itself.
				view.setOnClickListener(null);
				viewHolder = new AdViewHolder(view);
				break;
			case typeExtra:
				view = inflater.inflate(R.layout.list_extra_menu, null);
				// The listener is attached when the view is created, so setItemClickListener must
				// be called before rows are created to take effect.
				view.setOnClickListener(clickListener);
				viewHolder = new ExtraViewHolder(view);

				break;
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int viewType = getItemViewType(position);
		// Rows are never recycled, so an ad view stays bound to the row it was created for.
		holder.setIsRecyclable(false);
		if(viewType == typeExtra){
			bindExtraHolder(holder, position);
		}else if(viewType == typeAd){
			bindAdHolder(holder, position);
		}
	}
	private void bindExtraHolder(RecyclerView.ViewHolder holder, int position){
		final ExtraViewHolder extraHolder = (ExtraViewHolder) holder;
		final CategoryInfo extraInfo = (CategoryInfo) items.get(position);

		extraHolder.titleView.setText(extraInfo.getTitle());
		extraHolder.applyTypeface();
		ImageLoader.loadImage(context, extraInfo.getIconUrl(), extraHolder.imageView, ImageLoader.ImageType.KWideImage);
	}

	private void bindAdHolder(RecyclerView.ViewHolder holder, int position){
		final AdViewHolder adHolder = (AdViewHolder) holder;
		adHolder.bind((JAdsContent) items.get(position));

	}
	@Override
	public int getItemCount() {
		return items.size();
	}

	public void setItemClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	public void setData(List<CategoryInfo> extraList, List<JAdsContent> adsList) {
		items.clear();
		items.addAll(buildFeed(extraList, adsList));
		notifyDataSetChanged();
	}
	/**
	 * Walks feed indices and, at each one, uses the first ad whose position equals the index, or
	 * else the next menu entry. Example: menu entries A, B, C with ads at positions 1 and 3 give
	 * A, ad1, B, ad3, C. The loop ends when the menu entries run out, so an ad at position 7 in
	 * that case is dropped. With no ads the feed is just the menu entries.
	 */
	private List<Object> buildFeed(List<CategoryInfo> extraList, List<JAdsContent> adsList) {
		final List<Object> feed = new ArrayList<>();

		Queue<CategoryInfo> tempExtra = new LinkedList<CategoryInfo>();
		List<JAdsContent> tempAds = new ArrayList<>();

		// The menu entries are copied into a queue, so poll() consumes the copy and not the
		// caller's list.
		tempExtra.addAll(extraList);
		tempAds.addAll(adsList);

		JAdsContent adContent = null;

		int index = 0;
		while (tempExtra.size() > 0) {
			// insert an ad

			for(JAdsContent content : tempAds){
				if(content.getAdsAttribute().getPosition() == index) {
					adContent = content;
					break;
				}else{
					adContent = null;
				}
			}

			if (adContent != null) {
				feed.add(adContent);
			} else {
				// if it's not the time to insert ads, add extra menu
				feed.add(tempExtra.poll());
			}

			index++;
		}

		return feed;
	}
	/**
	 * Returns the live backing list, not a copy.
	 */
	public List<Object> getItems() {
		return this.items;
	}

	public class ExtraViewHolder extends RecyclerView.ViewHolder {
		final View rootView;
		final JTextView titleView;
		final ImageView imageView;

		public ExtraViewHolder(View view) {
			super(view);
			rootView = view;
			titleView = (JTextView) view.findViewById(R.id.txtTitle);
			imageView = (ImageView) view.findViewById(R.id.imgExtra);
		}

		public void applyTypeface() {
			titleView.applyTextScale();
		}
	}

	public class AdViewHolder extends RecyclerView.ViewHolder {
		private final FrameLayout adContainer;
		private final LinearLayout adLayout;

		public AdViewHolder(View view) {
			super(view);
			adContainer = (FrameLayout) view.findViewById(R.id.flContent);
			adLayout = (LinearLayout) view.findViewById(R.id.llLayoutAd);
		}

		/**
		 * Type 0 is a Facebook NativeAd, type 1 an AdMob ad in an app-install view and type 2 a
		 * publisher ad in a content view. A missing ad or any other type hides the row's ad
		 * layout.
		 */
		public void bind(JAdsContent adContent){
			if(adContent.getAdType() == 0){
				NativeAd am = adContent.getNativeAd();
				if(am == null){
					adLayout.setVisibility(View.GONE);
				}else{
					LayoutInflater inflater = LayoutInflater.from(context);
					adLayout.setVisibility(View.VISIBLE);
					// This local adLayout shadows the field: the field is the row's outer layout
					// being shown, while the local is the freshly inflated ad body.
					View adLayout = inflater.inflate(R.layout.ads_extra_menu, null);
					AdViewFactory.bindAdView(adContent,adLayout);
					// The container is cleared first so rebinding shows one ad and does not stack
					// several.
					adContainer.removeAllViews();
					adContainer.addView(adLayout);

					// The Facebook SDK records clicks and impressions for the ad through the view
					// registered here.
					am.registerViewForInteraction(adContainer, null);
				}

			}else if(adContent.getAdType() == 1 || adContent.getAdType() == 2){
				com.google.android.gms.ads.formats.NativeAd am;

				if(adContent.getAdType() == 1){
					am = adContent.getAdMobAd();

				}else {
					am = adContent.getPublisherAd();
				}
				if(am == null){
					adLayout.setVisibility(View.GONE);
				}else{
					LayoutInflater inflater = LayoutInflater.from(context);
					adLayout.setVisibility(View.VISIBLE);
					View adLayout = inflater.inflate(R.layout.ads_extra_menu, null);

					NativeAdView adView;
					if(adContent.getAdType() == 1){
						adView = new NativeAppInstallAdView(itemView.getContext());
					}else{
						adView =new NativeContentAdView(itemView.getContext());
					}

					// The ad body goes inside the NativeAdView wrapper, which is what the Google
					// SDK uses to show the ad.
					adView.addView(adLayout);
					AdViewFactory.renderNativeAdView(adContent, adView);
					// The ad is attached only after AdViewFactory has rendered into the view.
					adView.setNativeAd(am);
					adContainer.removeAllViews();
					adContainer.addView(adView);
				}
			}else{
				adLayout.setVisibility(View.GONE);
			}
		}
	}
}
