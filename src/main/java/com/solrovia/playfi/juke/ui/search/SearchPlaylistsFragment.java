/*
 * Lists public playlists matching a search query, reading the query from the same argument key
 * that JukeSearchFragment writes. Results are paged by following links. The first load resolves
 * the "user:search-public-playlists" link from the home document's links and templates. Each later
 * load follows the "next" link of the page already held in the inherited dataSet.
 */
package com.solrovia.playfi.juke.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.juke.ui.playlist.PlaylistListFragment;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.PlaylistDataSet;
import com.polk.playfi.R;

/**
 * Fragment to display public playlists found by a search
 */
public class SearchPlaylistsFragment extends PlaylistListFragment {

    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, searchQuery stays null and is passed to the service as it is.
        if (getArguments() != null) {
            searchQuery = getArguments().getString("com.solrovia.playfi.juke.extra.search_query");
        }
    }

    @Override
    protected PlaylistDataSet loadPlaylists() throws JukeException {
        // A null dataSet means no page has been loaded yet. Later pages are looked up with no link
        // templates, since the "next" link is used directly.
        if (dataSet == null) {
            String searchLink = JukeLinks.findHref(jukeService.getHome().getLinks(), jukeService.getHome().getLinkTemplates(), "user:search-public-playlists");
            return jukeService.getUserPlaylists(searchQuery, searchLink);
        }
        return jukeService.getUserPlaylists(searchQuery, JukeLinks.findHref(dataSet.getLinks(), null, "next"));
    }

    @Override
    protected boolean showsTrackInfo() {
        return true;
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.No_Playlists_Available_For_Your_Search;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.ui.search.playlist_data_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.ui.search.playlist_data_fail";
    }

    @Override
    protected String getLogTag() {
        return "JukeSearchPlaylistsFragment";
    }
}
