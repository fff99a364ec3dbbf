/*
 * Gives the shared track list its chart-specific hooks: tracks are read by position from
 * DeezerService, one menu resource serves both rows and options, and the list is tied to a pair of
 * action strings ending in success and fail.
 */
package com.solrovia.playfi.deezer.ui.charts;

import com.solrovia.playfi.deezer.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.DeezerTrack;
import com.polk.playfi.R;

/**
 * Fragment that displays a list of Deezer tracks.
 */
public class ChartTracksFragment extends AbsTracksFragment {

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.deezer.charts_tracks_fail";
    }

    @Override
    public DeezerTrack loadTrack(DeezerService service, int position, Object parameter) {
        // Only position is used; parameter is ignored.
        return service.getTrackAt(position);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.deezer.charts_tracks_success";
    }

    @Override
    protected int getTrackMenuRes() {
        return R.menu.deezer_track_menu;
    }

    @Override
    protected String getLogTag() {
        return "DeezerChartTracksFragment";
    }

    @Override
    protected int getOptionsMenuRes() {
        // Returns the same resource as getTrackMenuRes, so the options menu and the per-track menu
        // offer the same items.
        return R.menu.deezer_track_menu;
    }
}
