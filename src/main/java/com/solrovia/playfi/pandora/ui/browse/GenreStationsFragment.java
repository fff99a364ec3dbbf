/*
 * Lists the stations of a single genre on top of StationListFragment, supplying a loader that asks
 * the controller for that genre's stations, its own broadcast action names, and the genre name as
 * title.
 */
package com.solrovia.playfi.pandora.ui.browse;

import android.os.Bundle;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.pandora.ui.list.StationListFragment;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.StationListResult;

public class GenreStationsFragment extends StationListFragment {

    /**
     * Stays null when there are no arguments or no such key; getTitle then returns null and
     * loadStations passes null to getCategoryStations.
     */
    private String genreName;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppLog.d(logTag, "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);

        // Read after super.onCreate, under the same extra key that BrowseGenresFragment puts in
        // its selection broadcast.
        if(getArguments() != null)
            genreName = getArguments().getString("com.solrovia.playfi.pandora.extra.genre_name");
    }

    @Override
    protected StationListResult loadStations() {

        return ControllerManager.getInstance().getCategoryStations(genreName);
    }

    @Override
    protected String getMoreDataAction() {

        return "com.solrovia.playfi.pandora.genre_stations_result_success";
    }

    @Override
    protected boolean isStationRemovalMode() {
        return true;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.pandora.genre_stations_result_fail";
    }

    @Override
    protected String getLogTag() {
        return "PandoraGenreStationsFragment";
    }

    @Override
    protected boolean showsArtistSubtext() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return genreName;
    }
}
