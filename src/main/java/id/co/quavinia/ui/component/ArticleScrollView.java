/*
 * Reports, through ScrollEventListener, the first downward scroll, the point where scrolling
 * passes half the child's height, and reaching the middle and the end of the article body. Each
 * check waits until scrolling settles. onScrollChanged posts ScrollCheck runnables when a scroll
 * burst starts, and each one reposts itself every 100 ms until no change has come for over 100 ms,
 * then calls checkScrollPosition. Flags make the threshold, half and end reports fire only once.
 * Separately, each touch release sends the scroll offset to a ScrollStopListener 500 ms later.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.PopupHelper;

/**
 * Article specific scroll view. Implements scroll event.
 */
public class ArticleScrollView extends ScrollView {

    private ScrollEventListener scrollListener;
    private ScrollStopListener scrollStopListener;

    private ScrollCheck startCheck;
    private ScrollCheck delayedCheck;
    /**
     * -1 means no scroll burst is in progress; otherwise it holds the time of the latest scroll
     * change, which ScrollCheck checks to decide whether scrolling has settled.
     */
    private long lastScrollTime = -1;
    private long maxScrollY = 0;
    private final long minScrollThreshold = 1;
    /**
     * Only onMeasure raises this, and it never lowers it.
     */
    private long scrollThreshold = minScrollThreshold;
    private boolean halfwayReported = false;

    /**
     * Pixel height of the platform navigation bar, or 0 when the dimension is missing; position
     * checks add it twice to the visible middle.
     */
    private int navBarHeight = 0;

    private int articleBodyHeight = 0;
    private boolean halfReported = false;
    private boolean endReported = false;

    public ArticleScrollView(Context context) {
        super(context);
        init();
    }

    public ArticleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArticleScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        startCheck = new ScrollCheck(TYPE_START);
        delayedCheck = new ScrollCheck(TYPE_HALF);

        int resId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resId > 0) {
            navBarHeight = getResources().getDimensionPixelSize(resId);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View child = getChildAt(0);
        // With no child the cap is Integer.MAX_VALUE, so the threshold is raised to that. Example:
        // a child measured at 3000 px gives a cap of 1500; if a later pass measures 2000 px, the
        // cap is 1000 and the threshold stays 1500.
        int viewCap = child == null ? Integer.MAX_VALUE : (child.getMeasuredHeight() / 2);

        // threshold grows to at least half of the child's height
        scrollThreshold = scrollThreshold < viewCap ? viewCap : scrollThreshold;
    }

    /**
     * Register scroll event listener
     *
     * @param listener The listener
     */
    public void setOnScrollEventListener(ScrollEventListener listener) {
        scrollListener = listener;
    }

    public void setOnScrollStopListener(ScrollStopListener listener) {
        scrollStopListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int ox, int oy) {
        super.onScrollChanged(x, y, ox, oy);

        // check for start scroll and view cap
        if (lastScrollTime == -1) {
            // Checks are posted only by the first change after an idle period. Later changes only
            // refresh lastScrollTime, which keeps the pending checks rescheduling. maxScrollY is
            // updated below, so this test sees the maximum from earlier bursts, and startCheck
            // stops being posted once that reaches 1.
            if (maxScrollY < minScrollThreshold) {
                postDelayed(startCheck, 100);
            }

            if (maxScrollY < scrollThreshold || !halfwayReported || !endReported) {
                postDelayed(delayedCheck, 100);
            }
        }

        lastScrollTime = System.currentTimeMillis();
        maxScrollY = maxScrollY < y ? y : maxScrollY;
    }

    private static final int TYPE_START = 0;
    private static final int TYPE_HALF = 1;

    /**
     * Class for observing scrollview scroll stop
     */
    private class ScrollCheck implements Runnable {
        public final int mode;

        public ScrollCheck(int mode) {
            this.mode = mode;
        }

        @Override
        public void run() {
            // When both checks are pending, the first to run resets lastScrollTime to -1, so the
            // second sees a huge gap and also evaluates at once.
            if ((System.currentTimeMillis() - lastScrollTime) > 100) {
                lastScrollTime = -1;
                checkScrollPosition(mode);
            } else {
                postDelayed(this, 100);
            }
        }
    }

    // helper for checking current scroll position
    private void checkScrollPosition(int mode) {
        // scroll start or view cap exceeded
        if (mode == TYPE_START) {
            if (scrollListener != null && maxScrollY >= minScrollThreshold) {
                scrollListener.onScrollStart();
            }
        } else if (mode == TYPE_HALF) {
            // Example: maxScrollY 900, view height 1600 and nav bar 48 give 900 + 800 + 96 = 1796,
            // which passes a threshold of 1500.
            if (scrollListener != null &&
                    (maxScrollY + getMeasuredHeight() / 2 + navBarHeight * 2) >= scrollThreshold &&
                    !halfwayReported) {
                scrollListener.onScrollThresholdPassed();
                halfwayReported = true;
            }
        }

        // detect half/end article reading
        int realPos = getScrollY() + getMeasuredHeight() / 2 + navBarHeight * 2;
        AppLogger.log("scroll", "currentScroll: " + realPos + " of " + articleBodyHeight);
        // realPos uses the current offset, not maxScrollY. Example with a body height of 4000:
        // realPos 2500 lies in [2000, 4000) and fires onHalfRead, while 4100 fires onArticleEnd. A
        // flag is set only when a listener exists, so the report waits for one.
        if (realPos >= articleBodyHeight / 2 && realPos < articleBodyHeight &&
                !halfReported && scrollListener != null) {
            halfReported = true;
            scrollListener.onHalfRead();
        }

        if (realPos >= articleBodyHeight && !endReported && scrollListener != null) {
            endReported = true;

            // A jump straight past the end still sends onHalfRead before onArticleEnd.
            if (!halfReported) {
                halfReported = true;
                scrollListener.onHalfRead();
            }

            scrollListener.onArticleEnd();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When PopupHelper.isActivityAlive reports false, the event is refused and the ScrollView
        // never handles it.
        if (!PopupHelper.isActivityAlive(getContext())) return false;

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // The offset is read when the runnable runs, so it includes part of any fling. Each
            // release schedules its own report, and none of them is cancelled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scrollStopListener != null) {
                        scrollStopListener.onScrollStop(getScrollY());
                    }
                }
            }, 500);
        }

        return super.onTouchEvent(ev);
    }

    public interface ScrollEventListener {
        /**
         * Called when scroll began
         */
        public void onScrollStart();

        /**
         * Called once, after scroll stopped, when the scroll has passed half of its child view height
         */
        public void onScrollThresholdPassed();

        /**
         * Called when user has read article half through
         */
        public void onHalfRead();

        /**
         * Called when user has read article ended
         */
        public void onArticleEnd();
    }

    public interface ScrollStopListener {
        /**
         * Called when scroll stopped
         *
         * @param yPos The y position of scroll
         */
        public void onScrollStop(int yPos);
    }

    /**
     * realPos is compared with this height. While it is 0, the first settled check already counts
     * as the end.
     */
    public void setArticleBodyViewHeight(final int height) {
        articleBodyHeight = height;
    }
}
