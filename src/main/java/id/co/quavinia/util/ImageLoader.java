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
import com.bumptech.glide.g_2;

import java.io.File;
import java.io.InputStream;

import technology.mainspring.babenews.R;

public class ImageLoader {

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
     * Returns null when the url is null or empty, or when building the request throws (including
     * OutOfMemoryError), so callers must handle null and fall back.
     */
    private static com.bumptech.glide.a_2 createSafeRequest(Context context, String imgurl) {
        com.bumptech.glide.a_2 request = null;

        try {

            // Decodes through SafeDownsampler so an OutOfMemoryError during decoding reaches the
            // listeners as the cause of an exception rather than escaping the loader.
            request =
                    imgurl != null && !imgurl.isEmpty()
                            ? g_2.b(context)
                            .g()
                            .e()

                            .b(new SafeDownsampler(context))
                            .a(imgurl)
                            .a(true)
                    : null;

        } catch (Exception | OutOfMemoryError e) {

            e.printStackTrace();
        }

        return request;
    }

    /**
     * Always returns a request: a fallback request is built when the url is missing or the normal
     * build fails, so loadImage never has to special-case a bad url.
     */
    private static com.bumptech.glide.e_2 buildRequest(Context context, String imgurl, int errorResId, boolean isAnimated) {

        com.bumptech.glide.a_2 request = createSafeRequest(context, imgurl);

        if (request == null) {
            try {

                // An empty model lets the error resource set here show up, with the same 500
                // figure the second fallback passes.
                return g_2.b(context)

                        .a("")
                        .e(errorResId)
                        .a(500)
                        .a();

            } catch (Exception | OutOfMemoryError e) {

                // Second fallback if even the error-resource request fails: loads the grey colour
                // resource directly.
                return g_2.b(context)
                        .a(Integer.valueOf(R.color.JTBoldGrey))
                        .a(500)
                        .a();
            }
        } else {
            // The error placeholder is attached only on this path; the fallback paths above set
            // their own.
            request.b(errorResId);
            return isAnimated ? request.b() : request.a();
        }
    }

