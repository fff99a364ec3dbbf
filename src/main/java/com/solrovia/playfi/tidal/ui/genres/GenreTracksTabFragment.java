/*
 * Builds the pages of a genre sliding-tab screen: getPages walks the inherited genres collection
 * and creates one WhatsNewTracksFragment for each genre whose isHasTracks flag is set. Each page
 * receives its genre as a serialized argument, and its tab title is the genre name upper-cased in
 * the default locale.
 */
package com.solrovia.playfi.tidal.ui.genres;

import android.os.Bundle;

import com.solrovia.playfi.sdk.tidal.Genre;
import com.solrovia.playfi.widget.FragmentEntry;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * Shows one tab of new tracks for each genre that has tracks.
 * </p>
 */
public class GenreTracksTabFragment extends GenreSlidingTabFragment {
    /**
     * Log tag used by this tab fragment, returned from getLogTag.
     */
    private static final String TAG2 = "TidalWhatsNewTracksSlidingTabFragment";

    @Override
    protected String getLogTag() {
        return TAG2;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Tracks;
    }

    @Override
    protected List<FragmentEntry> getPages() {
        ArrayList<FragmentEntry> fragments = new ArrayList<>();
        int fragmentIndex = 0;
        // With no genres loaded, the page list is empty rather than null.
        if (genres != null){
            for (Genre genre : genres.getGenres()) {
                if (genre.isHasTracks()) {
                    WhatsNewTracksFragment genreTracksFragment = new WhatsNewTracksFragment();
                    Bundle extras = new Bundle();
                    extras.putSerializable("com.solrovia.playfi.tidal.extra.genre_object", genre);
                    genreTracksFragment.setArguments(extras);
                    fragments.add(fragmentIndex++, new FragmentEntry(genreTracksFragment, genre.getName().toUpperCase(Locale.getDefault())));
                }
            }
        }
        return fragments;
    }


}
