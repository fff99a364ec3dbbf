/*
 * Builds a three-page pager of popular Rhapsody content: top artists, top albums and top tracks,
 * each a child fragment paired with an upper-cased title. The selected page index lives in the
 * shared RhapsodyManager status. The page-change listener writes it and getCurrentItem reads it
 * back, so the chosen tab is restored when a new instance of this fragment opens.
 */
package com.solrovia.playfi.rhapsody.ui.popular;

import android.support.v4.view.ViewPager;

import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.search.RhapsodySearchListBase;
import com.solrovia.playfi.widget.FragmentEntry;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PopularFragment extends RhapsodySearchListBase {

    @Override
    protected String getLogTag() {
        return "RhapsodyPopularFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Rhapsody_Popular;
    }

    @Override
    protected int getCurrentItem() {
        // Reads the index that onPageSelected stored. It follows the order in getPages, where 0 is
        // artists, 1 is albums and 2 is tracks.
        return RhapsodyManager.getInstance().getStatus();
    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Saves each newly selected position so the next getCurrentItem call returns it.
                RhapsodyManager.getInstance().setStatus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    @Override
    protected List<FragmentEntry> getPages() {
        List<FragmentEntry> fragmentEntries = new ArrayList<>();

        String[] titles = new String[3];
        titles[0] = getResources().getString(R.string.Top_Artists);
        titles[1] = getResources().getString(R.string.Top_Albums);
        titles[2] = getResources().getString(R.string.Top_Tracks);

        // The add indexes fix the tab order that the stored status refers to. Titles are
        // upper-cased with the device's default locale.
        fragmentEntries.add(0, new FragmentEntry(new TopArtistsFragment(), titles[0].toUpperCase(Locale.getDefault())));
        fragmentEntries.add(1, new FragmentEntry(new TopAlbumsFragment(), titles[1].toUpperCase(Locale.getDefault())));
        fragmentEntries.add(2, new FragmentEntry(new TopTracksFragment(), titles[2].toUpperCase(Locale.getDefault())));

        return fragmentEntries;
    }

}
