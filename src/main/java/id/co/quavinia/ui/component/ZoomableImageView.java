/*
 * Image view that feeds every touch to a pinch detector and a gesture detector. Together they zoom
 * between 1x and 4x around the fingers, pan while zoomed, and go back to the fitted view on a
 * double tap. The zoom is kept in a matrix of its own and laid over a copy of the fitted image
 * matrix, which is taken when zooming starts. Dropping back to 1x clears both and returns to
 * FIT_CENTER.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Remote image that can be pinch-zoomed (1x to 4x), panned while zoomed, and reset with a double
 * tap.
 */
public class ZoomableImageView extends JImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix zoomMatrix = new Matrix();
    private Matrix baseMatrix = null;
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The new scale is clamped to 1..MAX_SCALE and the step is then recomputed from
                // it, so the matrix never passes the limits. At scale 3.5, a factor of 1.5 would
                // give 5.25; that is clamped to 4, and the factor actually applied becomes 4/3.5,
                // about 1.14.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = newScale / scale;
                scale = newScale;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyZoom();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning is ignored at 1x, so the fitted image can't be dragged off place. The
                // distances are negated because the detector reports them as the previous point
                // minus the current one, opposite to the finger's motion.
                if (scale > 1f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyZoom();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }
        });
    }

    private void applyZoom() {
        // Pinching back down to 1x resets everything rather than keeping a zoom matrix that does
        // nothing.
        if (scale <= 1f) {
            resetZoom();
            return;
        }
        if (baseMatrix == null) {
            // The fitted matrix of the unzoomed image is the base that the zoom is applied to.
            baseMatrix = new Matrix(getImageMatrix());
        }
        // setImageMatrix only takes effect under the MATRIX scale type. The copy applies the base
        // first and the zoom after it, so zoom steps act in view coordinates around the detector's
        // focus point.
        setScaleType(ScaleType.MATRIX);
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(zoomMatrix);
        setImageMatrix(m);
    }

    private void resetZoom() {
        scale = 1f;
        zoomMatrix.reset();
        // Clearing the base makes the next zoom take a fresh copy of whatever matrix the fitted
        // view has at that time.
        baseMatrix = null;
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Both detectors see every event, and true is always returned, so this view keeps the
        // whole gesture from its first touch.
        return true;
    }
}
