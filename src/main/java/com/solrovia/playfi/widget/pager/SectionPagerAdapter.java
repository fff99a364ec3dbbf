/*
 * Backs a pager with a list of FragmentEntry objects. Each entry supplies its page's fragment and
 * its title. The list is held by reference, so the count follows changes made to it elsewhere.
 */
package com.solrovia.playfi.widget.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.solrovia.playfi.widget.FragmentEntry;

import java.util.List;

/**
 * Pages of fixed fragments; each page's title is its entry's tag.
 */
public class SectionPagerAdapter extends FragmentPagerAdapter {
    private final List<FragmentEntry> entries;

    public SectionPagerAdapter(FragmentManager fm, List<FragmentEntry> entries) {
        super(fm);
        this.entries = entries;
    }

    @Override
    public Fragment getItem(int position) {
        // The position must lie within the list, or get throws IndexOutOfBoundsException.
        return entries.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return entries.get(position).getTag();
    }

    /**
     * Gives the page at position a new title.
     */
    public void updatePage(int position, String tag) {
        entries.get(position).setTag(tag);
        // Tells the pager the data changed, so it can read the new title through getPageTitle.
        notifyDataSetChanged();
    }
}
