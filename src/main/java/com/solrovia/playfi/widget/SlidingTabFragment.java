/*
 * Builds a view pager with a sliding tab strip from an adapter supplied by the subclass, themed by
 * the subclass's theme resource. onCreateView first creates the themed context and may configure
 * the support action bar from the title, icon and up-indicator hooks. It then inflates the layout,
 * attaches the adapter, checks the offscreen limit and colors the strip from theme attributes.
 * onActivityCreated then selects the initial page. Later calls can switch pages, update a page
 * through a SectionPagerAdapter or redraw the strip, and each does nothing while the strip is
 * still null.
 */
package com.solrovia.playfi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.SlidingTabLayout;
import com.solrovia.playfi.widget.pager.SectionPagerAdapter;
import com.polk.playfi.R;

public abstract class SlidingTabFragment extends Fragment {
    /**
     * Runs during construction, before subclass fields are set, so getLogTag() must not depend on
     * subclass state.
     */
    protected final String tag = getLogTag();

    /**
     * Set in onCreateView and null before that; the public page methods check for null.
     */
    private SlidingTabLayout slidingTabs;
    private Context themedContext;
    /**
     * Resolved from the theme in onCreateView; the colorizer returns it for every tab.
     */
    private int indicatorColor;
    private int dividerColor;

    protected abstract int getThemeResId();

    protected abstract String getLogTag();

    /**
     * Return -1 to use getTitle() as the title instead of a string resource.
     */
    protected abstract int getTitleResId();

    /**
     * Consulted only when getTitleResId returns -1.
     */
    protected CharSequence getTitle() {
        return null;
    }

    protected SlidingTabLayout.OnTabReselectedListener getTabReselectedListener() {
        return null;
    }

    /**
     * The default is a transparent drawable, so no visible icon appears in the action bar.
     */
    protected Drawable getIcon() {
        return new ColorDrawable(ContextCompat.getColor(getThemedContext(), android.R.color.transparent));
    }

