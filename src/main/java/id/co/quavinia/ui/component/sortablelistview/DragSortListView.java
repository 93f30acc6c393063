/*
 * ListView that carries the drag of one row. startDrag builds a float view through the
 * FloatViewManager, sized to the row. From then on the list intercepts all touches, moves the
 * float view with each move and draws it over the rows. On release the float view is destroyed and
 * the drop becomes a removal, if the finger left the list sideways, or a move reported to the
 * DropListener; a cancel ends the drag with no report. A non-null floatView is the only marker of
 * a running drag.
 */
package id.co.quavinia.ui.component.sortablelistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to a new position. A drag is started by startDrag (the
 * DragSortController does it from a touch on a row's drag handle); while it runs, a float view
 * follows the finger, and on release the drop listener is told the row's old and new positions.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        /**
         * from and to are item positions that don't count headers.
         */
        void drop(int from, int to);
    }

    public interface RemoveListener {
        /**
         * which is an item position that doesn't count headers.
         */
        void remove(int which);
    }

    /**
     * Makes, moves and discards the view that floats under the finger during a drag.
     */
    public interface FloatViewManager {
        /**
         * Receives an item position without headers; returning null stops the drag.
         */
        View onCreateFloatView(int position);

        /**
         * Called on every move with both points in list coordinates: floatPoint is the float
         * view's top-left and touchPoint is the finger. Whatever floatPoint holds afterwards is
         * where the view is drawn and how the drop row is found.
         */
        void onDragFloatView(View floatView, Point floatPoint, Point touchPoint);

        void onDestroyFloatView(View floatView);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private FloatViewManager floatViewManager;
    private boolean dragEnabled = true;

    private View floatView;
    private final Point floatPoint = new Point();
    private final Point touchPoint = new Point();
    /**
     * Adapter position of the dragged row, headers included; -1 when no drag is running.
     */
    private int srcPos = -1;
    /**
     * Distance from the row's top to the finger at the start of the drag, so the float view keeps
     * the same grip and doesn't jump.
     */
    private int touchOffsetY;
    private boolean sortOnDrop;
    private boolean removeOnDrop;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void setFloatViewManager(FloatViewManager floatViewManager) {
        this.floatViewManager = floatViewManager;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public boolean isDragging() {
        return floatView != null;
    }

    /**
     * Starts dragging the row at the given adapter position (headers included), touched at
     * (x, y) in list coordinates.
     */
    public boolean startDrag(int position, int x, int y, boolean sort, boolean remove) {
        // Refused when dragging is off, no manager is set, a drag is already running, or the
        // position is a header or footer. With 2 headers, 10 items and 1 footer, getCount is 13
        // and only positions 2 to 11 pass.
        if (!dragEnabled || floatViewManager == null || floatView != null
                || position < getHeaderViewsCount() || position >= getCount() - getFooterViewsCount()) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View view = floatViewManager.onCreateFloatView(position - getHeaderViewsCount());
        // A position that isn't on screen has no child view, so the drag is refused.
        if (row == null || view == null) {
            return false;
        }
        // The float view gets exactly the row's size. It is drawn by hand in dispatchDraw rather
        // than laid out by the list.
        view.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        view.layout(0, 0, row.getWidth(), row.getHeight());
        floatView = view;
        srcPos = position;
        sortOnDrop = sort;
        removeOnDrop = remove;
        // For example, a touch at y 230 on a row whose top is at 200 keeps an offset of 30, so the
        // float view's top stays 30px above the finger.
        touchOffsetY = y - row.getTop();
        moveFloatView(x, y);

        // The list stops tracking its own scroll or click for this gesture.
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    private void moveFloatView(int x, int y) {
        touchPoint.set(x, y);
        // The float view stays at x 0 and follows the finger only vertically.
        floatPoint.set(0, y - touchOffsetY);
        floatViewManager.onDragFloatView(floatView, floatPoint, touchPoint);
        // invalidate makes dispatchDraw paint the float view at its new place.
        invalidate();
    }

    /**
     * The row under the float view's centre, as an item position without headers.
     */
    private int getDropPosition() {
        // The float view's centre is used, not the finger: a 100px-high float view at y 340 has
        // its centre at 390.
        int centerY = floatPoint.y + floatView.getHeight() / 2;
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        int pos = last;
        // Visible children are walked top to bottom, and the first whose bottom lies below the
        // centre is taken; if none qualifies, the centre is past the last child and last is used.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (centerY < child.getBottom()) {
                pos = getFirstVisiblePosition() + i;
                break;
            }
        }
        // The result is clamped to the item range, so headers and footers are never a target, then
        // shifted to item numbering: with 2 headers, position 5 becomes item 3.
        return Math.max(first, Math.min(last, pos)) - getHeaderViewsCount();
    }

    private void stopDrag(boolean drop) {
        // from and to are read before the drag state is cleared, because getDropPosition needs
        // floatView.
        int from = srcPos - getHeaderViewsCount();
        int to = getDropPosition();
        // Removal depends only on the finger ending left or right of the list; the vertical
        // position doesn't matter.
        boolean offList = touchPoint.x < 0 || touchPoint.x > getWidth();
        View view = floatView;
        // Clearing floatView ends the drag before the listeners run, so isDragging is already
        // false inside them.
        floatView = null;
        srcPos = -1;
        floatViewManager.onDestroyFloatView(view);
        invalidate();

        if (drop) {
            // Removal wins over sorting when both apply. A drop onto the row's own place still
            // calls drop, with from equal to to.
            if (removeOnDrop && offList && removeListener != null) {
                removeListener.remove(from);
            } else if (sortOnDrop && dropListener != null) {
                dropListener.drop(from, to);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a drag runs, every event is taken from the children so this list's onTouchEvent
        // handles it.
        return floatView != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Outside a drag, the list scrolls and clicks as usual.
        if (floatView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveFloatView((int) ev.getX(), (int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                // The lift point is applied first, so the drop row and the off-list test use where
                // the finger left the screen.
                moveFloatView((int) ev.getX(), (int) ev.getY());
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
        }
        // During a drag the whole gesture is consumed, including actions not listed above.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The float view is drawn after the rows so it sits on top, shifted to floatPoint.
        if (floatView != null) {
            canvas.save();
            canvas.translate(floatPoint.x, floatPoint.y);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
