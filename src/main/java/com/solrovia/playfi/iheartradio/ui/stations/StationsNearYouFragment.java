/*
 * Paged station list for the user's area, chosen from location preferences each time a page is
 * fetched. A stored market id takes priority. Otherwise stored latitude and longitude are used,
 * and when either is missing a fixed default request is sent. The header shows the city of the
 * first market of the first station in the loaded data set.
 */
package com.solrovia.playfi.iheartradio.ui.stations;

import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.LiveStation;
import com.solrovia.playfi.sdk.iheartradio.LiveStationDataSet;
import com.solrovia.playfi.iheartradio.ui.lists.StreamFragment;
import com.polk.playfi.R;

public class StationsNearYouFragment extends StreamFragment {

    @Override
    protected boolean showHeader() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.IHeartRadio_Stations_Near_You);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.iheartradio.stations_near_you_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.iheartradio.stations_near_you_failure";
    }

    @Override
    protected String getHeaderTitle() {
        // Stays empty when there are no stations, the first station has no markets, or that
        // market's city is null.
        String headerTitle = "";
        if (dataSet.getLivestations() != null && dataSet.getLivestations().length > 0) {
            LiveStation liveStation = dataSet.getLivestations()[0];
            if (liveStation != null && liveStation.getMarkets() != null && liveStation.getMarkets().length > 0) {
                headerTitle = liveStation.getMarkets()[0].getCity() != null ? liveStation.getMarkets()[0].getCity() : "";
            }
        }

        return headerTitle;
    }

    @Override
    protected boolean isPagedResults() {
        return true;
    }

    @Override
    public LiveStationDataSet fetchLiveStations(int start, int pageSize) throws IHeartRadioException {
        PreferenceStore prefs = PreferenceStore.getInstance(getActivity().getApplicationContext());
        // Missing keys read as the empty string, so an absent value and an empty value take the
        // same path.
        String marketId = prefs.getString("com.solrovia.playfi.iheartradio.extra.marketId", "");
        if (marketId.contentEquals("")) {
            String latitude = prefs.getString("com.solrovia.playfi.iheartradio.extra.latitude", "");
            String longitude = prefs.getString("com.solrovia.playfi.iheartradio.extra.logitude", "");

            // Both coordinates must be non-empty. For example, a stored latitude with no longitude
            // falls through to the default request.
            if (!latitude.contentEquals("") && !longitude.contentEquals("")) {
                // pageSize and start come first, in that order, on every path, so paging works the
                // same for each request.
                return IHeartRadioManager2.getInstance().fetchLiveStations(pageSize, start, "", "", "", "", "", latitude, longitude, false, "");
            } else {
                // No stored location, fall back to a default market
                return IHeartRadioManager2.getInstance().fetchLiveStations(pageSize, start, "US", "159", "", "37", "", "", "", false, "");
            }
        }
        // Taken whenever marketId is non-empty, with country US and the stored id.
        return IHeartRadioManager2.getInstance().fetchLiveStations(pageSize, start, "US", marketId, "", "", "", "", "", false, "");
    }
}
