/*
 * Routes taps on a TextView's text to TappableSpan callbacks. A GestureDetector separates single
 * taps from long presses and takes the place of the base method's link handling. onTouchEvent
 * stores the widget and the text so that handleTap, called from the detector's callbacks, can map
 * the touch point to a character offset and the span at it.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

class SpanClickMovementMethod extends LinkMovementMethod {
    private final GestureDetector mGestureDetector;

    public SpanClickMovementMethod(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                handleTap(e, true);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                handleTap(e, false);
                return super.onSingleTapUp(e);
            }
        });
    }

    private TextView textView;
    private Spannable mSpannable;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        textView = widget;
        mSpannable = buffer;
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Moves the touch point into text coordinates by removing padding and adding scroll, then
     * finds the line and the character offset. Only the first span at that offset is called and
     * its return value is ignored, while a tap on plain text clears the selection.
     */
    private void handleTap(MotionEvent event, boolean isLongTap) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();

            x += textView.getScrollX();
            y += textView.getScrollY();

            Layout layout = textView.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            TappableSpan[] customLinks = mSpannable.getSpans(off, off, TappableSpan.class);

            if (customLinks.length == 0) {
                Selection.removeSelection(mSpannable);
            } else {
                if (isLongTap) {
                    customLinks[0].onLongPress();
                } else {
                    customLinks[0].onSingleTap();
                }
            }
        }
    }
}
