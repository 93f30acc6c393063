/*
 * Shows a native ad image. A solid placeholder colour goes up first, then Glide is asked for a
 * bitmap at the image's own width and height, with one retry after a failure. A loaded bitmap
 * reaches the view only through the listener, which hands it to crossFadeTo; subclasses override
 * crossFadeTo to resize before the fade.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.ads.NativeAd;

import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;

import technology.mainspring.babenews.R;

public class AdsImageView extends JImageView {

    public AdsImageView(Context context) {
        super(context);
    }

    public AdsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdsImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void loadAdImage(final NativeAd.Image image) {
        int loadingColor;
        // View mode 2 gets the dark grey placeholder; any other mode gets the lightest grey.
        if (Managers.getPrefManager().getViewMode() == 2) {
            loadingColor = ContextCompat.getColor(getContext(), R.color.JTSoftDarkGrey);
        } else {
            loadingColor = ContextCompat.getColor(getContext(), R.color.JTLightestWhiteGrey);
        }

        // The placeholder replaces whatever image the view showed before, so the previous picture
        // is not left up while the request runs.
        setImageDrawable(new ColorDrawable(loadingColor));
        loadImageWithRetry(image, 0);
    }

    private void loadImageWithRetry(final NativeAd.Image image, final int attempt) {
        // Glide.with rejects a destroyed activity, so nothing is requested once it is gone; this
        // also stops the retry.
        if (!PopupHelper.isActivityAlive(getContext())) {
            return;
        }

        // The served Audience Network SDK keeps an image's URL to itself (NativeAdBase.Image has
        // only its size), so there is no model to load: Glide reports the failure at once.
        Glide.with(getContext())
        .load((Uri) null)
        .asBitmap()
        .skipMemoryCache(true)
        .dontAnimate()
        .priority(Priority.LOW)
        .listener(new RequestListener<Uri, Bitmap>() {

            @Override
            public boolean onException(Exception e, Uri uri, Target<Bitmap> target, boolean isFirstResource) {
                // First failure: retry once
                if (attempt == 0) {
                    // attempt is 0 only for the first request, so at most two requests are made
                    // per loadAdImage call.
                    loadImageWithRetry(image, attempt + 1);
                } else {
                    // The Facebook SDK's own image download is gone from the served SDK; the
                    // placeholder stays.
                }
                // Returning false leaves Glide's default failure handling in place.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Uri uri, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // crossFadeTo is dispatched to the subclass override, which can resize the view
                // first.
                AdsImageView.this.crossFadeTo(new BitmapDrawable(AdsImageView.this.getContext().getResources(), resource));
                // Returning true marks the resource as handled by the listener.
                return true;
            }

        })
        .into(image.getWidth(), image.getHeight());
    }
}
