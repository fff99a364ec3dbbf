/*
 * Paged track list for a search query, built on AbsTracksFragment. The query comes from the
 * fragment arguments in onCreate, getTaskConfig attaches it to the base TidalServiceProvider, and
 * fetchTracks sends it with each offset and limit to tidalService.searchTracks. The query also
 * becomes the title.
 */
package com.solrovia.playfi.tidal.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.tidal.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.tidal.ui.widgets.TidalServiceProvider;

public class SearchTracksFragment extends AbsTracksFragment {
    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchQuery = getArguments().getString("com.solrovia.playfi.tidal.extra.search_query");
    }

    @Override
    protected String getLogTag() {
        return "TidalSearchTracksResultFragment";
    }

    @Override
    protected TrackListType isTidalFragmentShown() {
        // Always the normal track list type for search results.
        return TrackListType.TYPE_NORMAL;
    }

    @Override
    public TrackResultSet fetchTracks(TidalService tidalService, int offset, int limit, Object taskConfig) throws TidalException {
        // taskConfig is treated as the query string; the caller's offset and limit pass through
        // unchanged.
        return tidalService.searchTracks((String) taskConfig, offset, limit);
    }

    @Override
    protected Object getTaskConfig() {
        // The cast assumes the base config is a TidalServiceProvider; whatever searchQuery holds
        // is attached, null if the argument was missing.
        TidalServiceProvider taskConfig = (TidalServiceProvider) super.getTaskConfig();
        taskConfig.setSearchQuery(searchQuery);
        return taskConfig;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.search_tracks_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.search_tracks_success";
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
