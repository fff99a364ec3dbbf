/*
 * Hosts the three favorites tabs (albums, tracks, artists) in a PagedTabsFragment with the Qobuz
 * theme and a Favourites title. getPages builds the tabs in a fixed order with titles in upper
 * case. refresh() passes the refresh call on to each page fragment that the child fragment manager
 * already holds, finding them by the tag FragmentPagerAdapter gives its pages.
 */
package com.solrovia.playfi.qobuz.ui.favorites;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.solrovia.playfi.qobuz.ui.refresh.Refreshable;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * {@link Fragment} extension that allows the user to navigate between different favorite items (albums, tracks, artists).
 */
public class FavoritesPagerFragment extends PagedTabsFragment implements Refreshable {

    //***********************************************  Override Methods  ************************************************

    /**
     * @inheritDoc
     */
    @Override
    protected String getLogTag() {
        return "QobuzFavoritesFragment";
    }

    /**
     * @inheritDoc
     */
    @Override
    protected int getThemeResId() {
        return R.style.Theme_Qobuz;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected int getTitleResId() {
        return R.string.Favourites;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected List<FragmentEntry> getPages() {
        List<FragmentEntry> entries = new ArrayList<>();
        // Positions 0, 1 and 2 set the tab order. Titles are upper-cased with the default locale,
        // so for example Albums is shown as ALBUMS.
        entries.add(0, new FragmentEntry(new FavoriteAlbumsFragment(), getResources().getString(R.string.Albums).toUpperCase(Locale.getDefault())));
        entries.add(1, new FragmentEntry(new FavoriteTracksFragment(), getResources().getString(R.string.Tracks).toUpperCase(Locale.getDefault())));
        entries.add(2, new FragmentEntry(new FavoriteArtistsFragment(), getResources().getString(R.string.Artists).toUpperCase(Locale.getDefault())));
        return entries;
    }



    //***********************************************  Interface Methods  ***********************************************

    @Override
    public void refresh() {
        FragmentPagerAdapter pagerAdapter = (FragmentPagerAdapter) getPagerAdapter();
        // Needs all three pages in the adapter. With no adapter, or fewer than three pages,
        // refresh does nothing.
        if (pagerAdapter != null && pagerAdapter.getCount() >= 3) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                // Pages that the adapter has not created yet are not found and come back null.
                // Because null fails the instanceof test below, those pages are skipped.
                Fragment fragment = getChildFragmentManager().findFragmentByTag(tagForPage(i));
                if (fragment instanceof Refreshable) {
                    ((Refreshable) fragment).refresh();
                }
            }
        }
    }



    //**********************************************  Private Methods  **************************************************

    private static String tagForPage(int position) {
        // Builds the name FragmentPagerAdapter gives a page it adds when the pager's view id is
        // R.id.pager and item ids are the default positions, so for position 1 the tag ends in
        // ":1".
        return "android:switcher:" + R.id.pager + ":" + position;
    }
}
