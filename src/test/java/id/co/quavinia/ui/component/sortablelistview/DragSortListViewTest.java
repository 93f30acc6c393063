/*
 * Drives DragSortListView with synthetic touch events. A drag started on a row's handle must end
 * in one drop callback with the source and target positions, and a touch elsewhere on the row must
 * start no drag. DragSortController serves as both float view manager and touch listener, so it
 * receives the touches and supplies the dragged view.
 */
package id.co.quavinia.ui.component.sortablelistview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import technology.mainspring.babenews.R;

@RunWith(RobolectricTestRunner.class)
public class DragSortListViewTest {
    /**
     * The row height and handle width in pixels; the touch coordinates below are picked from it.
     */
    private static final int ROW = 50;

    @Test
    public void dragByHandleReportsOldAndNewPositionToDropListener() {
        Context context = RuntimeEnvironment.getApplication();
        DragSortListView list = new DragSortListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, 0, new String[]{"a", "b", "c", "d"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A row: the drag handle (left 50 px) and the title.
                LinearLayout row = new LinearLayout(getContext());
                View grabber = new View(getContext());
                // This id is what setDragHandleId names below, so a touch on this view can start a
                // drag.
                grabber.setId(R.id.grabber);
                row.addView(grabber, new LinearLayout.LayoutParams(ROW, ROW));
                TextView title = new TextView(getContext());
                title.setText(getItem(position));
                row.addView(title, new LinearLayout.LayoutParams(ROW * 4, ROW));
                // A new row is built on every call, ignoring convertView, so every row has the
                // same fixed layout.
                return row;
            }
        });
        DragSortController controller = new DragSortController(list);
        controller.setDragHandleId(R.id.grabber);
        controller.setSortEnabled(true);
        controller.setDragInitMode(0);
        list.setFloatViewManager(controller);
        list.setOnTouchListener(controller);
        final List<int[]> drops = new ArrayList<>();
        list.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                drops.add(new int[]{from, to});
            }
        });
        // Measure and layout come before any touch so that rows sit at known places. 250 by 200 px
        // holds the four 50 px rows: a at y 0 to 50, b at 50 to 100, c at 100 to 150 and d at 150
        // to 200.
        list.measure(View.MeasureSpec.makeMeasureSpec(ROW * 5, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(ROW * 4, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, ROW * 5, ROW * 4);

        // Row "a" is grabbed by its handle and let go over row "c".
        touch(list, MotionEvent.ACTION_DOWN, 25, 25);
        // The first move at y 75 crosses into row b and the second at y 125 reaches row c. The up
        // event drops there, giving from 0 and to 2.
        touch(list, MotionEvent.ACTION_MOVE, 25, 75);
        touch(list, MotionEvent.ACTION_MOVE, 25, 125);
        touch(list, MotionEvent.ACTION_UP, 25, 125);

        assertEquals(1, drops.size());
        assertEquals(0, drops.get(0)[0]);
        assertEquals(2, drops.get(0)[1]);

        // A touch on the title, not the handle, moves nothing.
        touch(list, MotionEvent.ACTION_DOWN, 150, 25);
        touch(list, MotionEvent.ACTION_MOVE, 150, 125);
        touch(list, MotionEvent.ACTION_UP, 150, 125);
        assertEquals(1, drops.size());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no modifier keys; the event is recycled
        // after dispatch to return it to the pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
