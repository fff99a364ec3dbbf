/*
 * Keeps a row of tab views in step with a ViewPager. setViewPager registers a page listener and
 * builds one equal-width tab per adapter page. When the pager scrolls or selects a page, the
 * listener passes the position and fraction to the inner TabStrip, which redraws the underline
 * between tabs, and it scrolls the row to that tab. Each of these events is then passed on to the
 * caller's own listener. The colorizer, custom tab layout and listeners are read when they are
 * used, so set them before setViewPager or updateTabStrip for them to affect the first build.
 */
package com.solrovia.playfi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs over a ViewPager: one tab per page, titled with the adapter's page
 * title, the selected one underlined in the colorizer's indicator color, dividers between tabs.
 * Tapping a tab shows its page; tapping the shown tab tells the reselect listener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Queried on every draw of the strip, per position; if none is set the strip draws no
     * indicator or dividers at all.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    private final TabStrip tabStrip;
    /**
     * When 0, each tab is a plain TextView; otherwise the layout is inflated and the title is put
     * in the child with tabViewTextViewId.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private OnTabReselectedListener tabReselectedListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The row scrolls only by code (scrollToTab) and shows no scroll bar; fillViewport
        // stretches the strip to at least the view's width, so a few tabs spread over the full
        // width.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.colorizer = colorizer;
        tabStrip.invalidate();
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        tabReselectedListener = listener;
    }

    /**
     * A null pager is allowed: no listener is added, and updateTabStrip finds no adapter and
     * leaves the strip empty.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(new PageListener());
        }
        updateTabStrip();
    }

    public PagerAdapter getAdapter() {
        return (viewPager != null) ? viewPager.getAdapter() : null;
    }

    public void setCurrentItem(int position) {
        if (viewPager != null) {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * Builds the tabs again from the adapter's titles.
     */
    public void updateTabStrip() {
        // Old tabs are removed first, so calling this again after the adapter's count or titles
        // change never leaves duplicates.
        tabStrip.removeAllViews();
        PagerAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        // getCount is called again on each pass, so the loop follows the adapter's current count.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title;
            View tab;
            if (tabViewLayoutId != 0) {
                tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                title = (TextView) tab.findViewById(tabViewTextViewId);
            } else {
                title = new TextView(getContext());
                tab = title;
            }
            // Null when the custom layout has no view with tabViewTextViewId; the tab is still
            // added and clickable, only untitled.
            if (title != null) {
                title.setText(adapter.getPageTitle(i));
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the tab already shown does not move the pager; it only calls the
                    // reselect listener, if one is set.
                    if (viewPager.getCurrentItem() == position) {
                        if (tabReselectedListener != null) {
                            tabReselectedListener.onTabReselected(position);
                        }
                    } else {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            // Width 0 with weight 1 splits the strip's width equally, so with 4 pages each tab
            // gets a quarter of it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            tabStrip.addView(tab, params);
        }
        // Reached only when an adapter exists, so viewPager is non-null here; it places the
        // indicator under the current page before any scroll event arrives.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Scrolls by the tab's left edge plus the swiped fraction of its width; for a tab at
            // 300 px, 200 px wide, at offset 0.5 the row scrolls to 400.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Updates the indicator first and then scrolls the row, so both follow the same
            // position and offset on each frame of a swipe.
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.onPageScrolled(position, 0f);
            // Only the tab at the chosen position is marked selected, so a tab background or text
            // color with a selected state changes with the page.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * The tabs' row: draws the indicator under the selected tab and the dividers between tabs.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int indicatorHeight;
        private final int dividerWidth;
        private TabColorizer colorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this call the indicator and dividers
            // would never be drawn.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            // 3 dp in pixels; at density 2.0 this is 6 px.
            indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
            // One pixel per whole unit of density, never below 1: 1 px at density 0.75 or 1.5, 3
            // px at 3.0.
            dividerWidth = Math.max(1, (int) density);
        }

        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getChildCount();
            if (count == 0 || colorizer == null) {
                return;
            }
            int height = getHeight();
            // Clamped so a stale position past the last tab (for example after the tabs were
            // rebuilt with fewer pages) still takes the last tab.
            View selected = getChildAt(Math.min(selectedPosition, count - 1));
            int left = selected.getLeft();
            int right = selected.getRight();
            // While swiping toward the next tab, both edges move linearly from the selected tab to
            // it: with offset 0.25, a tab spanning 0–100 and a next tab spanning 100–200 give an
            // indicator spanning 25–125.
            if (selectionOffset > 0f && selectedPosition < count - 1) {
                View next = getChildAt(selectedPosition + 1);
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            paint.setColor(colorizer.getIndicatorColor(selectedPosition));
            // The indicator fills the bottom indicatorHeight pixels of the strip.
            canvas.drawRect(left, height - indicatorHeight, right, height, paint);
            for (int i = 0; i < count - 1; i++) {
                View child = getChildAt(i);
                paint.setColor(colorizer.getDividerColor(i));
                // One divider after each tab except the last, dividerWidth wide, covering only the
                // middle half of the strip's height (from 1/4 to 3/4).
                canvas.drawRect(child.getRight(), height / 4f, child.getRight() + dividerWidth, height * 3 / 4f, paint);
            }
        }
    }
}
