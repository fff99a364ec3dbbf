/*
 * Lists one search query's track results through AbsTracksFragment. onCreate takes the query from
 * the fragment arguments, and fetchTracks pages tracks for it from QobuzApi. The remaining
 * overrides supply the title, menu resource, broadcast action names and the SEARCH track-list
 * source.
 */
package com.solrovia.playfi.qobuz.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.qobuz.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.TrackDataSet;
import com.polk.playfi.R;

public class SearchTracksFragment extends AbsTracksFragment {

    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            // Null when the fragment has no arguments; fetchTracks and getTitle both read it.
            searchQuery = getArguments().getString("com.solrovia.playfi.qobuz.extra.search_query");
        }
    }

    @Override
    public TrackDataSet fetchTracks(QobuzApi qobuz, int offset, int limit, Object params) throws QobuzException {
        // The params argument is not used; each page depends only on the stored query, offset and
        // limit.
        return qobuz.getTrackList(searchQuery,offset,limit);
    }

    @Override
    protected int getItemDisplayMode() {
        return R.menu.qobuz_track_menu;
    }

    @Override
    protected CharSequence getTitle() {
        return "\"" + searchQuery + "\"";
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
        return "com.solrovia.playfi.qobuz.ui.search.tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qobuz.ui.search.tracks_failure";
    }

    @Override
    protected String getLogTag() {
        return "SearchTracksFragment";
    }

    @Override
    protected TrackListSource getTrackListSource() {
        // Marks this track list with the SEARCH source.
        return TrackListSource.SEARCH;
    }
}
