/*
 * Renders an HTML article body as styled, tappable text. setContent stores the markup, context,
 * selected link, a prepared TappableSpan and a ClickListener, then posts renderHtml, which cleans
 * the markup, parses it through InlineImageGetter and swaps every link and image span for a
 * TappableSpan that opens a YouTube player, an in-app browser or calls the listener. Images first
 * show sized colour placeholders inside LevelListDrawables; ImageLoadTask then downloads each
 * bitmap, adds it as level 2 and re-sets the text so the new bounds are laid out. Detaching clears
 * the state and cancels unfinished loads, and a configuration change re-renders the stored markup.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;

import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.BulletTagHandler;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;
import id.co.quavinia.ui.activity.EventWebActivity;
import id.co.quavinia.ui.activity.YoutubePlayerActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import technology.mainspring.babenews.R;

/**
 * Most state fields below are written together by setContent and cleared again in
 * onDetachedFromWindow; InlineImageGetter and its tasks read them through the outer instance.
 */
public class KilatTextView extends JTextView {

    /**
     * onImageClick gets an image source on long press, skipped for YouTube thumbnails;
     * onVideoClick fires after a link tap starts the YouTube player and gets the source of the
     * image inside that link, which may be null.
     */
    public interface ClickListener {
        void onImageClick(String url);

        void onVideoClick(String url);
    }

    /**
     * Used to start activities, resolve colours and load images; null after detach, which makes
     * the tap handlers return without acting.
     */
    private Context appContext;
    private boolean loadImages = true;
    /**
     * Kept after rendering because InlineImageGetter searches it for img size attributes; a
     * non-empty value also tells detach and configuration changes that there is content.
     */
    private String html = "";
    /**
     * The link whose span is replaced by linkSpan rather than by a generated TappableSpan.
     */
    private String selectedUrl = "";
    private TappableSpan linkSpan = null;

    private ClickListener listener;

    /**
     * Created lazily on the first render and reused by later ones, so its task list keeps growing
     * until detach cancels and drops it.
     */
    private InlineImageGetter imageGetter = null;

    public KilatTextView(Context context) {
        super(context);
    }

    public KilatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KilatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns appContext unchanged, so it yields null once the view has been detached.
     */
    private Context getMyContext() {
        return (appContext == null) ? null : appContext;
    }

