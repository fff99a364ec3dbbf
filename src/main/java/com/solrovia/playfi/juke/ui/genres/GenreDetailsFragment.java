/*
 * Shows one genre as three paged tabs: Suggested, Albums and Tracks. onCreate reads the
 * GenreDataSet from the arguments, and getTitle uses its name. getPages scans its genres for the
 * catalog links each tab needs and hands the matching Genre to a new child fragment through that
 * fragment's arguments. onCancel passes a cancel on to every tab page that implements
 * CancelCallback, finding each page by the tag FragmentPagerAdapter gives its pages.
 */
package com.solrovia.playfi.juke.ui.genres;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.solrovia.playfi.juke.ui.callbacks.CancelCallback;
import com.solrovia.playfi.sdk.juke.Genre;
import com.solrovia.playfi.sdk.juke.GenreDataSet;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Container fragment for displaying details for a specific Genre in the Juke service.
 */
public class GenreDetailsFragment
        extends PagedTabsFragment
        implements CancelCallback {

    @Override
    protected String getLogTag() {
        return "JukeGenreDetailsFragment";
    }

    private GenreDataSet genreDataSet;

    /**
     * Builds the tag that FragmentPagerAdapter gives a page it adds inside the view with id
     * R.id.pager. When item ids equal positions, index 2 gives the Tracks page's tag.
     */
    private static String getSwitcherTag(int index) {
        return "android:switcher:" + R.id.pager + ":" + index;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The genre details must be passed in the arguments, because getTitle and getPages read
        // from them without any null check.
        genreDataSet = (GenreDataSet) getArguments().getSerializable("com.solrovia.playfi.juke.extra.genre_object");
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Juke;
    }

    @Override
    protected int getTitleResId() {
        return -1;
    }

    @Override
    protected CharSequence getTitle() {
        return genreDataSet.getName();
    }

    @Override
    protected List<FragmentEntry> getPages() {
        List<FragmentEntry> fragmentEntries = new ArrayList<>();

        // Each genre in this array carries its own set of links, and a tab is fed by whichever
        // genre has the link it needs.
        Genre[] genres = genreDataSet.getGenres();

        Genre genreWithSuggestedAlbums = null;
        Genre genreWithAlbums = null;
        Genre genreWithTracks = null;
        // Each genre fills at most one slot, tested in the order recommended, popular albums,
        // popular tracks. So a genre with both a recommended and a popular-albums link fills only
        // the suggested slot. If several genres match one slot, the last one wins. A slot with no
        // match stays null and is still put into that tab's arguments.
        for (Genre genre : genres) {

            if (JukeLinks.findHref(genre.getLinks(), null,
                    "catalog:recommended-albums-by-genre") != null) {
                genreWithSuggestedAlbums = genre;
            }
            else if (JukeLinks.findHref(genre.getLinks(), null,
                    "catalog:popular-albums-by-genre") != null) {
                genreWithAlbums = genre;
            }
            else if (JukeLinks.findHref(genre.getLinks(), null,
                    "catalog:popular-tracks-by-genre") != null) {
                genreWithTracks = genre;
            }
        }

        // Suggested Fragment
        SuggestedAndAlbumsFragment suggestedFragment = new SuggestedAndAlbumsFragment();
        Bundle suggestedParams = new Bundle();
        suggestedParams.putSerializable("com.solrovia.playfi.juke.extra.genre_object", genreWithSuggestedAlbums);
        suggestedParams.putSerializable("com.solrovia.playfi.juke.extra.album_type", AlbumType.SUGGESTED);
        suggestedFragment.setArguments(suggestedParams);

        // Albums Fragment
        SuggestedAndAlbumsFragment fragment = new SuggestedAndAlbumsFragment();
        Bundle params = new Bundle();
        params.putSerializable("com.solrovia.playfi.juke.extra.genre_object", genreWithAlbums);
        params.putSerializable("com.solrovia.playfi.juke.extra.album_type", AlbumType.ALBUMS);
        fragment.setArguments(params);

        // Tracks Fragment
        GenreTracksFragment tracksFragment = new GenreTracksFragment();
        Bundle trackParams = new Bundle();
        trackParams.putSerializable("com.solrovia.playfi.juke.extra.genre_object", genreWithTracks);
        tracksFragment.setArguments(trackParams);

        // The explicit indices fix the tab order. Titles are upper-cased in the device's default
        // locale.
        fragmentEntries.add(0, new FragmentEntry(suggestedFragment,
                getResources().getString(R.string.Suggested).toUpperCase(Locale.getDefault())));
        fragmentEntries.add(1, new FragmentEntry(fragment,
                getResources().getString(R.string.Albums).toUpperCase(Locale.getDefault())));
        fragmentEntries.add(2, new FragmentEntry(tracksFragment,
                getResources().getString(R.string.Tracks).toUpperCase(Locale.getDefault())));

        return fragmentEntries;
    }

    @Override
    public void onCancel() {
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) getPagerAdapter();

        // The loop runs only when the adapter reports at least three pages, which getPages always
        // supplies.
        if( null != adapter && adapter.getCount() >= 3 ) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // A page that isn't registered under its tag in the child fragment manager yields
                // null, which the instanceof test skips.
                Fragment fragment = getChildFragmentManager().findFragmentByTag(getSwitcherTag(i));
                if (fragment instanceof CancelCallback) {
                    ((CancelCallback) fragment).onCancel();
                }
            }
        }
    }
}
