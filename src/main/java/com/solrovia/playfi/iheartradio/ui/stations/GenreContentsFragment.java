/*
 * Station list for one genre. onCreate reads the genre id and name from the fragment arguments,
 * and the stations are loaded by genreId with no city.
 */
package com.solrovia.playfi.iheartradio.ui.stations;

import android.os.Bundle;

import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.LiveStationDataSet;
import com.solrovia.playfi.iheartradio.ui.lists.StreamFragment;

public class GenreContentsFragment extends StreamFragment {
    private int genreId;
    private String genreName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // If the genre_id key is absent, getInt returns 0. With no arguments at all, genreId
            // stays 0 and genreName stays null, which gives an empty title.
            genreId = getArguments().getInt("com.solrovia.playfi.iheartradio.extra.genre_id");
            genreName = getArguments().getString("com.solrovia.playfi.iheartradio.extra.genre_name");
        }
    }

    @Override
    public LiveStationDataSet fetchLiveStations(int start, int pageSize) throws IHeartRadioException {
        // start and pageSize are not used, so each call loads the whole list for the genre.
        return IHeartRadioManager2.getInstance().loadLiveStations(getThemedContext(), null, genreId);
    }

    @Override
    protected CharSequence getTitle() {
        return genreName != null ? genreName : "";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.iheartradio.genre_contents_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.iheartradio.genre_contents_failure";
    }
}
