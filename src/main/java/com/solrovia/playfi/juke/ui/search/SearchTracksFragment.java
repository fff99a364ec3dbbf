/*
 * Lists tracks matching a search query taken from the fragment arguments under the shared
 * search_query key. Results are paged through links. The first load resolves the
 * "catalog:track-search" link from the root Juke document's links and templates. Each later load
 * follows the "next" link of the page the inherited dataSet already holds.
 */
package com.solrovia.playfi.juke.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.juke.ui.playlist.JukeTrackListFragment;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.TrackDataSet;
import com.polk.playfi.R;

/**
 * General fragment used to display list of individual tracks searched by user
 */
public class SearchTracksFragment extends JukeTrackListFragment {

    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, searchQuery stays null and is passed to searchTracks as it is.
        if (getArguments() != null) {
            searchQuery = getArguments().getString("com.solrovia.playfi.juke.extra.search_query");
        }
    }

    @Override
    protected int getEmptyMessageId() {
        return R.string.No_Tracks_Available_For_Your_Search;
    }

    @Override
    public TrackDataSet loadTracks() throws JukeException {
        // A null dataSet means no page has been loaded yet. Subsequent pages look up "next" with
        // no link templates.
        if (dataSet == null) {
            String searchLink = JukeLinks.findHref(jukeManager.getRootJuke().getLinks(),jukeManager.getRootJuke().getLinkTemplates(), "catalog:track-search");
            return jukeManager.searchTracks(searchQuery, searchLink);
        }
        return jukeManager.searchTracks(searchQuery, JukeLinks.findHref(dataSet.getLinks(), null, "next"));
    }

    @Override
    protected int getOptionsMenuId() {
        return -1;
    }

    @Override
    protected String getMoreDataAction() {

        return "com.solrovia.playfi.juke.ui.search.tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {

        return "com.solrovia.playfi.juke.ui.search.tracks_fail";
    }

    @Override
    protected String getLogTag() {
        return "JukeSearchTracksFragment";
    }
}
