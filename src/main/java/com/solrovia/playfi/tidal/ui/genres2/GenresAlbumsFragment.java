/*
 * Album list for a genre, built on the shared search list base and set to the GENRES album
 * category, with its own log tag, its own success and fail action strings, and true for both
 * boolean hooks.
 */
package com.solrovia.playfi.tidal.ui.genres2;

import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.tidal.ui.search.SearchBaseFragment;

public class GenresAlbumsFragment
        extends SearchBaseFragment {

    @Override
    protected String getLogTag() {
        return "TidalGenresAlbumsFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.genres_albums_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.genres_albums_fail";
    }

    @Override
    protected BrowseCategory getAlbumCategory() {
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