    /**
     * Parsing happens in a posted Runnable on the calling thread's looper, not inline, and is
     * skipped when PopupHelper.isActivityAlive rejects the stored context; the movement method is
     * attached after the text so taps reach the new spans.
     */
    private void renderHtml() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (PopupHelper.isActivityAlive(appContext)) {
                    setLinksClickable(true);
                    setTextViewHTML(html);
                    setMovementMethod(new SpanClickMovementMethod(appContext));
                }
            }
        });
    }

    /**
     * Overwrites all stored state, including a previous listener and span, and schedules a render;
     * nothing is drawn until the posted Runnable runs.
     */
    public void setContent(String html,
                           boolean loadImages,
                           Context context,
                           String url,
                           TappableSpan span,
                           ClickListener listener) {

        this.appContext = context;
        this.loadImages = loadImages;
        this.html = html;
        this.selectedUrl = url;
        this.linkSpan = span;
        this.listener = listener;

        renderHtml();
    }

    /**
     * After this runs, html is empty, so onConfigurationChanged no longer re-renders; selectedUrl
     * ends as null rather than the empty string setContent would store.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Posts a render of empty text with a null context; the fields are reset again below
        // either way.
        if (!html.isEmpty()) {
            // clear current html content
            setContent("", false, null, "", null, null);
        }
        if (imageGetter != null) {
            // Cancelled AsyncTasks skip onPostExecute, so pending loads do not call setText on
            // this view after it has been detached.
            imageGetter.cancelTasks();
            imageGetter = null;
        }

        appContext = null;
        linkSpan = null;
        listener = null;
        html = "";
        selectedUrl = null;
    }

    private void setTextViewHTML(String html) {
        // Entity-encoded brackets are turned back into real ones so escaped markup in the source
        // is parsed as tags.
        html = replaceRegex(html, "&lt;", "<");
        html = replaceRegex(html, "&gt;", ">");

        html = replaceRegex(html, "<msiframe.*?src(.*?)((youtube.com|youtu.be)/embed/([\\w-]*))(\"|\\?)(.*?)(</msiframe>|\\[embedded content\\])", "<a href$1$2\"><img src='http://img.youtube.com/vi/$4/maxresdefault.jpg'/></a>");

        // start html lists in a new paragraph
        String listFixedHtml = replaceRegex(html, "<\\s*(ul|ol|dl)\\s*>", "<p><$1>");

        Spanned spanned = null;

        if (imageGetter == null) {
            imageGetter = new InlineImageGetter();
        }

        // There are three tiers: the list-fixed markup with BulletTagHandler; then the markup
        // without the list fix and with no tag handler; and finally the raw markup as plain text.
        // Each tier also catches OutOfMemoryError.
        try {
            // try with bullet tag handler
            spanned = AppUtils.parseHtml(listFixedHtml, imageGetter,
                    new BulletTagHandler());
        } catch (Exception | OutOfMemoryError e) {
            // failed with bullet tag handler, use the default one
            try {
                spanned = AppUtils.parseHtml(html, imageGetter, null);
            } catch (Exception | OutOfMemoryError e1) {
                // fall back to the raw html text
                spanned = new SpannableString(html);
            }
        }

        SpannableStringBuilder contentTextSpan;
        try {
            // The parsed result is copied into a mutable builder because the spans are replaced
            // and whitespace is edited in place below.
            contentTextSpan = new SpannableStringBuilder(spanned);

            // The span array is captured once, before any edits; positions are re-read from the
            // builder per span, because the whitespace edits shift the text.
            CharacterStyle[] spans = contentTextSpan.getSpans(0, spanned.length(), CharacterStyle.class);
            for (int i = 0; i < spans.length; i++) {

                CharacterStyle span = spans[i];

                if (span instanceof URLSpan) {
                    if (handleUrlSpan(contentTextSpan, (URLSpan) span)) {
                        // skip the parsing of image span inside the url
                        i++;
                    }

                } else if (span instanceof ImageSpan) {
                    // Collapses the whitespace after an image into exactly two line breaks,
                    // inserting them when there is none, then trims whitespace before it, so each
                    // image ends up in its own block.
                    replaceWhitespace(contentTextSpan, contentTextSpan.getSpanEnd(span),
                            "\n\n", 0);

                    replaceWhitespace(contentTextSpan, contentTextSpan.getSpanStart(span),
                            "", 1);

                    if (handleImageSpan(contentTextSpan, (ImageSpan) span)) {
                        // also skip the parsing of URL span inside the image
                        i++;
                    }

                }

            }

            // trim leading whitespace of the content
            replaceWhitespace(contentTextSpan, 0, "", 0);
        } catch (OutOfMemoryError e) {
            // If rewriting fails, the parsed spans are shown unmodified, keeping the original URL
            // spans and untrimmed whitespace.
            e.printStackTrace();
            setText(spanned);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            setText(spanned);
            return;
        }

        try {
            // If applying the rewritten spans fails, only the plain characters are shown and all
            // links and images are lost.
            setText(contentTextSpan);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            setText(contentTextSpan.toString());
        } catch (Exception e) {
            e.printStackTrace();
            setText(contentTextSpan.toString());
        }
    }

    private boolean handleUrlSpan(SpannableStringBuilder contentText, URLSpan span) {

        final int spanStart = contentText.getSpanStart(span);
        final int spanEnd = contentText.getSpanEnd(span);
        // The original flags are reused so the replacement span behaves like the original when the
        // text next to it is edited.
        final int flags = contentText.getSpanFlags(span); // used by tappableSpan

        // prepare for image tap action
        ImageSpan[] imageSpans = contentText.getSpans(spanStart,
                spanEnd, ImageSpan.class);

        String imageSourceUrl = null;
        // Only the first image within the link is used for image taps.
        if (imageSpans.length > 0) {
            imageSourceUrl = imageSpans[0].getSource();
        }

        // start span content handling
        if (span.getURL().equals(selectedUrl)) {

            // imageSpan still not removed
            TappableSpan tappableSpan = linkSpan;
            contentText.removeSpan(span);
            contentText.setSpan(tappableSpan, spanStart, spanEnd, flags);

        } else if (!span.getURL().contains("www.")
                && !span.getURL().contains("http://")
                && !span.getURL().contains("https://")) {

            if (spanEnd > spanStart) {
                contentText.removeSpan(span);
            }

        } else {
            if (spanStart >= 0 && spanEnd > spanStart) {

                // REFERENCES SPAN CONTENT HANDLING
                final String imageSrcCopy = imageSourceUrl;
                // Long press hands the first image source to the listener, except when there is no
                // image or listener, the source is empty, or it is a YouTube thumbnail; it reports
                // the gesture as handled in every case.
                TappableSpan tappableSpan =
                        new TappableSpan() {
                            @Override
                            public boolean onLongPress() {

                                // image span handling on image click
                                if ((imageSpans.length == 0) || listener == null
                                        || imageSrcCopy == null || imageSrcCopy.equalsIgnoreCase("")
                                        || isYoutubeThumbnail(imageSrcCopy)) {
                                    return true;
                                }

                                listener.onImageClick(imageSrcCopy);

                                return true;
                            }

                            @Override
                            public boolean onSingleTap() {
                                // A single tap does nothing once the view is detached. A link with
                                // a YouTube id logs a tracker event, opens YoutubePlayerActivity
                                // with that id and notifies onVideoClick; any other link opens
                                // EventWebActivity with the URL, a localized title and external
                                // opening enabled.
                                final Context context = getMyContext();
                                if (context == null) {
                                    return true;
                                }

                                if (AppUtils.extractYoutubeId(span.getURL()) != null) {
                                    TrackerHub.logGaEvent(context, TrackerHub.GaAction.KGaArticleDetailAct,
                                            "Play Video");
                                    final Intent intent = new Intent(context, YoutubePlayerActivity.class);
                                    intent.putExtra("extra_youtube_video_id",
                                            AppUtils.extractYoutubeId(span.getURL()));
                                    context.startActivity(intent);

                                    if (listener != null) {
                                        listener.onVideoClick(imageSrcCopy);
                                    }
                                } else {
                                    final Intent intent = new Intent(context, EventWebActivity.class);
                                    intent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.ENABLE_OPEN_EXTERNAL", true);
                                    intent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.PAGE_TITLE"
                                            , getResources().getString(R.string.txt_internal_browser));
                                    intent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.SOURCE_URL", span.getURL());
                                    context.startActivity(intent);
                                }
                                return true;
                            }
                        };
                contentText.removeSpan(span);
                contentText.setSpan(tappableSpan, spanStart, spanEnd, flags);
            }
        }
        // The caller uses this result to skip the next span entry.
        return (imageSpans.length > 0);
    }

    /**
     * Wraps the image's range in one TappableSpan with exclusive flags and removes every URL span
     * overlapping it. Unlike handleUrlSpan, selectedUrl is not consulted and URLs without an http
     * or www prefix still open in EventWebActivity. Returns true when any URL span overlapped.
     */
    private boolean handleImageSpan(SpannableStringBuilder contentText, ImageSpan imageSpan) {

        final String imageSrc = imageSpan.getSource();
        final int spanStart = contentText.getSpanStart(imageSpan);
        final int spanEnd = contentText.getSpanEnd(imageSpan);

        final URLSpan[] urlSpans = contentText.getSpans(spanStart, spanEnd, URLSpan.class);

        int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

        TappableSpan tappableSpan = new TappableSpan() {
            @Override
            public boolean onLongPress() {
                // image span handling on image click
                if (listener == null
                        || imageSrc == null || imageSrc.equalsIgnoreCase("")
                        || isYoutubeThumbnail(imageSrc)) {
                    return true;
                }

                listener.onImageClick(imageSrc);

                return true;
            }

            @Override
            public boolean onSingleTap() {
                final Context context = getMyContext();
                if (context == null) {
                    return true;
                }
                // A tap acts only when a URL span overlapped the image and uses the first one; a
                // bare image does nothing on tap and reacts only to long press.
                if (urlSpans.length > 0) {
                    if (AppUtils.extractYoutubeId(urlSpans[0].getURL()) != null) {
                        TrackerHub.logGaEvent(context, TrackerHub.GaAction.KGaArticleDetailAct,
                                "Play Video");
                        final Intent intent = new Intent(context, YoutubePlayerActivity.class);
                        intent.putExtra("extra_youtube_video_id",
                                AppUtils.extractYoutubeId(urlSpans[0].getURL()));
                        context.startActivity(intent);
                    } else {
                        final Intent intent = new Intent(context, EventWebActivity.class);
                        intent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.ENABLE_OPEN_EXTERNAL", true);
                        intent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.PAGE_TITLE"
                                , getResources().getString(R.string.txt_internal_browser));
                        intent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.SOURCE_URL", urlSpans[0].getURL());
                        context.startActivity(intent);
                    }
                }
                return true;
            }
        };

        // The URL spans are removed so that taps in this range reach only the new span.
        for (URLSpan urlSpan : urlSpans) contentText.removeSpan(urlSpan);
        contentText.setSpan(tappableSpan, spanStart, spanEnd, flags);

        return (urlSpans.length > 0);
    }


    /**
     * Direction 0 scans forward from index over whitespace and space characters, non-breaking
     * spaces included, and replaces that run. Direction 1 scans backward, starting at index
     * itself. Any other value leaves the text as it is. With no run found, the replacement is
     * simply inserted at index.
     */
    private void replaceWhitespace(SpannableStringBuilder contentText, int index,
                                   String wsReplacement,
                                   int direction) {
        switch (direction) {
            case 0: {
                int jumpCtr = 0;
                // forward
                while ((index + jumpCtr + 1 < contentText.length())) {
                    if (Character.isWhitespace(contentText.charAt(index + jumpCtr)) ||
                            Character.isSpaceChar(contentText.charAt(index + jumpCtr)) ||
                            contentText.charAt(index + jumpCtr) == '\n') {
                        jumpCtr++;
                    } else {
                        break;
                    }
                }
                contentText.replace(index, index + jumpCtr, wsReplacement);
                break;
            }

            case 1: {
                // backward
                int jumpCtr = 0;
                // The loop stops at position 0, so the first character is never counted in the
                // run.
                while (index - jumpCtr > 0) {
                    if (Character.isWhitespace(contentText.charAt(index - jumpCtr)) ||
                            Character.isSpaceChar(contentText.charAt(index - jumpCtr)) ||
                            contentText.charAt(index - jumpCtr) == '\n') {
                        jumpCtr++;
                    } else {
                        break;
                    }
                }

                // fix start index: one whitespace character before the run is taken too, a letter
                // never
                int startOffset = (index - jumpCtr > 0 && (Character.isWhitespace(contentText.charAt(index - jumpCtr - 1)) ||
                        Character.isSpaceChar(contentText.charAt(index - jumpCtr - 1)))) ? 1 : 0;
                // If the character at index is not whitespace, jumpCtr stays 0 and at most the one
                // whitespace character before index is removed, e.g. "Text\nX" with index at X
                // becomes "TextX".
                contentText.replace(index - jumpCtr - startOffset, index, wsReplacement);
                break;
            }

            default:
                break;
        }
    }

    /**
     * A full-string match in which the dots match any character; only the http form with
     * maxresdefault.jpg counts, so the https form or a 0.jpg URL returns false. The pattern is
     * compiled again on each call.
     */
    private boolean isYoutubeThumbnail(String imageUrl) {
        if (imageUrl == null || imageUrl.equalsIgnoreCase("")) {
            return false;
        }
        Pattern youtubeThumbnail = Pattern.compile("http://img.youtube.com/vi/.*/maxresdefault.jpg");
        return youtubeThumbnail.matcher(imageUrl).matches();
    }

    /**
     * Re-rendering recomputes image sizes, which depend on the view's width, after a change such
     * as rotation.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(!html.isEmpty()) {
            renderHtml();
        }
    }

    /**
     * Called by the HTML parser for each img tag. It returns a placeholder at once and loads the
     * real image in the background when loadImages is set.
     */
    private class InlineImageGetter implements Html.ImageGetter {

        /**
         * Newest tasks are kept first; finished tasks are never removed, and cancelTasks walks the
         * whole list.
         */
        private final List<ImageLoadTask> tasks = new LinkedList<>();

        @Override
        public Drawable getDrawable(final String source) {
            LevelListDrawable levelListDrawable = new LevelListDrawable();
            Point imageSize;

            // Sizes come from the img tag for this source in the stored html, and are -1 when
            // absent or unparsable.
            int width = parseImageWidth(html, source);
            int height = parseImageHeight(html, source);

            // Thumbnails are given a 4:3 size of 480 by 360 so the placeholder has video
            // proportions before the download finishes.
            if(isYoutubeThumbnail(source)) {
                width = 480;
                height = 360;
            }

            imageSize = computeImageSize(width, height);

            // The colour placeholder and its bounds are set only when both sizes are known;
            // otherwise the drawable keeps its default empty bounds until the bitmap arrives. Each
            // side is at least 1 pixel.
            if (imageSize.x > -1
                    && imageSize.y > -1) {

                levelListDrawable.setBounds(0, 0, imageSize.x > 0 ? imageSize.x : 1,
                        imageSize.y > 0 ? imageSize.y : 1);

                levelListDrawable.setLevel(1);

                int color;
                // View mode 2 picks the dark placeholder colour; every other mode picks the light
                // one. showBitmap repeats the same choice.
                if (Managers.getPrefManager().getViewMode() == 2) {
                    color = ContextCompat.getColor(appContext, R.color.JTSoftDarkGrey);
                } else {
                    color = ContextCompat.getColor(appContext, R.color.JTLightestWhiteGrey);
                }

                ColorDrawable colorDrawable = new ColorDrawable(color);
                levelListDrawable.addLevel(1, 1, colorDrawable);

                // Re-applies the text the view currently shows, which during parsing is still the
                // previous content; on failure it falls back to the plain string.
                CharSequence oldText = getText();

                try {
                    setText(oldText);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    setText(oldText.toString());
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    setText(oldText.toString());
                }
            }

            // deferred loading architecture
            if (loadImages) {
                // Parameter order must match the casts in loadBitmap. The Point is shared, so the
                // task's size updates also change the size this getter computed.
                tasks.add(0, new ImageLoadTask());
                tasks.get(0).execute(source, levelListDrawable, imageSize, isYoutubeThumbnail(source));
            }

            // The same instance stays in the spanned text, so adding level 2 later swaps the image
            // in without parsing again.
            return levelListDrawable;
        }

        /**
         * Cancels the image loads that are still running.
         */
        public void cancelTasks() {
            // Only unfinished tasks are cancelled, with interruption allowed.
            for (ImageLoadTask task : tasks) {
                if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    task.cancel(true);
                }
            }
        }

        /**
         * A raw AsyncTask with positional Object parameters; loadBitmap runs on a worker thread
         * and showBitmap runs on the UI thread through onPostExecute.
         */
        class ImageLoadTask extends AsyncTask {

            private LevelListDrawable placeholder;
            private String imageUrl;
            private Point imageSize;
            private boolean isYoutube;

            @Override
            protected Object doInBackground(Object[] params) {
                return loadBitmap(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showBitmap((Bitmap) result);
            }

            protected Bitmap loadBitmap(Object... params) {
                imageUrl = (String) params[0];
                placeholder = (LevelListDrawable) params[1];
                imageSize = (Point) params[2];
                isYoutube = (Boolean) params[3];

                if (isYoutube) {
                    Bitmap result =
                            ImageLoader.loadBitmap(appContext, imageUrl, ImageLoader.ImageType.KKilat);
                    if (result == null) {
                        imageUrl = imageUrl.substring(0, imageUrl.lastIndexOf("/")) + "/0.jpg";
                        result =
                                ImageLoader.loadBitmap(appContext, imageUrl, ImageLoader.ImageType.KKilat);
                    }
                    // update image size according the actual downloaded image
                    if (result != null) {
                        imageSize.x = result.getWidth();
                        imageSize.y = result.getHeight();
                    }

                    return result;
                } else {
                    // Other images pass the target size to the loader, which may be (-1, -1) when
                    // the tag gave no size.
                    return ImageLoader.loadBitmap(appContext, imageUrl, ImageLoader.ImageType.KKilat, imageSize);
                }

            }

            protected void showBitmap(Bitmap bitmap) {
                try {
                    // A failed load becomes a solid colour bitmap, sized from imageSize when each
                    // side exceeds 2, otherwise content width by half of it (e.g. 1000 by 500). A
                    // zero or negative width makes createBitmap throw, which the outer catch
                    // swallows, so the level 1 placeholder stays.
                    if (bitmap == null) {
                        // if failed to retrieve the image, use placeholder
                        int paddings = getWidth() - (getPaddingLeft() + getPaddingRight());
                        Bitmap.Config conf = Bitmap.Config.RGB_565;
                        bitmap = Bitmap.createBitmap(
                                imageSize.x > 2 ? imageSize.x : paddings,
                                imageSize.y > 2 ? imageSize.y : paddings / 2, conf);

                        int color;

                        if (Managers.getPrefManager().getViewMode() == 2) {
                            color = ContextCompat.getColor(appContext, R.color.JTSoftDarkGrey);
                        } else {
                            color = ContextCompat.getColor(appContext, R.color.JTLightestWhiteGrey);
                        }
                        bitmap.eraseColor(color);
                    }


                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);

                    if (isYoutube) {
                        // The thumbnail is rescaled to the content width. The play icon side is
                        // the smaller of the bitmap height and the play_video_icon_width integer,
                        // and the icon is centred over a copy drawn through a JTBlackTransparent
                        // filter in SRC_OVER mode.
                        imageSize = computeImageSize(imageSize.x, imageSize.y);

                        int dimension;
                        if (bitmap.getHeight() <= getResources().getInteger(R.integer.play_video_icon_width)) {
                            dimension = bitmap.getHeight();
                        } else {
                            dimension = getResources().getInteger(R.integer.play_video_icon_width);
                        }

                        Bitmap icVideo = AppUtils.decodeSampledResource(getResources(), R.drawable.ic_play_video,
                                dimension, dimension);

                        Bitmap finalBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                                Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(finalBitmap);
                        Paint paint = new Paint();
                        paint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.JTBlackTransparent), PorterDuff.Mode.SRC_OVER));
                        canvas.drawBitmap(bitmap, 0, 0, paint);
                        canvas.drawBitmap(icVideo, (bitmap.getWidth() - icVideo.getWidth()) / 2, (bitmap.getHeight() - icVideo.getHeight()) / 2, null);

                        bitmapDrawable = new BitmapDrawable(getResources(), finalBitmap);
                    }

                    // The level is set to 2 and the bitmap added for range 2 to 2, so the drawable
                    // shows the image in place of the colour layer.
                    placeholder.setLevel(2);
                    placeholder.addLevel(2, 2, bitmapDrawable);
                    AppLogger.log("KilatTextView", "image size: " + imageSize.x + " x " + imageSize.y);
                    // Unknown size scales the bitmap through computeImageSize. A known size at
                    // least content width wide and at least two thirds of it tall is fitted to the
                    // width, e.g. content 1000 and 1200 by 900 gives 1000 by 750. Anything smaller
                    // keeps its size.
                    if (imageSize.x == -1
                            && imageSize.y == -1) {
                        // no size given
                        Point scaledSize = computeImageSize(bitmap.getWidth(), bitmap.getHeight());
                        placeholder.setBounds(0, 0, scaledSize.x, scaledSize.y);
                    } else {
                        int scaledWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
                        if (imageSize.x >= scaledWidth
                                && imageSize.y >= (scaledWidth * 2 / 3)) {
                            int scaledHeight = imageSize.y * scaledWidth / imageSize.x;
                            placeholder.setBounds(0, 0, scaledWidth, scaledHeight);
                        } else {
                            placeholder.setBounds(0, 0, imageSize.x, imageSize.y);
                        }
                    }

                    // Setting the text again makes the TextView lay out the drawable's new bounds.
                    CharSequence oldText = getText();
                    try {
                        setText(oldText);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        setText(oldText.toString());
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Prefers data:w="N" and falls back to width="N" inside the img tag for url, e.g. <img
     * src="a.jpg" width="640"> yields 640. Empty digits or any exception, including a pattern that
     * characters in url keep from compiling, give -1.
     */
    private int parseImageWidth(String html, String url) {
        try {
            String imgTag = findImgTag(html, url);

            Pattern imgDataWPattern = Pattern.compile(buildImgAttrPattern(url, "data:w="));
            Matcher matcher = imgDataWPattern.matcher(imgTag);
            int width = -1;
            if (matcher.find()) {
                // The pattern always has two groups, so this check always passes and group 2 holds
                // the digits.
                if (matcher.groupCount() == 2) {
                    width = Integer.valueOf(matcher.group(2));
                }
            } else {
                Pattern imgTagPattern = Pattern.compile(buildImgAttrPattern(url, "width="));
                matcher = imgTagPattern.matcher(imgTag);
                if (matcher.find()) {
                    if (matcher.groupCount() == 2) {
                        width = Integer.valueOf(matcher.group(2));
                    }
                }
            }
            return width;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same logic as parseImageWidth, using data:h= and height=; only Exception is caught here, not
     * OutOfMemoryError.
     */
    private int parseImageHeight(String html, String url) {
        try {
            String imgTag = findImgTag(html, url);

            Pattern imgDataHPattern = Pattern.compile(buildImgAttrPattern(url, "data:h="));
            Matcher matcher = imgDataHPattern.matcher(imgTag);
            int height = -1;
            if (matcher.find()) {
                if (matcher.groupCount() == 2) {
                    height = Integer.valueOf(matcher.group(2));
                }
            } else {
                Pattern imgHeightPattern = Pattern.compile(buildImgAttrPattern(url, "height="));
                matcher = imgHeightPattern.matcher(imgTag);
                if (matcher.find()) {
                    if (matcher.groupCount() == 2) {
                        height = Integer.valueOf(matcher.group(2));
                    }
                }
            }
            return height;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * url is inserted as regex text, not quoted. Group 1 spans the attribute up to its closing
     * quote, which may be single or double, and group 2 captures the digits, e.g. "width=" on
     * width='320' captures 320.
     */
    private String buildImgAttrPattern(String url, String attr) {
        return "<img\\s.*src=.*" + url + ".*?(" + attr + ".*?[\"\\'](\\d*).*?[\"\\']).*?>";
    }

    /**
     * Returns the first match, and "" when none, in which case both attribute patterns fail and
     * the size stays -1; dots do not match line breaks, so a tag is found only within one line.
     */
    private String findImgTag(String html, String url) {
        Pattern imgTagPattern = Pattern.compile("<img\\s.*src=.*?" + url + ".*?>");
        Matcher matcher = imgTagPattern.matcher(html);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }

    /**
     * The content width falls back to the screen width minus padding before layout. A height below
     * twice the text size doubles the original width; an original under a quarter of the content
     * width gets a third of it; under a third gets a half; otherwise the full width. Height keeps
     * the aspect ratio. With content 900 and text size 40, 30x30 gives 60x60, 200x300 gives
     * 300x450 and 600x400 gives 900x600.
     */
    private Point computeImageSize(int originalWidth, int originalHeight) {
        // if incomplete image data, return (-1, -1)

        Point targetSize;

        if (originalWidth == -1
                || originalHeight == -1) {
            targetSize = new Point(-1, -1);
        } else {
            int scaledWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
            if(scaledWidth == 0) {
                scaledWidth = AppUtils.getScreenWidth(appContext) - (getPaddingLeft() + getPaddingRight());
            }

            if(originalHeight < 2 * getTextSize()) {
                scaledWidth = Math.round(2 * originalWidth);
            } else if(originalWidth < (scaledWidth / 4)) {
                scaledWidth = (int)Math.round((double)scaledWidth / 3);
            } else if(originalWidth < (scaledWidth / 3)) {
                scaledWidth = (int)Math.round((double)scaledWidth / 2);
            }

            int scaledHeight = (int) Math.round(((double) scaledWidth / originalWidth) * originalHeight);
            targetSize = new Point(scaledWidth, scaledHeight);
        }
        return targetSize;
    }
}
