/*
 * Draws a scrollable row of tabs for a ViewPager and keeps it in step with the pager. setViewPager
 * builds one equal-width tab per adapter page, from a custom layout or a default TextView. It also
 * registers a listener that moves the indicator, scrolls the row and updates each tab's selected
 * state as the pager moves, then passes each event on to the listener set with
 * setOnPageChangeListener. TabStrip does the drawing: a baseline, dividers, and an indicator slid
 * and colour-blended between two tabs by the scroll offset. setCustomTabView must come before
 * setViewPager, because tabs are built only there.
 */
package com.melridor.ui.tab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.ui.adapter.TabPagerAdapter;

/**
 * A row of tabs for a ViewPager: one tab per page with the page's title (and, for a
 * TabPagerAdapter, its icon). Tapping a tab opens its page; a bar under the tabs follows the pager
 * while it scrolls, in the colours the TabColorizer gives for each position.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Asked for colours by tab position on every draw, so each tab can have its own; without a
     * colorizer the strip uses its defaults.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final TabStrip tabStrip;
    /**
     * A layout id of 0 means the default TextView tab, and an icon id of 0 means no icon lookup.
     */
    private int tabViewLayoutId, tabViewTextViewId, tabViewIconViewId;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to at least the visible width, so the weighted tabs
        // share that width even when they would not fill it.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        // Redraws at once so the new colours show without waiting for a page change.
        tabStrip.invalidate();
    }

    /** Each tab is made from layoutResId: its title goes into textViewId, its icon into iconViewId. */
    public void setCustomTabView(int layoutResId, int textViewId, int iconViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
        tabViewIconViewId = iconViewId;
    }

    /** Told of the pager's page changes, after the tabs have followed them. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // Old tabs are removed first, so calling this again rebuilds the row; with a null pager
        // the row stays empty.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(new InternalPageChangeListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // No adapter means no tabs, although the pager's listener is already registered.
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                titleView = (TextView) tabView.findViewById(tabViewTextViewId);
                // A missing icon id or icon view leaves the icon alone. The icon is read only from
                // a TabPagerAdapter, and 0 hides the icon view.
                ImageView iconView = tabViewIconViewId != 0 ? (ImageView) tabView.findViewById(tabViewIconViewId) : null;
                if (iconView != null) {
                    int icon = adapter instanceof TabPagerAdapter ? ((TabPagerAdapter) adapter).getPageIcon(i) : 0;
                    if (icon != 0) iconView.setImageResource(icon);
                    else iconView.setVisibility(View.GONE);
                }
            } else {
                titleView = new TextView(getContext());
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextColor(Color.WHITE);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                int padding = dp(12);
                titleView.setPadding(padding, padding, padding, padding);
                tabView = titleView;
            }
            // A custom layout without the title id yields a null title view, and that tab then
            // gets no text.
            if (titleView != null) titleView.setText(adapter.getPageTitle(i));
            // Copied to a final local so each click handler keeps its own page index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabView.setSelected(i == viewPager.getCurrentItem());
            // Zero width with weight 1 gives every tab an equal share of the strip.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Puts the indicator under the pager's current page before any scrolling happens.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) return;
        // Scrolls so the point offset of the way across the tab sits 24 dp from the left edge, and
        // HorizontalScrollView clamps the result to its range. Example at density 2: a tab at left
        // 300 px, width 200 px and offset 0.5 gives 300 + 100 - 48 = 352.
        scrollTo(tab.getLeft() + Math.round(offset * tab.getWidth()) - dp(24), 0);
    }

    private int dp(float dp) {
        // Converts dp to whole pixels with the screen's density, rounded.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        private int scrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions with no tab are skipped for drawing, but the outer listener still hears of
            // them.
            if (position < tabStrip.getChildCount()) {
                tabStrip.onPageScrolled(position, positionOffset);
                scrollToTab(position, positionOffset);
            }
            if (pageChangeListener != null) pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // While a drag or settle is running, onPageScrolled already moves the indicator. Only
            // a selection made while the scroll state is idle jumps it here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0f);
            }
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
            if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /** The tabs in a row, with the indicator under the selected one and dividers between them. */
    private static class TabStrip extends LinearLayout {
        private static final int DEFAULT_INDICATOR_COLOR = 0xFFFF6900;
        private static final int DEFAULT_DIVIDER_COLOR = 0x33FFFFFF;

        TabColorizer colorizer;
        private final Paint paint = new Paint();
        private final float density;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns it on so the indicator and dividers
            // appear.
            setWillNotDraw(false);
            // Pixel density scales the drawn thicknesses: a 1 dp baseline, a 3 dp indicator and 1
            // dp dividers.
            density = getResources().getDisplayMetrics().density;
        }

        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        private int indicatorColor(int position) {
            return colorizer != null ? colorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        private int dividerColor(int position) {
            return colorizer != null ? colorizer.getDividerColor(position) : DEFAULT_DIVIDER_COLOR;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int count = getChildCount();
            // A thin line under all tabs.
            paint.setColor(0x26FFFFFF);
            canvas.drawRect(0, height - density, getWidth(), height, paint);
            // No indicator is drawn when the selected position has no tab.
            if (count > 0 && selectedPosition < count) {
                View tab = getChildAt(selectedPosition);
                float left = tab.getLeft(), right = tab.getRight();
                int color = indicatorColor(selectedPosition);
                // Between two tabs, both edges and the colour move by the offset. With the current
                // tab at 0 to 100 px, the next at 100 to 200 px and offset 0.25, the bar runs from
                // 25 to 125 px. The last tab has no next one, so its bar is drawn in place.
                if (selectionOffset > 0f && selectedPosition < count - 1) {
                    View next = getChildAt(selectedPosition + 1);
                    left = selectionOffset * next.getLeft() + (1f - selectionOffset) * left;
                    right = selectionOffset * next.getRight() + (1f - selectionOffset) * right;
                    color = blend(indicatorColor(selectedPosition + 1), color, selectionOffset);
                }
                paint.setColor(color);
                canvas.drawRect(left, height - 3 * density, right, height, paint);
            }
            // Dividers between the tabs, over the middle half of the height.
            for (int i = 0; i < count - 1; i++) {
                View tab = getChildAt(i);
                paint.setColor(dividerColor(i));
                canvas.drawRect(tab.getRight() - density / 2, height / 4f, tab.getRight() + density / 2, height * 3 / 4f, paint);
            }
        }

        /**
         * Mixes each channel as ratio parts of color1 and the rest of color2, truncated: ratio 1
         * gives color1, 0 gives color2, and red 255 against 0 at 0.5 gives 127.
         */
        private static int blend(int color1, int color2, float ratio) {
            float inverse = 1f - ratio;
            return Color.argb(
                    (int) (Color.alpha(color1) * ratio + Color.alpha(color2) * inverse),
                    (int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                    (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                    (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
        }
    }
}
