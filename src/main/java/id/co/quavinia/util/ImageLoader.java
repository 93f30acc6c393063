/*
 * Wraps Glide requests for the app's image slots. loadImage picks the error and placeholder
 * resources and the priority for each ImageType, builds the request through buildRequest and
 * createSafeRequest, adds a 500 ms fade-in and loads into an ImageView. loadBitmap does a blocking
 * load for two types and returns the Bitmap, and downloadFile fetches the raw file. Decoding goes
 * through SafeDownsampler, so running out of memory during decode surfaces as an exception cause
 * that the failure handler can test. Every public entry catches both exceptions and
 * OutOfMemoryError and prints them instead of throwing.
 */
package id.co.quavinia.util;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.InputStream;

import technology.mainspring.babenews.R;

public class ImageLoader {

    /**
     * The type decides how each entry point loads: loadImage handles ten of these values and
     * loadBitmap handles only KKilat and KCategoryIcon.
     */
    public enum ImageType {
        KArticleList(0),
        KKilat(1),
        KCategoryIcon(2),
        KSquareImage(3),
        KWideImage(4),
        KTwitterProfile(5),
        KAvatarPicture(6),
        KBlankOnError(7),
        KTransparent(8),
        KHeader(9),
        KViewOriginal(10),
        KRelatedArticle(11);

        private final int code;

        private ImageType(int code) {
            this.code = code;
        }
    }

    /**
     * Returns null for a null or empty URL, or when Glide throws while building. Otherwise it
     * returns a bitmap request that skips the memory cache and decodes with SafeDownsampler.
     */
    private static com.bumptech.glide.BitmapRequestBuilder<String, Bitmap> createSafeRequest(Context context, String imgurl) {
        com.bumptech.glide.BitmapRequestBuilder<String, Bitmap> request = null;

        try {

            request =
                    imgurl != null && !imgurl.isEmpty()
                            ? Glide.with(context)
                            .fromString()
                            .asBitmap()

                            .imageDecoder(new SafeDownsampler(context))
                            .load(imgurl)
                            .skipMemoryCache(true)
                    : null;

        } catch (Exception | OutOfMemoryError e) {

            e.printStackTrace();
        }

        return request;
    }

    /**
     * When no request could be built, it loads an empty string so that Glide fails and shows
     * errorResId; if that also throws, it shows the grey color resource instead. Both fallbacks
     * skip animation whatever isAnimated says, and with a real request, isAnimated false adds
     * dontAnimate.
     */
    private static com.bumptech.glide.GenericRequestBuilder buildRequest(Context context, String imgurl, int errorResId, boolean isAnimated) {

        com.bumptech.glide.BitmapRequestBuilder<String, Bitmap> request = createSafeRequest(context, imgurl);

        if (request == null) {
            try {

                return Glide.with(context)

                        .load("")
                        .error(errorResId)
                        .crossFade(500)
                        .dontAnimate();

            } catch (Exception | OutOfMemoryError e) {

                return Glide.with(context)
                        .load(Integer.valueOf(R.color.JTBoldGrey))
                        .crossFade(500)
                        .dontAnimate();
            }
        } else {
            request.error(errorResId);
            return isAnimated ? request : request.dontAnimate();
        }
    }

