/*
 * Playlist list for a genre, built on the search action base with the GENRES playlist category; it
 * supplies a log tag and its own success and fail action strings, and answers true to both boolean
 * hooks.
 */
package com.solrovia.playfi.tidal.ui.genres2;

import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.tidal.ui.search.SearchActionFragment;

public class GenresPlaylistsFragment
        extends SearchActionFragment {

    @Override
    protected String getLogTag() {
        return "TidalGenresPlaylistsFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.genres_playlists_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.genres_playlists_fail";
    }

    @Override
    protected BrowseCategory getPlaylistCategory() {
        return BrowseCategory.GENRES;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean isHomeAsUpEnabled(){
        return true;
    }
}
