/*
 * Paged list of playlists matching a search query, built on TidalPlaylistListBase. The query is
 * read from the fragment arguments in onCreate, sent with each offset and limit to
 * tidalApi.searchPlaylists, and shown as the title.
 */
package com.solrovia.playfi.tidal.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.sdk.tidal.PlaylistResultSet;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.tidal.ui.widgets.TidalPlaylistListBase;

public class SearchPlaylistsFragment extends TidalPlaylistListBase {
    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null; a missing key leaves searchQuery null, which is then
        // sent to the search and used as the title.
        searchQuery = getArguments().getString("com.solrovia.playfi.tidal.extra.search_query");
    }

    @Override
    protected String getLogTag() {
        return "TidalSearchPlaylistsResultFragment";
    }

    @Override
    protected PlaylistResultSet fetchPage(int offset, int limit) throws TidalException {
        return tidalApi.searchPlaylists(searchQuery, offset, limit);
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.search_playlists_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.search_playlists_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return searchQuery;
    }
}
