/*
 * Lists states as disabled headers, each followed by its cities, and broadcasts the chosen city so
 * its station list can open. createTask returns a LoadStationsTask, which fetches states and
 * cities off the main thread. On success it broadcasts a LocationResults extra with NoMoreData
 * set, and on failure an error code. readItemCount takes that LocationResults back out of the
 * success intent into the fragment's resultSet, refreshTabs hands it out, and buildItems turns it
 * into rows. saveResultSet and restoreResultSet carry resultSet through a Bundle under the
 * caller's key.
 */
package com.solrovia.playfi.iheartradio.ui.stations;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.iheartradio.CitiesDataSet;
import com.solrovia.playfi.sdk.iheartradio.City;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.State;
import com.solrovia.playfi.sdk.iheartradio.StateDataSet;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BrowseByLocationFragment extends BaseSelectableListFragment {

    protected IHeartRadioManager2 api;
    private LocationResults resultSet;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The shared manager is kept for buildItems, which looks up cities per state, and for the
        // loading task.
        api = IHeartRadioManager2.getInstance();
    }

    @Override
    protected List<com.solrovia.playfi.widget.ListItemData> buildItems(Object results) {
        List<com.solrovia.playfi.widget.ListItemData> list = new ArrayList<com.solrovia.playfi.widget.ListItemData>();

        // A null results object yields an empty list rather than an error.
        if (results != null) {
            LocationResults data = (LocationResults) results;

            StateDataSet stateDataSet = data.getStateDataSet();
            for (State state : stateDataSet.getStateInfo()) {

                // Each state gets a disabled header titled with its name upper-cased in the
                // default locale. Example: state A with two cities and state B with none give four
                // rows: header A, the two cities, then header B.
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                item.setTitle(state.getStateName().toUpperCase(Locale.getDefault()));
                item.setEnabled(false);
                list.add(item);

                // Cities come from api.getCitiesForState for each state id, not from the cities
                // data set stored in the results. A null or empty answer leaves the header with no
                // rows under it.
                CitiesDataSet dataSet = api.getCitiesForState(state.getStateId());
                if (dataSet != null && dataSet.getCities() != null && dataSet.getCities().length > 0) {

                    for (City city : dataSet.getCities()) {
                        item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                        item.setTitle(city.getName());
                        // Only city rows carry a CityItem payload, which is what onItemSelected
                        // checks for before acting.
                        item.setPayload(new CityItem(city.getName(), city.getCityId(), state.getStateId(), state.getStateName()));
                        list.add(item);
                    }
                }
            }
        }

        return list;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, com.solrovia.playfi.widget.ListItemData data) {
        // Header rows have no CityItem payload, so tapping one sends nothing.
        if (data != null && data.getPayload() instanceof CityItem) {
            CityItem cityItem = (CityItem) data.getPayload();

            Intent intent = new Intent();
            // These three extra keys are the ones CityContentsFragment reads from its arguments;
            // the state id kept in CityItem is not sent.
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.city_id", cityItem.getCityId());
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.city_name", cityItem.getCityName());
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.state_name", cityItem.getStateName());
            intent.setAction(getCityContentsAction());
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Gets the name of the action to call when linking to a city.
     *
     * @return The city contents fragment action.
     */
    private String getCityContentsAction() {
        return "com.solrovia.playfi.iheartradio.city_contents_fragment";
    }

    @Override
    protected View createEmptyView(LayoutInflater inflate) {
        // Inflated with a null root, so no parent layout parameters are applied to the text view.
        TextView text = (TextView) inflate.inflate(R.layout.generic_emptyview_text, null, false);
        text.setText(R.string.Rhapsody_No_Stations_Found);
        return text;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        ApplicationSingleton applicationSingleton = ApplicationSingleton.getInstance();
        // Combines the small back arrow with the main icon through
        // ApplicationSingleton.combineImages.
        return applicationSingleton.combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.iheartradio_ab_main_icon);
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.IHeartRadio_Browse_By_Location);
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Rdio_No_More_Data;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_IHeartRadio;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected Object refreshTabs() {
        // Returns whatever readItemCount or restoreResultSet last stored, or null before either
        // has run.
        return resultSet;
    }

    @Override
    protected PriorityAsyncTask createTask(int start, int count) {
        // start and count are not used, because each task loads every state and city in one pass.
        return new LoadStationsTask();
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Shows the same short toast whatever the intent holds.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        // The ResultSet key matches the extra put by LoadStationsTask.onResult. The count is the
        // number of states, which counts headers only. It is 0 when the result, its state data set
        // or its state array is missing.
        resultSet = (LocationResults) intent.getSerializableExtra("ResultSet");
        if (resultSet != null && resultSet.getStateDataSet() != null && resultSet.getStateDataSet().getStateInfo() != null) {
            return resultSet.getStateDataSet().getStateInfo().length;
        }
        return 0;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.iheartradio.browse_by_location_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // This value is the action onResult broadcasts on failure.
        return "com.solrovia.playfi.iheartradio.browse_by_location_failure";
    }

    @Override
    protected void saveResultSet(Bundle tempContentBundle, String resultSetKey) {
        tempContentBundle.putSerializable(resultSetKey, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle tempContentBundle, String resultSetKey) {
        resultSet = (LocationResults) tempContentBundle.getSerializable(resultSetKey);
    }

    @Override
    protected String getLogTag() {
        return "IHeartRadioBrowseByLocation";
    }


    /**
     * Immutable payload that ties a city row to its city and state. It is an inner class, so each
     * instance holds a reference to the fragment.
     */
    public class CityItem {
        private final String cityName;
        private final String cityId;
        private final String stateId;
        private final String stateName;

        public CityItem(String cityName, String cityId, String stateId, String stateName) {
            this.cityName = cityName;
            this.cityId = cityId;
            this.stateId = stateId;
            this.stateName = stateName;
        }

        public String getCityId() {
            return cityId;
        }

        public String getCityName() {
            return cityName;
        }

        public String getStateName() {
            return stateName;
        }
    }

    /**
     * Runs fetchData in the background and reports the outcome as a broadcast from onPostExecute.
     */
    private class LoadStationsTask extends DefaultPriorityAsyncTask {
        /**
         * Separate from the fragment's field of the same name; the fragment only sees this value
         * once readItemCount reads it back from the success intent.
         */
        private LocationResults resultSet;

        @Override
        protected void onPostExecute(Object result) {
            onResult((IHeartRadioErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchData((Void[]) params);
        }

        /**
         * States are fetched before cities. If either call throws IHeartRadioException, the
         * exception's error code is returned and resultSet keeps its previous value, which is null
         * on a first run. Other exceptions are not caught here.
         */
        protected IHeartRadioErrorCode fetchData(Void... params) {
            IHeartRadioErrorCode error = IHeartRadioErrorCode.SUCCESS;

            try {
                StateDataSet stateDataSet = api.fetchStates(getThemedContext());
                CitiesDataSet cityDataSet = api.fetchCities(getThemedContext());

                resultSet = new LocationResults();
                resultSet.setCitiesDataSet(cityDataSet);
                resultSet.setStateDataSet(stateDataSet);

            } catch (IHeartRadioException exception) {

                error = exception.getIHeartRadioErrorEnum();
            }

            return error;
        }

        protected void onResult(IHeartRadioErrorCode code) {

            if (code == IHeartRadioErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", this.resultSet);
                // NoMoreData is always true, since one fetch returns the full set.
                intent.putExtra("NoMoreData", true);

                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(BrowseByLocationFragment.this.shouldShowActionBar());
                // The failure intent carries only the error code; no result set is attached.
                intent.putExtra("com.solrovia.playfi.iheartradio.error_code", code);

                getBroadcastManager().sendBroadcast(intent);
            }
        }

    }
}
