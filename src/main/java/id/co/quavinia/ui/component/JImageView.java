/*
 * Loads remote images through Glide into an ImageView, showing a placeholder colour chosen by the
 * view mode while loading and cross-fading to the result. loadImage tries one URL and, on failure,
 * loads it again up to maxRetries times before falling back to a drawable resource. loadImages
 * tries a list of URLs in order until one loads. pendingTarget marks the newest request, and
 * callbacks from any other request are ignored, so an earlier request that finishes late cannot
 * replace the current image. Every image is shown through crossFadeTo, which fades from the
 * current drawable to the new one over 250 ms.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.FutureTarget;

import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;

import java.util.List;

import technology.mainspring.babenews.R;

public class JImageView extends ImageView {

    /**
     * Up to 2 reloads after the first failure, so at most 3 requests per URL: attempts 0, 1 and 2.
     */
    private final int maxRetries = 2;

    /**
     * The request whose result may currently be shown. Results of any other request are ignored.
     */
    private FutureTarget<Bitmap> pendingTarget;

    public JImageView (Context context) {
        super(context);
    }

    public JImageView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JImageView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Calls Managers.getPrefManager() without a null check, so the preference manager must exist.
     * View mode 2 picks the dark grey placeholder; any other mode picks the light one.
     */
    public void loadImage(final String imageUrl, final int fallbackResourceId) {
        // Theme-dependent placeholder colour shown while the image loads
        final ColorDrawable color = (Managers.getPrefManager().getViewMode() == 2) ? new ColorDrawable(ContextCompat.getColor(getContext(), R.color.JTSoftDarkGrey)) : new ColorDrawable(ContextCompat.getColor(getContext(), R.color.JTLightestWhiteGrey));
        // The old request is cancelled before the placeholder goes up, so it cannot cover the new
        // load.
        cancelPendingLoad();
        this.setImageDrawable(color);
        loadImageWithRetry(imageUrl, fallbackResourceId, 0);
    }

    /**
     * Clearing the field as well as cancelling means any late callback from the old request no
     * longer matches pendingTarget.
     */
    private void cancelPendingLoad() {
        if (pendingTarget != null) {
            pendingTarget.cancel(true);
            pendingTarget = null;
        }
    }

    public void loadImages(final List<String> imageUrls) {
        AppLogger.log("JImageView", "loadImage");
        // A null or empty list changes nothing: the current image and any pending request stay as
        // they are.
        if (imageUrls != null && imageUrls.size() > 0) {
            cancelPendingLoad();
            final ColorDrawable color = (Managers.getPrefManager().getViewMode() == 2) ? new ColorDrawable(ContextCompat.getColor(getContext(), R.color.JTSoftDarkGrey)) : new ColorDrawable(ContextCompat.getColor(getContext(), R.color.JTLightestWhiteGrey));
            this.setImageDrawable(color);
            loadImageAt(imageUrls, 0);
        }
    }

    /**
     * A resource id of -1 means "no fallback": the placeholder stays when the URL is empty or
     * every attempt fails.
     */
    private void loadImageWithRetry(final String imageUrl, final int drawable, final int currentAttempt) {
        if (PopupHelper.isActivityAlive(getContext())) {
            if (imageUrl == null || imageUrl.isEmpty()) {
                if (drawable != -1) {
                    crossFadeTo(ContextCompat.getDrawable(getContext(), drawable));
                }
            } else {
                // The FutureTarget returned by into() is what callbacks compare against. A width
                // or height of 0, as before layout, is passed as Integer.MIN_VALUE, which Glide
                // reads as the original size.
                pendingTarget = Glide.with(getContext())
                        .load(Uri.parse(imageUrl))
                        .asBitmap()
                        .skipMemoryCache(true)
                        .dontAnimate()
                        .priority(Priority.NORMAL)
                        .listener(new com.bumptech.glide.request.RequestListener<Uri, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, Uri uri, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                                // A failure from a superseded request is ignored, so it neither
                                // retries nor shows the fallback.
                                if (target != pendingTarget) {
                                    return false;
                                }
                                // Each retry starts a new request and replaces pendingTarget;
                                // after attempt 2 fails, the fallback is cross-faded in.
                                if (currentAttempt < maxRetries) {
                                    loadImageWithRetry(imageUrl, drawable, currentAttempt + 1);
                                } else {
                                    if (drawable != -1) {
                                        crossFadeTo(ContextCompat.getDrawable(getContext(), drawable));
                                    }
                                }

                                // Returning false leaves Glide's own failure handling in place.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Uri uri, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                if (target != pendingTarget) {
                                    // Returning true for a stale result marks it handled, so
                                    // nothing is shown for it.
                                    return true;
                                }
                                crossFadeTo(new BitmapDrawable(getContext().getResources(), resource));
                                return true;
                            }
                        }).into( getWidth() == 0 ? Integer.MIN_VALUE : getWidth(), getHeight() == 0 ? Integer.MIN_VALUE : getHeight());
            }
        }
    }

    /**
     * An index past the end stops the chain and leaves the placeholder. Null or empty URLs are
     * skipped. For [null, url that fails, url that loads], index 0 is skipped, index 1 fails, and
     * index 2 is shown.
     */
    private void loadImageAt(final List<String> imageUrls, final int atIndex) {
        AppLogger.log("JImageView", "loadImage - " + atIndex + "/" + imageUrls.size());
        if (atIndex < imageUrls.size()) {
            // If the activity is gone, no further URLs are tried.
            if (PopupHelper.isActivityAlive(getContext())) {
                final String url = imageUrls.get(atIndex);
                AppLogger.log("JImageView", "loadImage - url: " + url);
                if (url == null || url.isEmpty()) {
                    AppLogger.log("JImageView", "loadImage - exit (url empty/null)");
                    loadImageAt(imageUrls, atIndex + 1);
                } else {
                    pendingTarget = Glide.with(getContext())
                            .load(Uri.parse(url))
                            .asBitmap()
                            .skipMemoryCache(true)
                            .dontAnimate()
                            .priority(Priority.NORMAL)
                            .listener(new com.bumptech.glide.request.RequestListener<Uri, Bitmap>() {
                                @Override
                                public boolean onException(Exception e, Uri uri, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                                    AppLogger.log("JImageView", "loadImage - Exception: " + e.getMessage());
                                    if (target != pendingTarget) {
                                        return false;
                                    }
                                    // Only a failure of the current request moves on to the next
                                    // URL.
                                    loadImageAt(imageUrls, atIndex + 1);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Uri uri, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    if (target != pendingTarget) {
                                        return true;
                                    }
                                    crossFadeTo(new BitmapDrawable(getContext().getResources(), resource));
                                    return true;
                                }
                            }).into( getWidth() == 0 ? Integer.MIN_VALUE : getWidth(), getHeight() == 0 ? Integer.MIN_VALUE : getHeight());
                }
            }
        }
    }

    // Prepares transition 'artificially'
    TransitionDrawable createTransition(Drawable to) {
        // The current drawable, placeholder or earlier image, becomes the first layer; with none,
        // a transparent colour is used instead.
        Drawable from = getDrawable();
        if(from == null) {
            from = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.JTTransparent));
        }
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] { from, to });
        setImageDrawable(transitionDrawable); /// important first to set before invoking method below
        return transitionDrawable;
    }

    // Starts transition
    void crossFadeTo(Drawable to) {
        startTransition(createTransition(to));
    }

    // Starts transition
    void startTransition(TransitionDrawable transitionDrawable) {
        // Fades from the first layer to the second over 250 ms.
        transitionDrawable.startTransition(250);
    }
}
