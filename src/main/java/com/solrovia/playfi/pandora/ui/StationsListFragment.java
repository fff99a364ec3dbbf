/*
 * Lists the user's saved Pandora stations by plugging fetchStations, the Pandora theme, two
 * broadcast action names and a log tag into StationListFragment. onCreate also enables the options
 * menu and initialises the shared NowPlayingState.
 */
package com.solrovia.playfi.pandora.ui;

import android.os.Bundle;

import com.solrovia.playfi.pandora.ui.list.StationListFragment;
import com.solrovia.playfi.sdk.config.ApiException;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.StationListResult;
import com.polk.playfi.R;

public class StationsListFragment extends StationListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        NowPlayingState.getInstance().init();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    protected boolean isSavedStationsList() {
        // true marks this list to the base class as the saved-stations list.
        return true;
    }

    @Override
    protected StationListResult loadStations() throws ApiException {
        StationListResult result;
        // Any ApiException from fetchStations propagates to the calling code in
        // StationListFragment.
        result = ControllerManager.getInstance().fetchStations();
        return result;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Pandora;
    }

    @Override
    protected String getMoreDataAction() {
        // Action names handed to the base class: station_list_success here, and
        // station_list_failure from shouldShowActionBar below.
        return "com.solrovia.playfi.pandora.station_list_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.pandora.station_list_failure";
    }

    @Override
    protected String getLogTag() {
        return "StationsListFragment";
    }

}
