/*
 * Shows predictive station search results that refresh as the user types, using the list machinery
 * of StationListFragment. The query comes from the fragment arguments on first creation. On
 * recreation it comes back through saveResultSet and restoreResultSet. Each requery cancels any
 * running background work and any pending reload, stores the new text, and posts one reload to the
 * main thread 100 ms later, so a burst of keystrokes produces a single reload. loadStations passes
 * the current query, the add-variety flag and a localized "by" label to ControllerManager. When
 * add-variety is set, picking a playlist starts an AddVarietyTask for the station token instead of
 * the default selection.
 */
package com.solrovia.playfi.pandora.ui.createstation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

public class AutoCompleteSearchResultFragment extends StationListFragment {

    /**
     * Holds the single pending delayed reload, or null when none is queued; schedulePendingQuery
     * posts a new one only while this is null.
     */
    private Runnable queryRunnable;
    private Handler handler;
    private String searchQuery;
    private boolean addVariety;
    private String stationToken;
    private String byLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppLog.debug(logTag, "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            Bundle args = getArguments();

            // Only a fresh creation takes the query from the arguments; after recreation,
            // restoreResultSet supplies the last typed query instead, so the original argument
            // does not overwrite it.
            if (savedInstanceState == null) {
                searchQuery = args.getString("com.solrovia.playfi.pandora.extra.search_query");
            }

            addVariety = args.getBoolean("com.solrovia.playfi.pandora.extra.add_variety");

            stationToken = args.getString("com.solrovia.playfi.pandora.extra.station_token");

        }

        // Bound to the main looper so the delayed reload runs on the UI thread, where the list
        // view may be touched.
        handler = new Handler(Looper.getMainLooper());

        // Resolved once here and reused for every search call made by loadStations.
        byLabel = getString(R.string.By);
    }

    @Override
    protected void saveResultSet(Bundle bundle, String listType) {
        // Stored next to the base class's saved data so that restoreResultSet can read the same
        // key back.
        bundle.putString("com.solrovia.playfi.pandora.extra.search_query", searchQuery);
        super.saveResultSet(bundle, listType);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String listType) {
        super.restoreResultSet(savedInstanceState, listType);

        searchQuery = savedInstanceState.getString("com.solrovia.playfi.pandora.extra.search_query");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setFooterDividersEnabled(false);
        getListView().setHeaderDividersEnabled(false);
    }

    public void requery(String newTextQuery) {

        // Empty text is ignored here; the parent fragment handles cleared text by navigating back
        // instead.
        if (newTextQuery.length()>0) {

            AppLog.info("============PANDORA==========", "=============PANDORA============Inside re query()=====newText = " + newTextQuery);

            // The order matters: stop running work, drop any queued reload, then store the text
            // and queue a new reload. For example, typing "ab" and then "abc" within 100 ms
            // removes the "ab" reload, so only one reload runs, with "abc".
            cancelBackgroundTask();

            reloadStations();

            this.searchQuery = newTextQuery;
            schedulePendingQuery();
        }
    }

    private void reloadStations() {
        if (queryRunnable != null) {
            // Removing the callback alone is not enough; queryRunnable must also be nulled, or
            // schedulePendingQuery would see it as still pending and post nothing.
            handler.removeCallbacks(queryRunnable);
            queryRunnable = null;
        }
    }

    private void schedulePendingQuery() {
        if (queryRunnable == null) {
            queryRunnable = new Runnable() {
                @Override
                public void run() {

                    // If the fragment is being removed/destroyed, then do not carry on with the request.
                    if (getView() == null) {
                        return;
                    }

                    // Clearing the cached result set makes the reload fetch results for the new
                    // query instead of showing the old ones.
                    stationResultSet = null;
                    reloadListView();
                }
            };
            // The 100 ms delay is the debounce window in which further keystrokes replace this
            // reload.
            handler.postDelayed(queryRunnable, 100);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes a queued reload before the view is torn down, so it cannot run against a
        // destroyed view.
        reloadStations();
        super.onDestroyView();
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
        return "com.solrovia.playfi.pandora.autocomplete_search_result_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.pandora.autocomplete_search_result_fail";
    }

    @Override
    protected String getLogTag() {
        return "AutoCompleteSearchResultFragment";
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {

        if (addVariety) {
            // In add-variety mode, only playlist items react; any other selected item is ignored.
            if (item.getPayload() instanceof PandoraPlaylist) {
                new AddVarietyTask(getThemedContext(), getBroadcastManager(), stationToken, ((PandoraPlaylist) item.getPayload()).getToken()).execute(new Void[0]);
            }
        } else {
            super.onItemSelected(parent, view, position, id, item);
        }

    }

    @Override
    protected StationListResult loadStations() throws ApiException {
        return ControllerManager.getInstance().getStationsForSearch(searchQuery, addVariety, byLabel);
    }
}
