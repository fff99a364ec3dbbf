/*
 * Gives the shared artist list its chart-specific hooks: pages come from deezerManager's chart
 * artists, and the list is tied to a pair of action strings ending in success and fail.
 */
package com.solrovia.playfi.deezer.ui.charts;

import com.solrovia.playfi.deezer.ui.widgets.AbsArtistsFragment;
import com.solrovia.playfi.sdk.deezer.ArtistDataSet2;

public class ChartArtistsFragment extends AbsArtistsFragment {

    @Override
    protected String getLogTag() {
        return "DeezerChartArtistsFragment";
    }

    @Override
    protected ArtistDataSet2 fetchArtistPage(int page) {
        return deezerManager.getChartArtists(page);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.deezer.charts_artists_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.deezer.charts_artists_fail";
    }
}
