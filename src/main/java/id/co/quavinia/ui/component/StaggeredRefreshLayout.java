/*
 * Pull-to-refresh container that decides whether a pull may start by asking the view given through
 * setChildView whether it can still scroll up, rather than asking its own direct child.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * SwipeRefreshLayout whose pull starts only when the view given by setChildView (a list that may
 * sit deeper than its direct child) cannot scroll up any more.
 */
public class StaggeredRefreshLayout extends SwipeRefreshLayout {
    private View childView;

    public StaggeredRefreshLayout(Context context) {
        super(context);
    }

    public StaggeredRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildView(View childView) {
        this.childView = childView;
    }

    @Override
    public boolean canChildScrollUp() {
        // canScrollVertically(-1) stays true while content lies above the top edge, so the pull
        // can start only once it turns false; with no child view set, the base class's check is
        // used.
        if (childView != null) {
            return childView.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
