/*
 * Hosts the artists, albums and tracks history pages in a pager and tracks which tab is selected.
 * currentTab changes both on swipes here and through setCurrentTab, which SearchFragment2 forwards
 * when the predictive results pager changes tab. SearchFragment2.createPredictiveFragment reads
 * the tab back through getCurrentItem, so the results open on the same tab. Error and refresh
 * calls reach child pages looked up by their FragmentPagerAdapter tag, and showing the history
 * clears the parent's search query.
 */
package com.solrovia.playfi.rhapsody.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.widget.ErrorListener;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchHistoryFragment2 extends PagedTabsFragment implements SearchPageCallback, ErrorListener {
    /**
     * This is an index into getPages' list: 0 artists, 1 albums, 2 tracks. getCurrentItem also
     * makes it the page shown first.
     */
    private int currentTab;

    @Override
    protected String getLogTag() {
        return "RhapsodySearchHistoryFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Showing the history clears the search box through the parent's resetSearch, which sets
        // an empty query. Under any other parent, nothing is reset.
        Fragment parent = getParentFragment();
        if ((parent != null) && (parent instanceof SearchFragment2)) {
            ((SearchFragment2)parent).resetSearch();
        }
    }

    @Override
    public void onError(String errorCode) {
        // First hands the error, the selected tab and the current user token to RhapsodyManager.
        // Then only the page at currentTab gets onError, unlike refreshHistory, which walks every
        // page.
        RhapsodyManager.getInstance().fetchInBackground(errorCode, currentTab, RhapsodyService.getInstance().getUserToken());
        if ((FragmentPagerAdapter) getPagerAdapter() != null) {
            // A page that has not been added yet has no fragment under its tag. findFragmentByTag
            // then returns null, and the instanceof check skips it.
            Fragment fragment = getChildFragmentManager().findFragmentByTag(getChildFragmentTag(currentTab));
            if (fragment instanceof ErrorListener) {
                ((ErrorListener) fragment).onError(errorCode);
            }
        }
    }

     /**
     * Generate a FragmentPagerAdapter tag for the fragment located at a specific position of the
     * received adapter.
     * @param position      The position within the adapter of the desired fragment.
     * @return              The newly created FragmentPagerAdapter tag.
     */
    private static String getChildFragmentTag(int position) {
        // Builds the tag FragmentPagerAdapter gives each page: the pager's view id plus the
        // position. For pager id P and position 2 this yields android:switcher:P:2. Pages are only
        // found if the adapter sits on R.id.pager.
        return "android:switcher:" + R.id.pager + ":" + position;
    }

    /**
     * Exposes an API to refresh all fragment pages.
     */
    public void refreshHistory() {
        FragmentPagerAdapter pagerAdapter = (FragmentPagerAdapter)getPagerAdapter();
        // Nothing is refreshed unless the adapter holds at least three pages. Each page refreshes
        // only if it implements Refreshable.
        if ((pagerAdapter != null) && (pagerAdapter.getCount() >= 3)) {
            //Pass the refresh call down to each child fragment.
            for (int x = 0; x < pagerAdapter.getCount();x++) {
                Fragment fragment = getChildFragmentManager().findFragmentByTag(getChildFragmentTag(x));
                if (fragment instanceof Refreshable) {
                    ((Refreshable) fragment).refresh();
                }
            }
        }
    }

    @Override
    protected boolean shouldShowActionBar() {
        return false;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Rhapsody;
    }

    //SearchPageCallback method.

    @Override
    public void setCurrentTab(int position) {
        // SearchFragment2.setCurrentTab calls this with the position from the predictive results
        // pager, so the history follows the tab last viewed there.
        currentTab = position;
    }

    //Methods that override PagedTabsFragment methods.

    @Override
    protected int getCurrentItem() {
        return currentTab;
    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int position) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentTab = position;
            }
        };
    }

    @Override
    protected List<FragmentEntry> getPages() {
        // Adapter for child fragments
        List<FragmentEntry> entries = new ArrayList<FragmentEntry>();

        // This order fixes tab indexes 0, 1 and 2. They match each page's getSearchType and the
        // tab order in PredictiveSearchResultFragment, so a tab index means the same thing in both
        // pagers.
        entries.add(0, new FragmentEntry(new SearchArtistsHistoryFragment(), getResources().getString(R.string.Rhapsody_Artists).toUpperCase(Locale.getDefault())));
        entries.add(1, new FragmentEntry(new SearchAlbumsHistoryFragment(), getResources().getString(R.string.Rhapsody_Albums).toUpperCase(Locale.getDefault())));
        entries.add(2, new FragmentEntry(new SearchTracksHistoryFragment(), getResources().getString(R.string.Rhapsody_Tracks).toUpperCase(Locale.getDefault())));

        return entries;
    }
}
