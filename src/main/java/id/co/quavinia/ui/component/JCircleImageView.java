/*
 * Draws its image as an antialiased disc cropped to fill the view, with an optional stroked ring
 * around it. Every image setter turns the new drawable into a Bitmap, and updateShader builds a
 * BitmapShader from it, works out the ring and image radii from the view size and border width,
 * and fits the shader with a centre-crop matrix. onDraw then paints one or two circles at the view
 * centre. The ready and shaderUpdatePending flags hold back any shader build asked for before init
 * runs, such as one from an image set by the ImageView constructor, and replay it at the end of
 * init.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import technology.mainspring.babenews.R;
import id.co.quavinia.util.PopupHelper;

public class JCircleImageView extends ImageView {
    /**
     * Kept so loadFixedSize can reach resources.
     */
    private Context context;

    /**
     * The only scale type this view accepts; the shader matrix always crops to fill, whatever
     * ImageView would do.
     */
    private static final ScaleType DEFAULT_SCALE_TYPE = ScaleType.CENTER_CROP;

    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Holds the area inside the border: the view bounds inset by borderWidth on every side. The
     * shader is scaled to fill it.
     */
    private final RectF imageRect = new RectF();
    private final RectF viewRect = new RectF();

    private final Matrix shaderMatrix = new Matrix();
    private final Paint imagePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private int borderColor = Color.BLACK;
    private int borderWidth = 0;

    private Bitmap bitmap;
    private BitmapShader shader;
    private ColorFilter colorFilter;

    private int bitmapWidth;
    private int bitmapHeight;

    private float borderRadius;
    private float circleRadius;

    /**
     * Stays false until init has run. Until then updateShader only sets shaderUpdatePending.
     */
    private boolean ready;
    private boolean shaderUpdatePending;

    public JCircleImageView(Context context) {
        super(context);
        this.context =context;
        init();
    }


    public JCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context =context;
        // Reads the first two attributes of the styleable by index: border width in pixels
        // (default 0) and border colour (default black).
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JCircleImageView, defStyle, 0);

        borderWidth = a.getDimensionPixelSize(0, 0);
        borderColor = a.getColor(1, Color.BLACK);

        a.recycle();
        init();
    }

    public JCircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context =context;
    }

    private void init() {
        super.setScaleType(DEFAULT_SCALE_TYPE);
        ready = true;

        // Runs a shader build that was asked for before this point, so an image set early is still
        // shown.
        if (shaderUpdatePending) {
            updateShader();
            shaderUpdatePending = false;
        }
    }

    @Override
    public ScaleType getScaleType() {
        return DEFAULT_SCALE_TYPE;
    }

    /**
     * CENTER_CROP is accepted as a no-op; any other scale type throws.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType == DEFAULT_SCALE_TYPE)
            return;

        throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Passing false is accepted but is not passed on to ImageView.
        if (adjustViewBounds)
            throw new IllegalArgumentException("adjustViewBounds not supported.");
    }

    /**
     * Radii come from the last updateShader call, so before any bitmap has been processed both
     * circles have radius 0.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null)
            return;

        // Integer division places the centre on a whole pixel; a 101-pixel-wide view is centred at
        // x = 50.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius, imagePaint);

        // The ring is a stroke centred on borderRadius. For a 100×100 view with borderWidth 4,
        // borderRadius is 48 and the stroke covers radii 46 to 50, while circleRadius is 46, so
        // image and ring meet without a gap.
        if (borderWidth != 0)
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, borderRadius, borderPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radii and the matrix depend on the view size, so they are worked out again for the
        // new size.
        updateShader();
    }

    public int getBorderColor() {
        return borderColor;
    }

    /**
     * Only the paint colour changes, so the shader is not rebuilt; a repeated colour returns
     * without redrawing.
     */
    public void setBorderColor(int borderColor) {
        if (borderColor == this.borderColor)
            return;

        this.borderColor = borderColor;
        borderPaint.setColor(this.borderColor);
        invalidate();
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth)
            return;

        this.borderWidth = borderWidth;
        // Width changes both radii and the image inset, so the whole shader setup is done again.
        updateShader();
    }


    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = bitmapFromDrawable(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        bitmap = bitmapFromDrawable(getDrawable());
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        bitmap = bitmapFromDrawable(getDrawable());
        updateShader();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // The check compares references, so setting the same filter object again does nothing.
        if (cf == colorFilter)
            return;

        colorFilter = cf;
        imagePaint.setColorFilter(colorFilter);
        invalidate();
    }

    /**
     * Returns the backing bitmap of a BitmapDrawable as is; any other drawable is drawn into a new
     * ARGB_8888 bitmap. Returns null for a null drawable or when allocation runs out of memory.
     */
    private Bitmap bitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0
                    || drawable.getIntrinsicHeight() <= 0) {
                // A ColorDrawable, or any drawable without an intrinsic size, is drawn into a 2×2
                // bitmap, which is enough for the shader to stretch.
                bitmap = Bitmap.createBitmap(2, 2, BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }

            // The drawable is stretched to the bitmap bounds, so its whole content lands in the
            // bitmap.
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private void updateShader() {
        if (!ready) {
            shaderUpdatePending = true;
            return;
        }

        // With no bitmap the paints, radii and matrix keep their earlier values.
        if (bitmap == null) {
            return;
        }

        // CLAMP repeats the edge pixels for any area the scaled bitmap does not cover.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        imagePaint.setAntiAlias(true);
        imagePaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        viewRect.set(0, 0, getWidth(), getHeight());

        // Taking off half a border width per side puts the outer edge of the centred stroke
        // exactly on the edge of the shorter view side.
        borderRadius = Math.min((viewRect.height() - borderWidth) / 2, (viewRect.width() - borderWidth) / 2);

        imageRect.set(borderWidth, borderWidth, viewRect.width() - borderWidth, viewRect.height() - borderWidth);

        // A non-square view gets a circle sized by its shorter side.
        circleRadius = Math.min(imageRect.height() / 2, imageRect.width() / 2);

        updateShaderMatrix();
        invalidate();
    }

    private void updateShaderMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        shaderMatrix.set(null);

        // Compares aspect ratios without dividing. For a 200×100 bitmap in a 92×92 rect, 200·92 >
        // 92·100, so the height decides: scale = 0.92, and dx = (92 − 184)·0.5 = −46 centres the
        // wider image by cropping both sides.
        if (bitmapWidth * imageRect.height() > imageRect.width() * bitmapHeight) {
            scale = imageRect.height() / bitmapHeight;
            dx = (imageRect.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = imageRect.width() / bitmapWidth;
            dy = (imageRect.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        // Adding borderWidth moves the shader origin to the top-left of imageRect instead of the
        // view.
        shaderMatrix.postTranslate((int) (dx + 0.5f) + borderWidth, (int) (dy + 0.5f) + borderWidth);
        shader.setLocalMatrix(shaderMatrix);
    }

    /**
     * Sets both layout width and height to the decoded pixel width of the resource, giving a
     * square. The view must already have layout params, since they are written directly.
     */
    public void setFixedSize(int drawable) {
        loadFixedSize(drawable,  0);
    }

    // Retries once after a GC when decoding runs out of memory
    private void loadFixedSize(final int drawable, int time){
        // time is 0 on the first call and 1 on the retry; a second out-of-memory error is only
        // printed.
        try {
            Bitmap b = BitmapFactory.decodeResource(context.getResources(), drawable);
                int width = b.getWidth();
                this.getLayoutParams().width = width;
                this.getLayoutParams().height = width;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (time == 0) {
                System.gc();
                loadFixedSize(drawable, 1);
            }
        }
    }

    /**
     * Does nothing if the activity is gone. An empty or null URL shows the fallback resource at
     * once. Otherwise Glide loads the bitmap at the view's current size, skipping its memory
     * cache, and the listener shows the result or the fallback. In both cases setImageDrawable
     * then rebuilds the shader.
     */
    public void loadImage(final String imageUrl, final int drawable){
        if (PopupHelper.isActivityAlive(getContext())) {
            if (imageUrl == null || imageUrl.isEmpty())
                setImageDrawable(ContextCompat.getDrawable(getContext(), drawable));
            else {
                Glide.with(getContext())
                        .load(Uri.parse(imageUrl))
                        .asBitmap()
                        .skipMemoryCache(true)
                        .dontAnimate()
                        .priority(Priority.NORMAL)
                        .listener(new com.bumptech.glide.request.RequestListener<Uri, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, Uri uri, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                                setImageDrawable(ContextCompat.getDrawable(getContext(), drawable));
                                // Returning false lets Glide go on with its own failure handling.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Uri uri, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                BitmapDrawable bd = new BitmapDrawable(getContext().getResources(), resource);
                                setImageDrawable(bd);
                                // Returning true marks the result as handled, so the listener
                                // alone decides what is shown.
                                return true;
                            }
                        })
                        .into(getWidth(), getHeight());
            }
        }
    }
}
