/*
 * Draws a scrollable row of text tabs for a ViewPager and keeps it in step with paging.
 * setViewPager installs the inner PageListener, which records the page position and offset,
 * scrolls the row and restyles the tabs on selection. It then passes every event on to the
 * screen's own listener. refreshLayout builds one TextView per adapter page and refreshTabs
 * applies the style fields to them; onDraw paints the underline, a moving indicator and the
 * dividers from the stored position.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Header tab strip: one text tab per pager page, an indicator under the selected tab, and the
 * page change listener given by the screen forwarded from the pager.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Lets an adapter give a tab an icon code; 0 means a text tab.
     */
    public interface TabIconProvider {
        byte getTabIcon(int position);
    }

    /**
     * Holds only the tab views, in page order, so child index i is page i.
     */
    private final LinearLayout tabsContainer;
    private final Paint rectPaint;
    private final Paint dividerPaint;
    /**
     * A single instance, so setViewPager can remove it before adding it and never registers it
     * twice.
     */
    private final PageListener pageListener = new PageListener();

    private ViewPager.OnPageChangeListener delegatePageListener;
    private ViewPager pager;

    /**
     * Page index and the 0..1 fraction toward the next page, written by onPageScrolled and read by
     * onDraw.
     */
    private int currentPosition = 0;
    private float currentPositionOffset = 0f;

    /**
     * Colours are ARGB ints. The 0x1A alpha makes the underline and dividers faint, and a tabColor
     * of 0 is transparent.
     */
    private int indicatorColor = 0xFF666666;
    private int underlineColor = 0x1A000000;
    private int dividerColor = 0x1A000000;
    private int tabColor = 0;
    private int textColor = 0xFF666666;
    private int textSelectedColor = 0xFF666666;

    private boolean shouldExpand = false;
    private boolean textAllCaps = true;

    private int indicatorHeight;
    private int underlineHeight;
    private int dividerPadding;
    private int tabPaddingLeftRight;
    private int tabPaddingUpDown = 0;
    private int dividerWidth;
    private int tabTextSize;

    private Typeface tabTypeface = null;
    private int tabTypefaceStyle = Typeface.BOLD;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fill viewport stretches the tab row to at least the strip's width, which expanded tabs
        // need in order to share that width.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; without this the underline, indicator and dividers
        // would never be painted.
        setWillNotDraw(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        // Sizes are converted from dp to pixels and cut to int: at density 1.5, dp(3) gives 4px,
        // since 4.5 is truncated.
        indicatorHeight = dp(3);
        underlineHeight = dp(2);
        dividerPadding = dp(12);
        tabPaddingLeftRight = dp(24);
        dividerWidth = dp(1);
        tabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);

        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStrokeWidth(dividerWidth);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // The adapter is required because refreshLayout reads the page count and titles from it.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        pager.removeOnPageChangeListener(pageListener);
        pager.addOnPageChangeListener(pageListener);
        // Starts the indicator at the pager's current page rather than at page 0.
        currentPosition = pager.getCurrentItem();
        refreshLayout();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    /**
     * Rebuilds the tabs from the pager's adapter, e.g. after a configuration change.
     */
    public void refreshLayout() {
        if (pager == null) {
            return;
        }
        // Clearing first makes repeated calls rebuild the tabs rather than add to them.
        tabsContainer.removeAllViews();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = pager.getAdapter().getPageTitle(i);
            addTab(i, title == null ? "" : title.toString());
        }
        refreshTabs();
    }

    /**
     * Width is chosen here from shouldExpand. Width 0 with weight 1 gives every tab an equal
     * share; otherwise each tab is as wide as its text.
     */
    private void addTab(final int position, String title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the page fires onPageSelected on the listener, which recolours the
                // tabs.
                pager.setCurrentItem(position);
            }
        });
        tabsContainer.addView(tab, position, shouldExpand
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Restyles every tab, the selected one with the selected text colour.
     */
    public void refreshTabs() {
        // Without a pager, the last recorded position marks the selected tab.
        int selected = pager != null ? pager.getCurrentItem() : currentPosition;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View v = tabsContainer.getChildAt(i);
            v.setBackgroundColor(tabColor);
            v.setPadding(tabPaddingLeftRight, tabPaddingUpDown, tabPaddingLeftRight, tabPaddingUpDown);
            if (v instanceof TextView) {
                TextView tab = (TextView) v;
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
                tab.setTypeface(tabTypeface, tabTypefaceStyle);
                tab.setAllCaps(textAllCaps);
                tab.setTextColor(i == selected ? textSelectedColor : textColor);
            }
        }
        invalidate();
    }

    private void scrollToChild(int position, int offset) {
        if (tabsContainer.getChildCount() == 0) {
            return;
        }
        // Puts the tab's left edge plus offset at the strip's left edge; HorizontalScrollView
        // clamps the value to the scrollable range.
        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
        scrollTo(newScrollX, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode() || tabsContainer.getChildCount() == 0) {
            return;
        }
        final int height = getHeight();

        rectPaint.setColor(underlineColor);
        // The underline spans the whole tab row, which may be wider than the visible strip.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

        rectPaint.setColor(indicatorColor);
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // Between pages the indicator blends this tab and the next. With this tab at 0..100, the
        // next at 100..260 and an offset of 0.25, it spans 25..140.
        if (currentPositionOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            lineLeft = (currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft);
            lineRight = (currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight);
        }
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);

        dividerPaint.setColor(dividerColor);
        // Draws one divider at the right edge of each tab except the last, inset by dividerPadding
        // at top and bottom.
        for (int i = 0; i < tabsContainer.getChildCount() - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
        }
    }

    /**
     * Does its own work first and then forwards each event to delegatePageListener, so the screen
     * sees the pager events as if it listened directly.
     */
    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            if (tabsContainer.getChildCount() > position) {
                // Follows the drag: at offset 0.5 on a 200px tab, the row scrolls to that tab's
                // left edge plus 100.
                scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
            }
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE && pager != null) {
                // When scrolling stops, snaps to the selected page's tab with no offset.
                scrollToChild(pager.getCurrentItem(), 0);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only the text colours depend on the selection; the indicator follows onPageScrolled.
            refreshTabs();
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }
    }

    /**
     * Colour setters only redraw, because the colours are used only in onDraw.
     */
    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    public void setIndicatorColorResource(int resId) {
        setIndicatorColor(ContextCompat.getColor(getContext(), resId));
    }

    public void setUnderlineColor(int underlineColor) {
        this.underlineColor = underlineColor;
        invalidate();
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        invalidate();
    }

    public void setDividerPadding(int dividerPaddingPx) {
        this.dividerPadding = dividerPaddingPx;
        invalidate();
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        // Rebuilds the tabs, because the width rule is applied only when a tab is added.
        refreshLayout();
    }

    public void setAllCaps(boolean textAllCaps) {
        this.textAllCaps = textAllCaps;
        refreshTabs();
    }

    public void setTextColorResource(int resId) {
        this.textColor = ContextCompat.getColor(getContext(), resId);
        refreshTabs();
    }

    public void setTextSelectedColorResource(int resId) {
        this.textSelectedColor = ContextCompat.getColor(getContext(), resId);
        refreshTabs();
    }

    /**
     * A null typeface with a style makes each tab use the default font in that style.
     */
    public void setTypeface(Typeface typeface, int style) {
        this.tabTypeface = typeface;
        this.tabTypefaceStyle = style;
        refreshTabs();
    }

    public void setTabColor(int tabColor) {
        this.tabColor = tabColor;
        refreshTabs();
    }

    public void setTabColorResource(int resId) {
        setTabColor(ContextCompat.getColor(getContext(), resId));
    }

    /**
     * Padding values are in pixels and apply to both sides.
     */
    public void setTabPaddingLeftRight(int paddingPx) {
        this.tabPaddingLeftRight = paddingPx;
        refreshTabs();
    }

    public void setTabPaddingUpDown(int paddingPx) {
        this.tabPaddingUpDown = paddingPx;
        refreshTabs();
    }
}
