/*
 * Builds the tab pages of the Tidal Discovery screen from the discovery genres that onCreate
 * fetches. getPages uses only the first genre and adds an albums tab, a tracks tab, both or
 * neither, according to that genre's flags. Each tab fragment gets the genre under the
 * genre-object key. Tab titles are localized strings in upper case, and the home indicator
 * combines a back arrow with the theme's main icon.
 */
package com.solrovia.playfi.tidal.ui.discovery;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.tidal.Genre;
import com.solrovia.playfi.sdk.tidal.GenreResultSet;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.ui.search.SearchResultsBaseFragment;
import com.solrovia.playfi.widget.FragmentEntry;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment displaying content for different sections under Tidal Discovery.
 */
public class DiscoveryFragment extends SearchResultsBaseFragment {
    private GenreResultSet genres;

    @Override
    protected String getLogTag() {
        return "TidalDiscoveryFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is kept for getPages, which returns no pages when it is null.
        genres = TidalService.getInstance().getDiscoveryGenres();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Tidal_Discovery;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected Drawable getHomeAsUpIndicator() {
        TypedValue typedValue = new TypedValue();
        // resolveAttribute with true follows references, so resourceId names the drawable behind
        // ab_main_icon. It stays 0 if the theme lacks that attribute.
        getThemedContext().getTheme().resolveAttribute(R.attr.ab_main_icon, typedValue, true);
        int resourceId = typedValue.resourceId;
        return  ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, resourceId);
    }

    @Override
    protected List<FragmentEntry> getPages() {
        List<FragmentEntry> fragments = new ArrayList<>();
        int index = 0;
        if(genres != null) {
            Genre[] genreArray = genres.getGenres();
            // An empty genre array also gives an empty page list.
            if (genreArray.length > 0) {
                // Only the first genre is used.
                Genre discoveryGenre = genreArray[0];
                if (discoveryGenre.isHasAlbums()) {
                    DiscoveryAlbumsFragment albumsFragment = new DiscoveryAlbumsFragment();
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("com.solrovia.playfi.tidal.extra.genre_object", discoveryGenre);
                    albumsFragment.setArguments(arguments);
                    // index counts the tabs added so far, so Albums always lands at 0 and Tracks
                    // at 0 or 1. For example, a genre with both flags gives the list Albums,
                    // Tracks, and one with only tracks gives Tracks alone.
                    fragments.add(index++, new FragmentEntry(albumsFragment, getResources().getString(R.string.Albums).toUpperCase(Locale.getDefault())));
                }
                if (discoveryGenre.isHasTracks()) {
                    DiscoveryTracksFragment tracksFragment = new DiscoveryTracksFragment();
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("com.solrovia.playfi.tidal.extra.genre_object", discoveryGenre);
                    tracksFragment.setArguments(arguments);
                    fragments.add(index++, new FragmentEntry(tracksFragment, getResources().getString(R.string.Tracks).toUpperCase(Locale.getDefault())));
                }
            }
        }
        return fragments;
    }
}
