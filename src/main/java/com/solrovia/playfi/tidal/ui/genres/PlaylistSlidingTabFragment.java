/*
 * Builds the playlist tabs for the genre pager. For each featured genre that reports playlists, it
 * adds a WhatsNewPlaylistsFragment holding that genre as an argument, titled with the genre name
 * in upper case.
 */
package com.solrovia.playfi.tidal.ui.genres;

import android.os.Bundle;

import com.solrovia.playfi.sdk.tidal.Genre;
import com.solrovia.playfi.widget.FragmentEntry;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlaylistSlidingTabFragment extends GenreSlidingTabFragment {
    @Override
    protected String getLogTag() {
        return "TidalWhatsNewPlaylistSlidingTabFragment";
    }

    @Override
    protected int getTitleResId() {
        return R.string.Playlists;
    }

    @Override
    protected List<FragmentEntry> getPages() {
        int index = 0;
        List<FragmentEntry> entries = new ArrayList<>();

        // A null genre set gives an empty list, so the pager shows no tabs.
        if(genres != null) {
            for(Genre genre : genres.getGenres()) {
                if(genre.isHasPlaylists()) {
                    WhatsNewPlaylistsFragment fragment = new WhatsNewPlaylistsFragment();
                    Bundle bundle = new Bundle();
                    // WhatsNewPlaylistsFragment reads this key in onCreate; any other key would
                    // leave its genre null.
                    bundle.putSerializable("com.solrovia.playfi.tidal.extra.genre_object", genre);
                    fragment.setArguments(bundle);
                    // index tracks the list size, so entries append in getGenres order.
                    entries.add(index++, new FragmentEntry(fragment, genre.getName().toUpperCase(Locale.getDefault())));
                }
            }
        }

        return entries;
    }
}