    protected Drawable getHomeAsUpIndicator() {
        // Reads the theme's homeAsUpIndicator through the themed context, so it only works once
        // onCreateView has created that context. The TypedArray is recycled before returning.
        TypedArray attributes = getThemedContext().obtainStyledAttributes(new int[]{R.attr.homeAsUpIndicator});
        Drawable indicator = attributes.getDrawable(0);
        attributes.recycle();
        return indicator;
    }

    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    protected final Context getThemedContext() {
        return themedContext;
    }

    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return null;
    }

    protected abstract FragmentPagerAdapter createPagerAdapter(FragmentManager fm);

    /**
     * Must not exceed the adapter's page count, or onCreateView throws.
     */
    protected abstract int getOffscreenLimit();

    /**
     * -1 leaves the pager on its default page; any other value must be below the page count.
     */
    protected int getCurrentItem() {
        return -1;
    }

    /**
     * When this returns false, the tab strip is hidden if the adapter has exactly one page.
     */
    protected boolean shouldShowSingleTab() {
        return true;
    }

    protected boolean shouldShowActionBar() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must be created before the action bar setup below, which calls getIcon() and
        // getHomeAsUpIndicator() through getThemedContext().
        themedContext = new ContextThemeWrapper(inflater.getContext(), getThemeResId());
        // Inflating through the themed context makes the layout resolve attributes from the
        // subclass theme.
        LayoutInflater localInflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        FragmentActivity activity = getActivity();
        // The action bar is changed only for an AppCompatActivity host, and only when
        // shouldShowActionBar allows it.
        if (activity instanceof AppCompatActivity) {
            if (shouldShowActionBar()) {
                ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

                if (getTitleResId() == -1)
                    actionBar.setTitle(getTitle());
                else
                    actionBar.setTitle(getTitleResId());

                boolean backEnabled = isHomeAsUpEnabled();

                actionBar.setDisplayHomeAsUpEnabled(backEnabled);
                // The indicator is fetched and set only when up navigation is enabled.
                if (backEnabled)
                    actionBar.setHomeAsUpIndicator(getHomeAsUpIndicator());

                actionBar.setIcon(getIcon());
            }
        }

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = localInflater.inflate(R.layout.generic_sliding_tab_layout, container, false);

        ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewpager);

        // The child fragment manager makes this fragment, not the activity, the owner of the page
        // fragments.
        FragmentPagerAdapter fragmentAdapter = createPagerAdapter(getChildFragmentManager());
        pager.setAdapter(fragmentAdapter);

        int pageCount = fragmentAdapter.getCount();

        int offScreenLimit = getOffscreenLimit();
        // A limit equal to the page count is accepted: with 3 pages, a limit of 3 passes and 4
        // throws.
        if (offScreenLimit > pageCount)
            throw new IllegalStateException(tag + " OffScreenLimit [" + offScreenLimit +
                    "] is greater than the page count");

        pager.setOffscreenPageLimit(offScreenLimit);

        slidingTabs = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
        slidingTabs.setCustomTabView(R.layout.generic_sliding_tab_item, android.R.id.text1);
        slidingTabs.setViewPager(pager);

        int tabVisibility = View.VISIBLE;
        // Example: one page with shouldShowSingleTab false gives GONE; two or more pages keep the
        // strip visible.
        if (pageCount == 1 && !shouldShowSingleTab())
            tabVisibility = View.GONE;

        slidingTabs.setVisibility(tabVisibility);

        // Apply tab colors from theme
        TypedValue typedValue = new TypedValue();
        // tab_primary_style names a style. Its android:background is read from that style, with 0
        // used when the attribute is absent.
        themedContext.getTheme().resolveAttribute(R.attr.tab_primary_style, typedValue, true);
        int[] textAttributes = new int[]{android.R.attr.background};
        TypedArray a = themedContext.obtainStyledAttributes(typedValue.resourceId, textAttributes);
        int tabBackgroundResId = a.getResourceId(0, 0);
        a.recycle();
        slidingTabs.setBackgroundResource(tabBackgroundResId);

        typedValue = new TypedValue();
        themedContext.getTheme().resolveAttribute(R.attr.tab_primary_indicator_color, typedValue, true);
        // Each color attribute is resolved to a resource id first and then converted to a color
        // value.
        indicatorColor = ContextCompat.getColor(themedContext, typedValue.resourceId);

        typedValue = new TypedValue();
        themedContext.getTheme().resolveAttribute(R.attr.tab_primary_divider_color, typedValue, true);
        dividerColor = ContextCompat.getColor(themedContext, typedValue.resourceId);

        // Every tab position gets the same two colors.
        slidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return indicatorColor;
            }

            @Override
            public int getDividerColor(int position) {
                return dividerColor;
            }
        });

        // Either listener may be null, which is the default from both hooks.
        slidingTabs.setOnPageChangeListener(getPageChangeListener());
        slidingTabs.setOnTabReselectedListener(getTabReselectedListener());

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int currentItem = getCurrentItem();

        PagerAdapter pagerAdapter = slidingTabs.getAdapter();
        // With no adapter the count is 0, so any explicit current item throws.
        int pagerCount = (pagerAdapter != null) ? pagerAdapter.getCount() : 0;

        if (currentItem != -1) {
            // Example: with 3 pages, item 2 is selected while item 3 throws.
            if (currentItem < pagerCount)
                setCurrentPage(currentItem);
            else
                throw new IllegalStateException(tag + " currentItem [" + currentItem +
                        "] is greater than the page count [" + pagerCount + "]");
        }
    }

    public void setCurrentPage(int position) {
        if (slidingTabs != null)
            slidingTabs.setCurrentItem(position);
    }

    public PagerAdapter getPagerAdapter() {
        return (slidingTabs != null) ? slidingTabs.getAdapter() : null;
    }

    public void addPage(int position, String logTag) {
        // A null or empty logTag, or a view not yet created, makes this method do nothing.
        if (!TextUtils.isEmpty(logTag)) {

            // The cast requires createPagerAdapter to have returned a SectionPagerAdapter; any
            // other adapter type fails here with a ClassCastException.
            SectionPagerAdapter pagerAdapter = (SectionPagerAdapter) getPagerAdapter();

            if (pagerAdapter != null) {
                pagerAdapter.updatePage(position, logTag);
                refreshTabs();
            }
        }
    }

    public void refreshTabs() {
        if (slidingTabs != null) {
            // Does nothing before onCreateView has set the strip.
            slidingTabs.updateTabStrip();
        }
    }
}
