/*
 * Frame layout that takes every touch away from its children while setDisableChildTouch(true) is
 * in force.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class InterceptFrameLayout extends FrameLayout {
    private boolean disableChildTouch = false;

    public InterceptFrameLayout(Context context) {
        super(context);
    }

    public InterceptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true makes the layout claim the gesture, so its own onTouchEvent handles the
        // events instead of the children. When false, FrameLayout's normal decision applies.
        return disableChildTouch || super.onInterceptTouchEvent(event);
    }

    public void setDisableChildTouch(boolean disableChildTouch) {
        this.disableChildTouch = disableChildTouch;
    }
}
