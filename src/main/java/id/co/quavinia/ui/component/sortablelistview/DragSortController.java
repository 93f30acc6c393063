/*
 * Touch listener that watches a DragSortListView's events and starts a drag when a touch lands on
 * a row's drag handle. On down it finds the row whose handle, if any, is under the finger.
 * Depending on the init mode it starts the drag at once or on a later move, and up or cancel
 * forgets the row. Once the list reports a drag running, this listener stands aside and the list
 * handles the events itself.
 */
package id.co.quavinia.ui.component.sortablelistview;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of a DragSortListView that starts a drag when a row is touched on its drag
 * handle, and makes the float view as a DragShadowBuilder does.
 */
public class DragSortController extends DragShadowBuilder implements View.OnTouchListener {
    /**
     * Drag init modes: ON_DOWN starts the drag on the touch-down, while ON_DRAG waits for a move
     * after it.
     */
    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;

    private final DragSortListView listView;
    private int dragHandleId;
    private boolean removeEnabled = false;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;
    /**
     * Adapter position of the row whose handle the current gesture touched, or -1 when there is
     * none.
     */
    private int handlePosition = -1;

    public DragSortController(DragSortListView listView) {
        super(listView);
        this.listView = listView;
    }

    public void setDragHandleId(int dragHandleId) {
        this.dragHandleId = dragHandleId;
    }

    public void setRemoveEnabled(boolean removeEnabled) {
        this.removeEnabled = removeEnabled;
    }

    public void setSortEnabled(boolean sortEnabled) {
        this.sortEnabled = sortEnabled;
    }

    public void setDragInitMode(int dragInitMode) {
        this.dragInitMode = dragInitMode;
    }

    /**
     * The adapter position of the row whose drag handle is at (x, y), or -1.
     */
    private int findHandlePosition(int x, int y) {
        int position = listView.pointToPosition(x, y);
        if (position == DragSortListView.INVALID_POSITION) {
            return -1;
        }
        // pointToPosition gives an adapter position, and subtracting the first visible position
        // turns it into a child index: position 12 with position 10 at the top is child 2.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        // A handle id of 0 makes the whole row the handle. A missing or non-visible handle means
        // no drag.
        View handle = dragHandleId == 0 ? row : row.findViewById(dragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return -1;
        }
        Rect rect = new Rect();
        handle.getHitRect(rect);
        // The handle's rectangle is in its parent's coordinates; walk up to the list.
        for (View parent = (View) handle.getParent(); parent != listView && parent != null; parent = (View) parent.getParent()) {
            // Each enclosing view's left and top are added until the list is reached. A hit rect
            // at (8, 4), inside a layout at (16, 0), inside a row at (0, 200), ends at (24, 204)
            // in list coordinates.
            rect.offset(parent.getLeft(), parent.getTop());
        }
        return rect.contains(x, y) ? position : -1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // With both sorting and removing off, or a drag already running, the event is left alone.
        if (!(sortEnabled || removeEnabled) || listView.isDragging()) {
            return false;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The position is stored even in ON_DRAG mode, so a later move can still start the
                // drag.
                handlePosition = findHandlePosition(x, y);
                if (handlePosition != -1 && dragInitMode == ON_DOWN) {
                    listView.startDrag(handlePosition, x, y, sortEnabled, removeEnabled);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // In ON_DRAG mode every move retries startDrag until it succeeds; after that,
                // isDragging turns true and the check above stops further calls.
                if (handlePosition != -1 && dragInitMode == ON_DRAG) {
                    listView.startDrag(handlePosition, x, y, sortEnabled, removeEnabled);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handlePosition = -1;
                break;
        }
        // Always false, so the list still gets the event for its own scrolling and clicks;
        // startDrag cancels those itself once a drag begins.
        return false;
    }
}
