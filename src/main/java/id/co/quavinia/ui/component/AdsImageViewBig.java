/*
 * Ad image view whose height follows the ad image's shape. loadAdImage stores the height-to-width
 * ratio before loading. setImageBitmap and crossFadeTo then set the layout height to the current
 * width times that ratio before showing the image.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.facebook.ads.NativeAd;

public class AdsImageViewBig extends AdsImageView {

    private float aspectRatio = 0;

    public AdsImageViewBig(Context context) {
        super(context);
    }

    public AdsImageViewBig(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdsImageViewBig(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void loadAdImage(NativeAd.Image image) {
        // A 1200x628 image gives a ratio of about 0.523.
        aspectRatio = (float)image.getHeight() / image.getWidth();
        super.loadAdImage(image);
    }

    @Override
    public void setImageBitmap(Bitmap bmp) {
        adjustHeightToRatio();
        super.setImageBitmap(bmp);
    }

    @Override
    void crossFadeTo(Drawable drawable) {
        // The transition is built first, then the height is set, then the fade starts.
        TransitionDrawable td = createTransition(drawable);
        adjustHeightToRatio();
        startTransition(td);
    }

    private void adjustHeightToRatio() {
        // A ratio of 0 means no ad image has set one, so the layout height is left alone.
        if (aspectRatio != 0) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            // A view 720 pixels wide with ratio 0.523 gets a height of 376.8, rounded to 377.
            layoutParams.height = Math.round(getWidth() * aspectRatio);
        }
    }
}
