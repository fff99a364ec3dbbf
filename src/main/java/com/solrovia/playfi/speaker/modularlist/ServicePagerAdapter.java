/*
 * Pages a fixed list of prebuilt views: for a position, the view at that index is attached to the
 * container and itself serves as the page's key.
 */
package com.solrovia.playfi.speaker.modularlist;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of music-service tiles for the zone module's service pager: one view a page.
 */
public class ServicePagerAdapter extends PagerAdapter {

    private final List<ViewGroup> pages;

    public ServicePagerAdapter(List<ViewGroup> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Detaches the view but keeps it in the list, so it can be attached again later.
        container.removeView((View) object);
    }
}
