/*
 * Configures the search-action base fragment to list Tidal playlists in the MOODS browse category.
 * Each override returns a constant: a log tag, up navigation, broadcast action names for success
 * and failure, and a string resource id.
 */
package com.solrovia.playfi.tidal.ui.addtoplaylist;

import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.tidal.ui.search.SearchActionFragment;
import com.polk.playfi.R;

public class MoodPlaylistsFragment extends SearchActionFragment {

    @Override
    protected String getLogTag() {
        return "TidalPlaylistsFragment";
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.playlists_main_playlists_success";
    }

    @Override
    protected BrowseCategory getPlaylistCategory() {
        return BrowseCategory.MOODS;
    }

    @Override
    protected int isSearchFragmentShown() {
        // Returns a string resource id, not a flag.
        return R.string.Tidal_No_Playlist;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.playlists_main_playlists_fail";
    }
}
