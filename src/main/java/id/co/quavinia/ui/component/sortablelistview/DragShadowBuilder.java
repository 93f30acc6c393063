package id.co.quavinia.ui.component.sortablelistview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Builds the floating image for a dragged row from a bitmap copy of that row's current rendering.
 */
public class DragShadowBuilder implements DragSortListView.FloatViewManager {

    private final ListView listView;
    private ImageView shadowView;
    private Bitmap shadowBitmap;
    private int backgroundColor = Color.BLACK;

    DragShadowBuilder(ListView listView){
        this.listView = listView;
    }

    public void setBackgroundColor(int color){
        this.backgroundColor = color;
    }

    @Override
    public View onCreateFloatView(int position) {
        // get the position in the listView
        int posInListView = listView.getHeaderViewsCount() + position - listView.getFirstVisiblePosition();

        // get the view for dragging
        View view = listView.getChildAt(posInListView);
        // Null when the row is scrolled off screen, so no shadow is made.
        if (view != null){
            view.setPressed(false);

            // take a screenshot of the view
            view.setDrawingCacheEnabled(true);
            // The drawing cache is copied before caching is disabled, because disabling it may
            // release the cached bitmap.
            shadowBitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            // create view for shadow
            if (shadowView == null){
                shadowView = new ImageView(listView.getContext());
            }
            shadowView.setBackgroundColor(this.backgroundColor);
            shadowView.setPadding(0, 0, 0, 0);
            shadowView.setImageBitmap(shadowBitmap);
            shadowView.setLayoutParams(new ViewGroup.LayoutParams(view.getWidth(), view.getHeight()));
            return shadowView;
        }
        else {
            return null;
        }
    }

    @Override
    public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {

    }

    /**
     * Clears the image before recycling so the view no longer draws the recycled bitmap. This
     * assumes onCreateFloatView returned a view, since shadowBitmap is set only there.
     */
    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
        shadowBitmap.recycle();
        shadowBitmap = null;
    }
}
