/*
 * Turns the subclass's page list into the pager adapter and offscreen limit that a sliding tab
 * fragment needs.
 */
package com.solrovia.playfi.widget;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.solrovia.playfi.widget.pager.SectionPagerAdapter;

import java.util.List;

public abstract class PagedTabsFragment extends SlidingTabFragment {

    protected abstract List<FragmentEntry> getPages();

    @Override
    protected final int getOffscreenLimit() {
        // Example: 4 pages give 3, so every page stays loaded. createPagerAdapter also reads
        // getPages, so both calls must return lists of the same size.
        return getPages().size() - 1;
    }

    @Override
    protected final FragmentPagerAdapter createPagerAdapter(FragmentManager fm) {
        return new SectionPagerAdapter(fm, getPages());
    }
}
