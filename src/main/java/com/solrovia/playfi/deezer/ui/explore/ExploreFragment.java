/*
 * Builds one tab per editorial returned by DeezerService, each a RecommendedAlbumFragment whose
 * arguments carry that editorial's title and id. Each page selection is stored in
 * DeezerMainController and getCurrentItem reads it back, so the pager reopens on the last selected
 * tab. refresh forwards to page fragments that implement Refreshable, found through the tag the
 * pager adapter gives each page.
 */
package com.solrovia.playfi.deezer.ui.explore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.solrovia.playfi.deezer.ui.DeezerMainController;
import com.solrovia.playfi.deezer.ui.DeezerArtistEvents.Refreshable;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.Editorial;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment class for the Explore screen, which contains tabs used to display recommended albums.
 */
public class ExploreFragment extends PagedTabsFragment implements ViewPager.OnPageChangeListener, Refreshable {

    /**
     * Set by getPages; stays null when the service returns no list, and then no tabs are built.
     */
    private List<Editorial> editorials;
    /**
     * Read once when the class loads, so a later change in the service's editorial count is not
     * seen by refresh.
     */
    private static final int pageLimit = DeezerService.getInstance().getEditorialCount();

    /**
     * Returns the tag under which the FragmentPagerAdapter stores the page at {@code position}.
     *
     * @param position Position of the page in the view pager.
     *
     * @return Tag of the page.
     */
    private static String getPageTag(int position) {
        // Follows FragmentPagerAdapter's "android:switcher:<viewId>:<itemId>" tag form with the
        // item id taken as the position; for example, position 2 gives
        // android:switcher:2131755151:2.
        return  "android:switcher:2131755151:" + position;
    }

    @Override
    protected String getLogTag() {
        return "DeezerExploreFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Deezer;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Explore;
    }

    @Override
    protected List<FragmentEntry> getPages() {
        List<FragmentEntry> fragments = new ArrayList<>();

        editorials = DeezerService.getInstance().getEditorials();

        if (editorials != null) {
            // Using i as the insert index keeps tab order equal to the service's list order; the
            // same title fills the argument and, upper-cased, the tab label.
            for (int i = 0; i < editorials.size(); i++) {
                Fragment fragment = new RecommendedAlbumFragment();
                Bundle bundle = new Bundle();
                bundle.putString("com.solrovia.playfi.editorial_name", editorials.get(i).getEditorialTitle());
                bundle.putLong("com.solrovia.playfi.editorial_id", editorials.get(i).getEditorialId());
                fragment.setArguments(bundle);
                fragments.add(i, new FragmentEntry(fragment, editorials.get(i).getEditorialTitle().toUpperCase(Locale.getDefault())));
            }
        }

        return fragments;
    }

    @Override
    public void refresh() {
        FragmentPagerAdapter pagerAdapter = (FragmentPagerAdapter) getPagerAdapter();
        // Pages are refreshed only once the adapter holds at least pageLimit pages; for example,
        // with pageLimit 5 and 3 pages built, refresh does nothing.
        if (pagerAdapter != null && pagerAdapter.getCount() >= pageLimit) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                // A page not yet created has no fragment under its tag, so the lookup returns null
                // and the instanceof check skips it.
                Fragment fragment = getChildFragmentManager().findFragmentByTag(getPageTag(i));
                if (fragment instanceof Refreshable) {
                    ((Refreshable) fragment).refresh();
                }
            }
        }
    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return this;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Storing the position in the shared controller is what lets getCurrentItem restore it
        // when this fragment is rebuilt.
        DeezerMainController.getInstance().setCurrentPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected int getCurrentItem() {
        return DeezerMainController.getInstance().getCurrentPage();
    }
}
