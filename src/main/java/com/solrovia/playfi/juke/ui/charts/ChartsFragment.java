/*
 * Hosts a two-page pager holding the album chart and track chart tabs, each titled in upper case
 * for the default locale. The starting page comes from the tab position argument, or from
 * JukeManager's shared mode when that position is -1. Selecting a page writes its index back to
 * that mode, so an instance with position -1 reopens on the last chosen tab. A cancel request is
 * passed on to each created child page that implements CancelCallback.
 */
package com.solrovia.playfi.juke.ui.charts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.solrovia.playfi.juke.ui.JukeManager;
import com.solrovia.playfi.juke.ui.callbacks.CancelCallback;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Charts tab
 */
public class ChartsFragment extends PagedTabsFragment implements ViewPager.OnPageChangeListener, CancelCallback {

    /**
     * Index of the page to open first. It stays 0 when no arguments were given, and -1 defers the
     * choice to JukeManager's mode.
     */
    private int tabPosition;

    @Override
    protected String getLogTag() {
        return "JukeChartsFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A bundle lacking this key yields 0, which opens the album page.
            tabPosition = getArguments().getInt("com.solrovia.playfi.juke.extra.tab_position");
        }
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Juke;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Juke_Charts;
    }

    @Override
    protected int getCurrentItem() {
        // For example, tabPosition 1 opens the tracks page, while -1 with a stored mode of 0 opens
        // albums.
        return tabPosition != -1 ? tabPosition : JukeManager.getInstance().getMode();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Storing the index lets getCurrentItem restore this tab when tabPosition is -1.
        JukeManager.getInstance().setMode(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return this;
    }

    @Override
    protected List<FragmentEntry> getPages() {
        ArrayList<FragmentEntry> fragments = new ArrayList<>();
        // The order matters: indices 0 and 1 are the values stored as mode by onPageSelected and
        // used by onCancel to build page tags.
        fragments.add(0, new FragmentEntry(new AlbumChartTabFragment(), getResources().getString(R.string.Albums).toUpperCase(Locale.getDefault())));
        fragments.add(1, new FragmentEntry(new TrackChartTabFragment(), getResources().getString(R.string.Tracks).toUpperCase(Locale.getDefault())));
        return fragments;
    }

    // =============================================================
    //  Interface methods - CancelCallback
    // =============================================================

    @Override
    public void onCancel() {
        final FragmentPagerAdapter pagerAdapter = (FragmentPagerAdapter) getPagerAdapter();
        // Nothing is cancelled unless the adapter exists and holds at least two pages.
        if (pagerAdapter != null && pagerAdapter.getCount() >= 2) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                // Pages are looked up by the tag FragmentPagerAdapter assigns from the pager id
                // and position. A page never created returns null and fails the instanceof check.
                Fragment fragment = getChildFragmentManager().findFragmentByTag(getPageTag(i));
                if (fragment instanceof CancelCallback) {
                    ((CancelCallback) fragment).onCancel();
                }
            }
        }
    }

    private static String getPageTag(int position) {
        // For position 1 this builds "android:switcher:" followed by the pager view id, a colon
        // and 1.
        return "android:switcher:" + R.id.fragment_paged_tabs_pager + ":" + position;
    }
}
