/*
 * Lists the tracks matching a search query that arrives in the fragment arguments, under the same
 * key that SearchFragment2 uses when it builds its results fragments. onCreate reads the query,
 * getTaskConfig adds it to the loader configuration from the superclass, and loadTrack looks up a
 * track by stream id through DeezerService.
 */
package com.solrovia.playfi.deezer.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.deezer.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.deezer.ui.widgets.TrackLoaderFactory;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.DeezerTrack;
import com.polk.playfi.R;

/**
 * Fragment representing the track results component of Deezer's search feature.
 */
public class SearchTrackResultsFragment extends AbsTracksFragment {

    // the search query passed in the fragment arguments
    private String searchQuery;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, searchQuery stays null, and that null is what getTaskConfig passes to
        // the loader.
        if(getArguments() != null) {
            searchQuery = getArguments().getString("com.solrovia.playfi.deezer.extra.search_query");
        }
    }

    @Override
    protected int getOptionsMenuRes() {
        return -1;
    }

    @Override
    public DeezerTrack loadTrack(DeezerService sdk, int streamId, Object data) {
        // The data object is cast to String before the service call, so any other type throws
        // ClassCastException.
        return sdk.getTrackFromStream((String)data, streamId);
    }

    @Override
    protected Object getTaskConfig() {
        // The superclass config must be a TrackLoaderFactory, or this cast throws.
        TrackLoaderFactory config = (TrackLoaderFactory)super.getTaskConfig();
        config.setSearchQuery(searchQuery);
        return config;
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.No_Matching_Tracks;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.deezer.search_tracks_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.deezer.search_tracks_load_failed";
    }

    @Override
    protected String getLogTag() {
        return "DeezerSearchTrackResultsFragment";
    }

    @Override
    protected TrackListType getListType() {
        return TrackListType.TYPE_SEARCH_TRACK;
    }
}
