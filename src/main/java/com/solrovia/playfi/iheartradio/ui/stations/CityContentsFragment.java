/*
 * Station list for one city, set up from the city id, city name and state name arguments that
 * BrowseByLocationFragment puts on its city broadcast. The title reads "City, State", and the
 * stations come from loadLiveStations keyed by cityId.
 */
package com.solrovia.playfi.iheartradio.ui.stations;

import android.os.Bundle;

import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.LiveStationDataSet;
import com.solrovia.playfi.iheartradio.ui.lists.StreamFragment;

public class CityContentsFragment extends StreamFragment {
    private String cityId;
    private String cityName;
    private String stateName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments all three fields stay null, which gives an empty title and a null city
        // id.
        if (getArguments() != null) {
            cityId = getArguments().getString("com.solrovia.playfi.iheartradio.extra.city_id");
            cityName = getArguments().getString("com.solrovia.playfi.iheartradio.extra.city_name");
            stateName = getArguments().getString("com.solrovia.playfi.iheartradio.extra.state_name");
        }
    }

    @Override
    protected CharSequence getTitle() {
        return (cityName != null && stateName != null) ? cityName + ", " + stateName : "";
    }

    @Override
    public LiveStationDataSet fetchLiveStations(int start, int pageSize) throws IHeartRadioException {
        // start and pageSize are not passed on, so every call requests the same list. -1 fills the
        // argument that GenreContentsFragment fills with its genreId.
        return IHeartRadioManager2.getInstance().loadLiveStations(getThemedContext(), cityId, -1);
    }

    @Override
    protected String getMoreDataAction() {
        // Shares its success and failure actions with GenreContentsFragment.
        return "com.solrovia.playfi.iheartradio.genre_contents_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.iheartradio.genre_contents_failure";
    }
}