    public static void loadImage(Context context, String imgurl, final ImageView imageView, ImageType imageType) {

        try {

            com.bumptech.glide.GenericRequestBuilder myRequest = null;

            // Types without a branch here, such as KKilat and KCategoryIcon, leave myRequest null,
            // and the ImageView is left untouched.
            if (imageType == ImageType.KArticleList) {

                myRequest = buildRequest(context, imgurl, R.drawable.ic_system_img_empty, true)
                        .priority(Priority.LOW);

            } else if (imageType == ImageType.KWideImage) {

                myRequest = buildRequest(context, imgurl, R.drawable.ic_babe_default, true)
                        .priority(Priority.NORMAL);

            } else if (imageType == ImageType.KTwitterProfile) {

                myRequest = buildRequest(context, imgurl, R.drawable.ic_setting_login, true)
                        .priority(Priority.NORMAL);

            } else if (imageType == ImageType.KAvatarPicture) {

                myRequest = buildRequest(context, imgurl, R.drawable.ic_user_default, true)
                        .priority(Priority.LOW);

            } else if (imageType == ImageType.KBlankOnError) {

                // KBlankOnError and KTransparent set no priority and give only an error color.
                myRequest = buildRequest(context, imgurl, R.color.JTBoldGrey, true);

            } else if (imageType == ImageType.KTransparent) {

                myRequest = buildRequest(context, imgurl, R.color.JTTransparent, true);

            } else if (imageType == ImageType.KSquareImage) {

                // The default event image is shown both while loading and on error.
                myRequest = buildRequest(context, imgurl, R.drawable.ic_event_default, true)
                        .placeholder(R.drawable.ic_event_default);

            } else if (imageType == ImageType.KHeader) {

                // KHeader builds without animation and uses an orange error color.
                myRequest = buildRequest(context, imgurl, R.color.JTOrange, false);

            } else if (imageType == ImageType.KViewOriginal) {

                myRequest = buildRequest(context, imgurl, R.drawable.ic_babe_default, true)
                        .priority(Priority.IMMEDIATE);

            } else if (imageType == ImageType.KRelatedArticle) {

                myRequest = buildRequest(context, imgurl, R.drawable.ic_system_img_empty, true)
                        .placeholder(R.drawable.ic_system_img_empty)
                        .priority(Priority.NORMAL);
            }

            if (myRequest != null) {

                // Each loaded image fades in from alpha 0 to 1 over 500 ms.
                myRequest
                        .animate(
                                new com.bumptech.glide.request.animation.ViewPropertyAnimation.Animator() {
                                    @Override
                                    public void animate(View target) {

                                        target.setAlpha(0.0f);

                                        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "alpha", 0, 1.0f);

                                        animator.setDuration(500);
                                        animator.start();
                                    }
                                });
                // This target replaces the default failure handling and chooses what the view
                // shows by itself.
                myRequest
                        .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(imageView) {
                            @Override
                            public void onLoadFailed(Exception exception, Drawable errorDrawable) {

                                // SafeDownsampler wraps OutOfMemoryError in a RuntimeException, so
                                // a memory failure is recognised here by its cause. It is then
                                // shown as plain grey instead of the error drawable.
                                if (exception != null && exception.getCause() instanceof OutOfMemoryError) {

                                    exception.printStackTrace();

                                    imageView.setImageDrawable(new ColorDrawable(
                                            imageView.getContext().getResources().getColor(R.color.JTBoldGrey)));

                                } else if (errorDrawable != null) {

                                    imageView.setImageDrawable(errorDrawable);

                                } else {

                                    imageView.setImageDrawable(new ColorDrawable(
                                            imageView.getContext().getResources().getColor(R.color.JTBoldGrey)));
                                }
                            }
                        });
            }

        } catch (OutOfMemoryError | Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Returns a future for the downloaded file, with -1 for both width and height, or null if
     * Glide throws while building. Calling get on the future blocks until the download ends.
     */
    public static com.bumptech.glide.request.FutureTarget<File> downloadFile(Context context, String url) {

        com.bumptech.glide.request.FutureTarget<File> target = null;

        try {

            target = Glide.with(context)
                    .load(Uri.parse(url))
                    .downloadOnly(-1, -1);

        } catch (Exception | OutOfMemoryError e) {

            e.printStackTrace();
        }

        return target;
    }

    /**
     * Delegates with a Point of -1 by -1 as the target size.
     */
    public static Bitmap loadBitmap(Context context, String imgurl, ImageType imageType) {

        return loadBitmap(context, imgurl, imageType, new Point(-1, -1));
    }

    /**
     * Blocks the calling thread in get() until Glide finishes, so calling it on the main thread
     * would freeze the UI. Only KKilat and KCategoryIcon load anything; other types, and any
     * failure, give null. The two branches differ only in that KKilat runs at IMMEDIATE priority.
     */
    public static Bitmap loadBitmap(
            Context context, String imgurl, ImageType imageType, Point size) {

        Bitmap bitmap = null;

        if (imageType == ImageType.KKilat) {

            try {

                bitmap =
                        Glide.with(context)
                                .fromString()
                                .asBitmap()

                                .imageDecoder(new SafeDownsampler(context))
                                .load(imgurl)
                                .error(R.drawable.ic_babe_default)
                                .priority(Priority.IMMEDIATE)
                                .listener(new com.bumptech.glide.request.RequestListener<String, Bitmap>() {

                                    @Override
                                    public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {

                                        // Returning false passes every failure, memory errors
                                        // included, to the default handling so get() returns.
                                        return false;

                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                        // Returning false lets Glide deliver the bitmap to the
                                        // future as usual.
                                        return false;
                                    }
                                })
                                .into(size.x, size.y)
                                .get();

            } catch (Exception | OutOfMemoryError e) {

                e.printStackTrace();
            }

        } else if (imageType == ImageType.KCategoryIcon) {

            try {

                bitmap = Glide.with(context)
                        .fromString()
                        .asBitmap()

                        .imageDecoder(new SafeDownsampler(context))
                        .load(imgurl)
                        .error(R.drawable.ic_babe_default)
                        .listener(new com.bumptech.glide.request.RequestListener<String, Bitmap>() {

                            @Override
                            public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {

                                // As with KKilat, false leaves the failure to the default handling
                                // so that get() completes.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                return false;
                            }
                        })
                        .into(size.x, size.y)
                        .get();

            } catch (Exception | OutOfMemoryError e) {

                e.printStackTrace();
            }
        }

        return bitmap;
    }

    // Rethrows an OutOfMemoryError during decoding as a RuntimeException,
    // so the request listeners above see it as the exception's cause
    static class SafeDownsampler extends com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder {

        public SafeDownsampler(Context context) {

            super(context);
        }

        /**
         * Passes width and height straight to the stock decoder and changes only how a memory
         * failure is thrown.
         */
        @Override
        public com.bumptech.glide.load.engine.Resource<Bitmap> decode(InputStream is, int outWidth, int outHeight) {

            try {

                return super.decode(is, outWidth, outHeight);

            } catch (OutOfMemoryError e) {

                throw new RuntimeException(e);
            }
        }
    }

}
