/*
 * Adds load-more to a swipe-to-refresh layout for one attached list. dispatchTouchEvent notes the
 * screen Y of each press and release. On release it starts a load only if the list shows its last
 * item in full, no load is running, the finger moved up by at least the touch slop, and load-more
 * is enabled. setLoading(true) stops any refresh, calls the listener and shows the footer's
 * progress bar; callers end a load with setLoading(false). attachListView must run before touches
 * arrive, since the bottom check reads the list.
 */
package id.co.quavinia.ui.component;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import technology.mainspring.babenews.R;

public class AbsRefreshLayout extends SwipeRefreshLayout {

    private View footerView;
    private AbsListView listView;
    private boolean loading = false;
    private float downY, upY;
    private final int touchSlop;
    private boolean loadMoreEnabled = true;
    private OnLoadListener loadListener;

    public AbsRefreshLayout(Context context) {
        this(context, null);
    }

    public AbsRefreshLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The platform's density-scaled touch slop is the least movement that counts as a drag;
        // hasPulledEnough uses it as the minimum upward pull.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void attachListView(Activity activity, AbsListView listView) {
        this.listView = listView;
        this.footerView = activity.getLayoutInflater().inflate(R.layout.footer_load_more, null);
        // Only a ListView gets the footer added; other AbsListView kinds get an inflated footer
        // that is never shown, though setLoading still toggles its progress bar.
        if (listView instanceof ListView) {
            ((ListView) listView).addFooterView(this.footerView);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                upY = event.getRawY();
                if (canLoadMore()) {
                    startLoading();
                }
                break;
        }

        // Every event still goes to the refresh layout, so pull-to-refresh and list scrolling keep
        // working.
        return super.dispatchTouchEvent(event);
    }

    // An upward swipe released at the end of the list triggers load-more
    private boolean canLoadMore() {
        return isListAtBottom() && !loading && hasPulledEnough() && loadMoreEnabled;
    }

    private boolean isListAtBottom() {
        // getCount() > 0 is tested first, so an empty list returns false before getChildAt runs;
        // the last check needs the last child's bottom edge inside the list.
        return listView.getCount() > 0 &&
                listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1 &&
                (listView.getChildAt(listView.getChildCount() - 1)
                        .getBottom() <= listView.getHeight());
    }

    private boolean hasPulledEnough() {
        // Pressing at y=800 and releasing at 760 gives 40, which passes for any slop up to 40; a
        // downward swipe gives a negative distance and never passes.
        return downY - upY >= touchSlop;
    }

    private void startLoading() {
        // With no listener set, a qualifying swipe does nothing and loading stays false.
        if (loadListener != null) {
            setLoading(true);
        }
    }

    public void setLoading(boolean loading) {
        if (listView != null) {
            this.loading = loading;
            if (loading) {
                // A running refresh spinner is stopped, so only the footer shows progress.
                if (isRefreshing()) {
                    setRefreshing(false);
                }

                if (loadListener != null) {
                    loadListener.onLoad();
                }
            } else {
                // Zeroed coordinates give a distance of 0, which the slop check rejects until a
                // new press and release are recorded.
                downY = upY = 0;
            }

            if (footerView != null) {
                footerView.findViewById(R.id.load_progress_bar)
                          .setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void setOnLoadListener(OnLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public interface OnLoadListener {
        void onLoad();
    }

}
