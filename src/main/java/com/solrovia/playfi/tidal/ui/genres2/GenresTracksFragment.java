/*
 * Track list for a genre on the plain search base, set to the GENRES track category; besides its
 * own log tag and success and fail action strings, it answers true to both boolean hooks.
 */
package com.solrovia.playfi.tidal.ui.genres2;

import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.tidal.ui.search.SearchPlainFragment;

public class GenresTracksFragment
        extends SearchPlainFragment {

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean isHomeAsUpEnabled(){
        return true;
    }

    @Override
    protected String getLogTag() {
        return "TidalGenresTracksFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.genres_tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.genres_tracks_fail";
    }

    @Override
    protected BrowseCategory getTrackCategory() {
        return BrowseCategory.GENRES;
    }

}
