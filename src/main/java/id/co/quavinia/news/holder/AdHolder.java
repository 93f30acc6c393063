package id.co.quavinia.news.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.core.model.content.JAdsContent;

import technology.mainspring.babenews.R;

public class AdHolder extends NewsHolder {
	private final FrameLayout contentFrame;
	private final LinearLayout adContainer;

	public AdHolder(View itemView) {
		super(itemView);
		contentFrame = (FrameLayout) itemView.findViewById(R.id.flContent);
		adContainer = (LinearLayout) itemView.findViewById(R.id.llLayoutAd);
	}

	/**
	 * Binds the ad, then reapplies text styles and container height.
	 */
	public void bind(JAdsContent content, int layoutResId) {
		bindAd(content, layoutResId);

		refreshViews();
	}

	/**
	 * Any failure, a missing ad or an unknown type leaves the ad container GONE, so no stale ad
	 * from a recycled row stays visible.
	 */
	void bindAd(JAdsContent content, int layoutResId) {

		// ad type 0 is Facebook, 1 is AdMob app install, 2 is AdMob content
		// check if ad exists; if not then hide ad container
		if (content.getAdType() == 0) {
			NativeAd nativeAd = content.getNativeAd();

			if (nativeAd == null) {
				adContainer.setVisibility(View.GONE);
			}
			else {
				try {
					// inflate and bind view if not exists
					if (content.getAdView() == null) {
						synchronized (nativeAd) {
							View adView = LayoutInflater.from(itemView.getContext()).inflate(layoutResId, null);
							AdViewFactory.bindAdView(content, adView);
							content.setAdView(adView);
						}
					}

					adContainer.setVisibility(View.VISIBLE);
					// A view can have only one parent, so the frame is cleared and the cached
					// ad view is detached from any previous parent before it is added.
					contentFrame.removeAllViews();
					addDetached(contentFrame, content.getAdView());
					// Registered on every bind because the frame belonging to this holder may
					// differ from the one used last time.
					nativeAd.registerViewForInteraction(contentFrame, null);
				}
				catch (OutOfMemoryError e) {
					adContainer.setVisibility(View.GONE);
				}
				catch (Exception e) {
					adContainer.setVisibility(View.GONE);
				}
			}

		} else if (content.getAdType() == 1 || content.getAdType() == 2) {
			com.google.android.gms.ads.formats.NativeAd nativeAd;
			if (content.getAdType() == 1) {
				nativeAd = content.getAdMobAd();
			} else {
				nativeAd = content.getPublisherAd();
			}

			if (nativeAd == null) {
				adContainer.setVisibility(View.GONE);
			} else {
				try {
					// inflate and bind view if not exists
					if (content.getNativeAdView() == null) {
						// For AdMob the inflated layout is wrapped in the matching NativeAdView
						// subclass, and setNativeAd is called after the child views are bound.
						synchronized (nativeAd) {
							View adView = LayoutInflater.from(itemView.getContext()).inflate(layoutResId, null);
							NativeAdView nativeAdView;

							if (content.getAdType() == 1) {
								nativeAdView = new NativeAppInstallAdView(itemView.getContext());
							} else {
								nativeAdView = new NativeContentAdView(itemView.getContext());
							}
							nativeAdView.addView(adView);

							AdViewFactory.renderNativeAdView(content, nativeAdView);
							nativeAdView.setNativeAd(nativeAd);

							content.setNativeAdView(nativeAdView);
						}
					}

					adContainer.setVisibility(View.VISIBLE);
					contentFrame.removeAllViews();
					addDetached(contentFrame, content.getNativeAdView());
				}
				catch (OutOfMemoryError e) {
					adContainer.setVisibility(View.GONE);
				}
				catch (Exception e) {
					adContainer.setVisibility(View.GONE);
				}
			}
		}
		else {
			adContainer.setVisibility(View.GONE);
		}
	}

	/** Adds a cached ad view to the frame, first detaching it from the frame it was shown in before. */
	private static void addDetached(FrameLayout frame, View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		frame.addView(view);
	}
}