    /**
     * Swallows every failure, including OutOfMemoryError, so a bad image never crashes the caller;
     * the view may simply stay unchanged.
     */
    public static void loadImage(Context context, String imgurl, final ImageView imageView, ImageType imageType) {

        try {

            com.bumptech.glide.e_2 myRequest = null;

            // Each type picks an error image and priority; KKilat and KCategoryIcon are not
            // handled here, so myRequest stays null for them and nothing is loaded.
            if (imageType == ImageType.KArticleList) {

                myRequest = buildRequest(context, imgurl, R.drawable.ic_system_img_empty, true)
                        .b(Priority.LOW);

            } else if (imageType == ImageType.KWideImage) {

                myRequest = buildRequest(context, imgurl, R.drawable.ic_babe_default, true)
                        .b(Priority.NORMAL);

            } else if (imageType == ImageType.KTwitterProfile) {

                myRequest = buildRequest(context, imgurl, R.drawable.ic_setting_login, true)
                        .b(Priority.NORMAL);

            } else if (imageType == ImageType.KAvatarPicture) {

                myRequest = buildRequest(context, imgurl, R.drawable.ic_user_default, true)
                        .b(Priority.LOW);

            } else if (imageType == ImageType.KBlankOnError) {

                myRequest = buildRequest(context, imgurl, R.color.JTBoldGrey, true);

            } else if (imageType == ImageType.KTransparent) {

                myRequest = buildRequest(context, imgurl, R.color.JTTransparent, true);

            } else if (imageType == ImageType.KSquareImage) {

                myRequest = buildRequest(context, imgurl, R.drawable.ic_event_default, true)
                        .d(R.drawable.ic_event_default);

            } else if (imageType == ImageType.KHeader) {

                // KHeader is the only type built with isAnimated false.
                myRequest = buildRequest(context, imgurl, R.color.JTOrange, false);

            } else if (imageType == ImageType.KViewOriginal) {

                myRequest = buildRequest(context, imgurl, R.drawable.ic_babe_default, true)
                        .b(Priority.IMMEDIATE);

            } else if (imageType == ImageType.KRelatedArticle) {

                myRequest = buildRequest(context, imgurl, R.drawable.ic_system_img_empty, true)
                        .d(R.drawable.ic_system_img_empty)
                        .b(Priority.NORMAL);
            }

            // Null only when the image type matched none of the branches above.
            if (myRequest != null) {

                myRequest
                        .b(
                                new com.bumptech.glide.g.a.h.a_2() {
                                    @Override
                                    public void a(View target) {

                                        // Starts fully transparent so the 500 ms animator fades
                                        // the image in from alpha 0 to 1.
                                        target.setAlpha(0.0f);

                                        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "alpha", 0, 1.0f);

                                        animator.setDuration(500);
                                        animator.start();
                                    }
                                });
                myRequest
                        .a(new com.bumptech.glide.g.b.b_2(imageView) {
                            @Override
                            public void a(Exception exception, Drawable errorDrawable) {

                                // SafeDownsampler wraps decode OutOfMemoryError, so its cause is
                                // checked here to show plain grey instead of the error drawable.
                                if (exception != null && exception.getCause() instanceof OutOfMemoryError) {

                                    exception.printStackTrace();

                                    imageView.setImageDrawable(new ColorDrawable(
                                            imageView.getContext().getResources().getColor(R.color.JTBoldGrey)));

                                } else if (errorDrawable != null) {

                                    imageView.setImageDrawable(errorDrawable);

                                } else {

                                    // No error drawable was supplied, so the same grey fill is
                                    // used as for memory errors.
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
     * Returns null if the request cannot be built. The -1, -1 passed to c are the same values
     * loadBitmap's default size uses.
     */
    public static com.bumptech.glide.g.a_2<File> downloadFile(Context context, String url) {

        com.bumptech.glide.g.a_2<File> target = null;

        try {

            target = g_2.b(context)
                    .a(Uri.parse(url))
                    .c(-1, -1);

        } catch (Exception | OutOfMemoryError e) {

            e.printStackTrace();
        }

        return target;
    }

    /**
     * Passes a size of -1, -1 down to the request.
     */
    public static Bitmap loadBitmap(Context context, String imgurl, ImageType imageType) {

        return loadBitmap(context, imgurl, imageType, new Point(-1, -1));
    }

    /**
     * Blocks on get(), so it must not run on the main thread. Returns null for types other than
     * KKilat and KCategoryIcon, and on any failure.
     */
    public static Bitmap loadBitmap(
            Context context, String imgurl, ImageType imageType, Point size) {

        Bitmap bitmap = null;

        if (imageType == ImageType.KKilat) {

            try {

                bitmap =
                        g_2.b(context)
                                .g()
                                .e()

                                .b(new SafeDownsampler(context))
                                .a(imgurl)
                                .b(R.drawable.ic_babe_default)
                                .a(Priority.IMMEDIATE)
                                .a(new com.bumptech.glide.g.f<String, Bitmap>() {

                                    @Override
                                    public boolean a(Exception e, String model, com.bumptech.glide.g.b.g<Bitmap> target, boolean isFirstResource) {

                                        // Returning true marks the failure as handled for memory
                                        // errors only; other errors fall through to the default
                                        // handling.
                                        return e != null && e.getCause() instanceof OutOfMemoryError;

                                    }

                                    @Override
                                    public boolean a(Bitmap resource, String model, com.bumptech.glide.g.b.g<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                        // False leaves normal delivery of the loaded bitmap
                                        // unchanged.
                                        return false;
                                    }
                                })
                                .d(size.x, size.y)
                                .get();

            } catch (Exception | OutOfMemoryError e) {

                e.printStackTrace();
            }

        } else if (imageType == ImageType.KCategoryIcon) {

            try {

                // Same as the KKilat branch but without IMMEDIATE priority.
                bitmap = g_2.b(context)
                        .g()
                        .e()

                        .b(new SafeDownsampler(context))
                        .a(imgurl)
                        .b(R.drawable.ic_babe_default)
                        .a(new com.bumptech.glide.g.f<String, Bitmap>() {

                            @Override
                            public boolean a(Exception e, String model, com.bumptech.glide.g.b.g<Bitmap> target, boolean isFirstResource) {

                                return e != null && e.getCause() instanceof OutOfMemoryError;
                            }

                            @Override
                            public boolean a(Bitmap resource, String model, com.bumptech.glide.g.b.g<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                return false;
                            }
                        })
                        .d(size.x, size.y)
                        .get();

            } catch (Exception | OutOfMemoryError e) {

                e.printStackTrace();
            }
        }

        return bitmap;
    }

    // Rethrows an OutOfMemoryError during decoding as a RuntimeException,
    // so the request listeners above see it as the exception's cause
    static class SafeDownsampler extends com.bumptech.glide.load.resource.bitmap.p {

        public SafeDownsampler(Context context) {

            super(context);
        }

        /**
         * Only OutOfMemoryError is wrapped; other errors propagate unchanged.
         */
        @Override
        public com.bumptech.glide.load.b.k<Bitmap> a(InputStream is, int outWidth, int outHeight) {

            try {

                return super.a(is, outWidth, outHeight);

            } catch (OutOfMemoryError e) {

                throw new RuntimeException(e);
            }
        }
    }

}
