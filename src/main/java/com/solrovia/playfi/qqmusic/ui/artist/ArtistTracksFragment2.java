/*
 * Loads one artist's tracks page by page, reading the artist id and name from the fragment
 * arguments. loadTracks maps page 0 to page 1 and asks LibraryManager.findItem for that page. The
 * title falls back to the music library string when no artist name is given.
 */
package com.solrovia.playfi.qqmusic.ui.artist;

import com.solrovia.playfi.qqmusic.ui.search.SearchMenuTracksFragment;
import com.solrovia.playfi.sdk.playback.Item2;
import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.solrovia.playfi.sdk.playback.QQMusicException;
import com.polk.playfi.R;

/**
 * Fragment for showing a ListView of tracks for a specific artist.
 */
public class ArtistTracksFragment2 extends SearchMenuTracksFragment {

    @Override
    public Item2 loadTracks(LibraryManager manager, int page, int perPage) throws QQMusicException {
        // Page 0 is treated as the first page: page becomes 1 and the inherited offset is set to
        // 1. For example, a request for page 0 with 20 per page is sent as page 1 with 20 per
        // page.
        if (page == 0) {
            page = 1;
            offset = 1;
        }
        // Uses the singleton rather than the manager argument; with no arguments or no artist id,
        // an empty string is passed as the id.
        return LibraryManager.getInstance().findItem(
                getArguments() != null && getArguments().getString("com.solrovia.playfi.qqmusic.extra.artist_id") != null ? getArguments()
                        .getString("com.solrovia.playfi.qqmusic.extra.artist_id") : "", page, perPage);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qqmusic.musiclibrary_artist_tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qqmusic.musiclibrary_artist_tracks_fail";
    }

    @Override
    protected String getLogTag() {
        return "QQMusicArtistTracksFragment";
    }

    @Override
    protected int getMenuResId() {
        return R.menu.generic_search_menu;
    }

    protected boolean shouldShowSearch() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getArguments() != null && getArguments().getString("com.solrovia.playfi.qqmusic.extra.artist_name") != null ? getArguments().getString(
                "com.solrovia.playfi.qqmusic.extra.artist_name") : getResources().getString(R.string.QQMusic_MusicLibrary);
    }
}
