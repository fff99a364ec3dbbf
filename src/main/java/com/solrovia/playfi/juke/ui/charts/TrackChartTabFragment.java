/*
 * Supplies the track chart to the inherited track list. The first load asks jukeManager for tracks
 * by the catalog chart identifier, and each later load follows the "next" link of the page held in
 * dataSet. It also returns -1 as the options menu id, along with the two action strings and the
 * log tag that the parent reads.
 */
package com.solrovia.playfi.juke.ui.charts;

import com.solrovia.playfi.juke.ui.playlist.JukeTrackListFragment;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.TrackDataSet;

/**
 * Fragment used for displaying a paged list of the top chart Tracks
 */
public class TrackChartTabFragment extends JukeTrackListFragment {

    /**
     * @inheritDoc
     */
    @Override
    public TrackDataSet loadTracks() throws JukeException {
        TrackDataSet results;
        // A null dataSet means nothing has loaded yet. After that, each call requests the page
        // after the one already stored, rather than the first chart page again.
        if (dataSet == null) {
            results = jukeManager.getAlbumTracks("catalog:track-chart");
        } else {
            // Follow the "next" link of the previously loaded page
            String nextUrl = JukeLinks.findHref(dataSet.getLinks(), null, "next");
            results = jukeManager.getRelatedTracks(nextUrl);
        }
        return results;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected int getOptionsMenuId() {
        return -1;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.ui.charts.tracks_fail";
    }

    /**
     * @inheritDoc
     */
    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.ui.charts.tracks_success";
    }

    /**
     * @inheritDoc
     */
    @Override
    protected String getLogTag() {
        return "JukeChartsTracksTabFragment";
    }
}
