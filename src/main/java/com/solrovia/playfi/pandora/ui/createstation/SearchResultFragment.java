/*
 * Shows the final results for a submitted search query as a station list built on
 * StationListFragment. Each load reads the query directly from the fragment arguments and asks
 * ControllerManager to search for it. It returns an empty StationListResult when there are no
 * arguments or no query. With the add-variety flag set, picking a playlist starts an
 * AddVarietyTask for the station token; otherwise the base class handles the selection.
 */
package com.solrovia.playfi.pandora.ui.createstation;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.pandora.ui.list.StationListFragment;
import com.solrovia.playfi.pandora.ui.tasks.AddVarietyTask;
import com.solrovia.playfi.sdk.config.ApiException;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.PandoraPlaylist;
import com.solrovia.playfi.sdk.config.StationListResult;
import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;

public class SearchResultFragment extends StationListFragment {

    private String stationToken;
    private boolean addVariety;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppLog.debug(logTag, "onCreate [" + this + "]");

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Bundle args = getArguments();

            // A missing add_variety key reads as false, so by default the fragment behaves as a
            // normal station list.
            addVariety = args.getBoolean("com.solrovia.playfi.pandora.extra.add_variety");

            stationToken = args.getString("com.solrovia.playfi.pandora.extra.station_token");
        }
    }

    @Override
    protected StationListResult loadStations() throws ApiException {
        // The query is looked up in the arguments on every load rather than cached, so a load sees
        // whatever query the argument bundle holds at that moment; the By string resource id goes
        // along with it.
        return (getArguments() != null && getArguments().getString("com.solrovia.playfi.pandora.extra.search_query") != null)
                ? ControllerManager.getInstance().searchStations(getArguments().getString("com.solrovia.playfi.pandora.extra.search_query"), R.string.By)
                : new StationListResult();
    }

    @Override
    protected boolean hasSectionHeaders() {
        return true;
    }

    @Override
    protected boolean isStationRemovalMode() {
        return true;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.pandora.final_search_result_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.pandora.final_search_result_fail";
    }

    @Override
    protected String getLogTag() {
        return "SearchResultFragment";
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {

        if (addVariety) {
            // In add-variety mode, only playlist items react; other items are ignored rather than
            // passed to the base selection.
            if (item.getPayload() instanceof PandoraPlaylist) {
                new AddVarietyTask(getThemedContext(), getBroadcastManager(), stationToken, ((PandoraPlaylist) item.getPayload()).getToken()).execute(new Void[0]);
            }
        } else {
            super.onItemSelected(parent, view, position, id, item);
        }

    }
}
