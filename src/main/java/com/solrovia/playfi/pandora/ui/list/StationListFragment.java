/*
 * Shows a list of Pandora stations that subclasses supply through loadStations(), and starts
 * playback or opens Now Playing when a row is tapped. StationsLoadTask runs loadStations() off the
 * UI thread and broadcasts the result under a ResultSet extra. readItemCount reads that extra back
 * into stationResultSet, and buildItems turns it into rows. Taps start a CheckPlaybackTypeTask, or
 * a LoadStationTask in removal mode. onComplete and onStationLoaded clear the matching task field,
 * so only one task of each kind runs at a time. Delete and rename broadcasts and onStationsChanged
 * reload the list, but only while NowPlayingState reports active.
 */
package com.solrovia.playfi.pandora.ui.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.pandora.PandoraErrorMessages;
import com.solrovia.playfi.pandora.ui.NowPlayingState;
import com.solrovia.playfi.pandora.ui.PandoraActivity;
import com.solrovia.playfi.pandora.ui.callback.Callback;
import com.solrovia.playfi.pandora.ui.callback.StationPlaybackListener;
import com.solrovia.playfi.pandora.ui.tasks.CheckPlaybackTypeTask;
import com.solrovia.playfi.pandora.ui.tasks.LoadStationTask;
import com.solrovia.playfi.pandora.ui.tasks.PlaybackCallback;
import com.solrovia.playfi.sdk.config.ApiException;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.ErrorHandler;
import com.solrovia.playfi.sdk.config.PandoraPlaylist;
import com.solrovia.playfi.sdk.config.ResultCode;
import com.solrovia.playfi.sdk.config.SortOrder;
import com.solrovia.playfi.sdk.config.StationListResult;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This Fragment is responsible for displaying a ListView of Pandora Stations.  Extend
 * this class and return the desired result set from loadStations() for a different list
 * based on the Fragment requirements.
 */
public abstract class StationListFragment extends StationMenuFragment implements PlaybackCallback, StationPlaybackListener, Callback {

    /**
     * Last loaded result. It is null until readItemCount or restoreResultSet sets it, and
     * reloadStations sets it back to null. Whether it is null decides which options menu
     * onCreateOptionsMenu inflates, and it also feeds isListEmpty and refreshTabs.
     */
    protected StationListResult stationResultSet;
    /**
     * Set in onAttach together with appState. Every playback check in this class reads the active
     * zone from appState and asks playerManager about it.
     */
    private PlayerManager playerManager;
    private ApplicationSingleton appState;
    /**
     * Created and registered in createContentView, and unregistered in onDestroyView.
     */
    private BroadcastReceiver stationChangeReceiver;
    /**
     * Non-null while a playback check runs, which stops a second one from starting. It is cleared
     * in onComplete.
     */
    private CheckPlaybackTypeTask playTask;
    /**
     * Cleared only in onStationLoaded. Until then, further taps in removal mode are ignored.
     */
    private LoadStationTask removalTask;
    /**
     * Both sort menu actions set this to true, and it is saved and restored with the result set.
     * While it is false, a load of the saved-stations list may resume the last played station.
     */
    private boolean sortByDate;
    /**
     * Bundle key that saveResultSet and restoreResultSet use for sortByDate.
     */
    private final String sortKey = "com.solrovia.playfi.pandora.sort_by_date_or_name";

    @Override
    public void onAttach(Context context) {
        AppLog.debug(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        playerManager = PlayerManager.getInstance();
        appState = ApplicationSingleton.getInstance();
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {

        // The parent view is built before the receiver is registered.
        View view = super.createContentView(context, parent, savedInstanceState);

        //Set up receivers
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.pandora.delete_station_success");
        intentFilter.addAction("com.solrovia.playfi.pandora.rename_station_success");
        stationChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Reload after a station was deleted or renamed
                if (action.equals("com.solrovia.playfi.pandora.delete_station_success") || action.equals("com.solrovia.playfi.pandora.rename_station_success")) {
                    // A delete or rename broadcast that arrives while NowPlayingState is inactive
                    // is ignored, and the list is not reloaded.
                    if (NowPlayingState.getInstance().isActive()) {
                        reloadStations();
                    }
                }
            }
        };
        // Registered on the fragment's broadcast manager. The unregister in onDestroyView must
        // stay paired with this call, or the receiver stays registered after the view is gone.
        getBroadcastManager().registerReceiver(stationChangeReceiver, intentFilter);

        return view;
    }

    @Override
    protected List<ListItemData> buildItems(Object dataSet) {
        // A null data set fails this instanceof check too, so it also throws.
        if (!(dataSet instanceof StationListResult)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than PandoraStationResultSet");
        }

        List<ListItemData> list = new ArrayList<>();

        StationListResult stationResultSet = (StationListResult) dataSet;

        // A null or empty station array returns an empty list.
        if (stationResultSet.getStations() != null && stationResultSet.getStations().length > 0) {

            PandoraPlaylist[] stations = stationResultSet.getStations();
            final int itemCount = stations != null ? stations.length : 0;

            for (int i = 0; i < itemCount; i++) {
                PandoraPlaylist station = stations[i];

                // Header rows appear only when hasSectionHeaders() is true. Three names are
                // matched case-insensitively and replaced by localized strings, and any other name
                // is shown as it is. Headers are disabled and get no payload.
                if (hasSectionHeaders() && station.isSectionHeader()) {
                    ListItemData item = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                    if (station.getName().equalsIgnoreCase("artists")) {
                        item.setTitle(getString(R.string.Artists));
                    } else if (station.getName().equalsIgnoreCase("songs")) {
                        item.setTitle(getString(R.string.Tracks));
                    } else if (station.getName().equalsIgnoreCase("genreStations")) {
                        item.setTitle(getString(R.string.Genres));
                    } else {
                        item.setTitle(station.getName());
                    }

                    item.setEnabled(false);
                    list.add(item);
                } else {
                    ListItemData item;

                    if (isSavedStationsList()) {
                        // Saved lists have three row kinds. A shuffle row has a fixed title and
                        // uses its art URL as caption, or, without one, the shuffle drawable is
                        // passed through setSortOrder. A shared row gets the shared icon and the
                        // shared-station popup menu. A regular row gets the regular popup menu.
                        if (station.isShuffle()) {
                            item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON);
                            item.setTitle(getResources().getString(R.string.Pandora_Shuffle));
                            if (station.getArtUrl() != null) {
                                item.setCaption(station.getArtUrl());
                            } else {
                                item.setSortOrder(R.drawable.pandora_shuffle);
                            }
                        } else if (station.isShared()) {
                            item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_ICON_PLAYICON_CONTEXT_MENU);
                            item.setTitle(station.getName());
                            item.setPosition(R.drawable.pandora_shared_station);
                            item.setColumns(R.menu.pandora_shared_stations_list_item_menu);
                            item.setCaption(station.getArtUrl());
                        } else {
                            item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON_CONTEXT_MENU);
                            item.setColumns(R.menu.pandora_list_item_menu);
                            item.setTitle(station.getName());
                            item.setCaption(station.getArtUrl());
                        }

                    } else if (showsArtistSubtext()) {
                        item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
                        item.setTitle(station.getName());

                        // Joins the names with ", " and then drops the trailing two characters.
                        // For example, ["A","B"] builds "A, B, " and becomes "A, B". An empty
                        // array leaves "", which is kept as it is because its length is under 2.
                        String artistNames = "";
                        for (int j = 0; j < station.getArtistNames().length; j++) {
                            artistNames += station.getArtistNames()[j] + ", ";
                        }
                        // Remove last comma
                        item.setLabel(artistNames.length() >= 2 ? artistNames.substring(0, artistNames.length() - 2) : artistNames);
                        item.setCaption(station.getArtUrl());
                    } else {
                        item = new ListItemData(ListItemType.LIST_ITEM_TEXT_PLAYICON);
                        item.setTitle(station.getName());
                    }

                    // The station is kept on the row so that onItemSelected, onItemLongClick and
                    // the popup menu handlers can get it back.
                    item.setPayload(station);
                    list.add(item);
                }
            }
        }

        return list;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, final int position, final long id, ListItemData item) {
        // Rows without a PandoraPlaylist payload, such as section headers, do nothing when tapped.
        if (item.getPayload() instanceof PandoraPlaylist) {
            PandoraPlaylist station = (PandoraPlaylist) item.getPayload();
            // In removal mode, load the station with the removal task
            if (isStationRemovalMode()) {
                // A second tap while a removal load is still running is dropped.
                if (removalTask == null) {
                    removalTask = new LoadStationTask(getThemedContext().getApplicationContext(),
                            getBroadcastManager(), this);
                    removalTask.execute(station);
                }
            } else {
                // needsPlayed is false only when all of these hold: a current station exists, the
                // active zone is active or prepared, its media type is Pandora, and the tapped
                // station's ID matches the current one ignoring case. In that case the list jumps
                // straight to Now Playing; otherwise playback is checked and started.
                PandoraPlaylist playableItem = ControllerManager.getInstance().getCurrentStation();
                final boolean needsPlayed = !(playableItem != null &&
                        (playerManager.isActive(appState.getActiveZone()) ||
                                playerManager.isPrepared(appState.getActiveZone())) &&
                        playerManager.getMediaType(appState.getActiveZone()) == MusicService.PANDORA_MEDIA &&
                        playableItem.getStationId().equalsIgnoreCase(station.getStationId()));
                // If it's the same item and it's actively playing, just always jump to Now Playing content
                // For anything else start playback of the station
                if (!needsPlayed) {

                    sendNowPlaying(false);
                } else {
                    // Only one playback check runs at a time. onComplete clears playTask.
                    if (playTask == null) {
                        playTask = new CheckPlaybackTypeTask(true, station, getBroadcastManager(), this);
                        playTask.execute();
                    }
                }
            }
        }
    }

    /**
     * The flag is sent as the is_new_playback extra. It is false when jumping to a station already
     * playing, and true after onStationLoaded reports NO_ERROR.
     */
    private void sendNowPlaying(boolean playbackError) {
        Intent i = new Intent("com.solrovia.playfi.pandora.now_playing_fragment");
        i.putExtra("com.solrovia.playfi.pandora.is_new_playback", playbackError);
        getBroadcastManager().sendBroadcast(i);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Replaces the parent's "no stations" text with a generic "no content" message.
        TextView textView = (TextView) inflater.inflate(R.layout.generic_emptyview_text, null, false);
        textView.setText(R.string.No_Content_Found);
        return textView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Pandora;
    }

    @Override
    protected int getPagerAdapter() {
        return 100;
    }

    @Override
    protected Object refreshTabs() {
        return stationResultSet;
    }

    public boolean isListEmpty() {
        // A list whose load task is still running is never reported as empty, even if no stations
        // are loaded yet.
        return !hasBackgroundTask() && (stationResultSet == null || stationResultSet.getStations() == null || stationResultSet.getStations().length == 0);
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int startIndex, int pageSize) {
        // The start index and page size are ignored. Each task loads the whole set, and
        // onLoadComplete marks it NoMoreData.
        return new StationsLoadTask();
    }

    @Override
    protected void handleResultIntent(Intent result) {
        // The error_code_enum extra is the one onLoadComplete adds on failure. Its code picks a
        // message from PandoraErrorMessages. Without that extra, the generic Load_Failure toast is
        // shown.
        if (result != null && result.hasExtra("error_code_enum") && result.getSerializableExtra("error_code_enum") != null) {
            ResultCode errorCode = (ResultCode) result.getSerializableExtra("error_code_enum");
            Toast.makeText(getThemedContext(), PandoraErrorMessages.errorMessages.get(errorCode.getCode()), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int readItemCount(Intent result) {
        // A missing ResultSet extra leaves stationResultSet null and the count 0. The options menu
        // is invalidated so onCreateOptionsMenu can switch to the saved-stations menu once a
        // result exists.
        stationResultSet = (StationListResult) result.getSerializableExtra("ResultSet");

        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }

        return stationResultSet != null && stationResultSet.getStations() != null ? stationResultSet.getStations().length : 0;
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // restoreResultSet reads these two entries back using the same keys.
        outState.putSerializable(key, stationResultSet);
        outState.putBoolean(sortKey, sortByDate);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        stationResultSet = (StationListResult) savedInstanceState.getSerializable(key);
        sortByDate = savedInstanceState.getBoolean(sortKey);
    }

    // Override Methods
    @Override
    public void onComplete() {
        // After a playback check finishes, NowPlayingState is reset only when the sort order is
        // "recently played". Clearing playTask then allows the next tap to start a check.
        SortOrder sortOrder = ControllerManager.getInstance().getSortOrder();
        if (sortOrder == SortOrder.SORT_RECENTLY_PLAYED) {
            NowPlayingState.getInstance().reset();
        }
        if (playTask != null) {
            playTask = null;
        }
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {
        PandoraPlaylist station;
        boolean isCurrentStation = false;
        // Returns true only when the active zone is prepared or active with Pandora media and the
        // row's station ID equals the current station's ID ignoring case. Every other case returns
        // false, including rows without a station payload and a missing current station or ID.
        if ((playerManager.isPrepared(appState.getActiveZone()) || playerManager.isActive(appState.getActiveZone())) &&
                playerManager.getMediaType(appState.getActiveZone()) == MusicService.PANDORA_MEDIA &&
                ControllerManager.getInstance().getCurrentStation() != null && ControllerManager.getInstance().getCurrentStation().getStationId() != null && item.getPayload() instanceof PandoraPlaylist) {
            station = (PandoraPlaylist) item.getPayload();
            isCurrentStation = (station.getStationId() != null && station.getStationId().equalsIgnoreCase(ControllerManager.getInstance().getCurrentStation().getStationId()));
        }

        return isCurrentStation;
    }

    @Override
    public void onStationLoaded(PlayerError error) {
        // Cleared whatever the outcome, so removal taps work again. A null error does nothing
        // beyond this.
        if (removalTask != null) {
            removalTask = null;
        }
        if (error != null) {
            // NO_ERROR resets NowPlayingState and opens Now Playing with is_new_playback true. Any
            // other error broadcasts now_playing_failure with a message resource taken from
            // PandoraActivity.getErrorMessageResId.
            if (error == PlayerError.NO_ERROR) {
                NowPlayingState.getInstance().reset();
                sendNowPlaying(true);
            } else {
                Intent i = new Intent();
                i.setAction("com.solrovia.playfi.pandora.now_playing_failure");
                i.putExtra("error_code", PandoraActivity.getErrorMessageResId(error));
                getBroadcastManager().sendBroadcast(i);
            }
        }
    }

    // Abstract or Conditionals
    protected abstract StationListResult loadStations() throws ApiException;

    /**
     * These three hooks default to false, and subclasses override them to change row layout and
     * tap handling.
     */
    protected boolean isStationRemovalMode() {
        return false;
    }

    protected boolean showsArtistSubtext() {
        return false;
    }

    protected boolean hasSectionHeaders() {
        return false;
    }

    // Custom Methods
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The saved-stations menu is inflated only after a result set exists. Because
        // reloadStations clears the set and invalidates the menu, the create/sign-out menu shows
        // while a reload is running.
        if (isSavedStationsList() && stationResultSet != null) {
            inflater.inflate(R.menu.pandora_stations_list, menu);
        } else {
            inflater.inflate(R.menu.pandora_create_station_signout_options_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Disable menu items when already sorting by current sort type
        if (menu.findItem(R.id.action_sort_by_date) != null && ControllerManager.getInstance().getSortOrder().equals(SortOrder.SORT_RECENTLY_PLAYED)) {
            // Because of the else-if, at most one sort item is disabled per call: the one matching
            // the current ControllerManager sort order.
            menu.findItem(R.id.action_sort_by_date).setEnabled(false);
        } else if (menu.findItem(R.id.action_sort_by_name) != null && ControllerManager.getInstance().getSortOrder().equals(SortOrder.SORT_ALPHABETICALLY)) {
            menu.findItem(R.id.action_sort_by_name).setEnabled(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_create_station: {
                Intent i = new Intent("com.solrovia.playfi.pandora.create_station_fragment");
                getBroadcastManager().sendBroadcast(i);
                break;
            }
            case R.id.action_sort_by_date: {
                // The sort order is stored in the shared ControllerManager before reloading, so
                // the next loadStations call can pick it up.
                ControllerManager.getInstance().setSortOrder(SortOrder.SORT_RECENTLY_PLAYED);
                sortByDate = true;
                reloadStations();
                break;
            }
            case R.id.action_sort_by_name: {
                ControllerManager.getInstance().setSortOrder(SortOrder.SORT_ALPHABETICALLY);
                sortByDate = true;
                reloadStations();
                break;
            }
            case R.id.action_sign_out: {
                // When isSolroviaOverride() returns true, no sign-out dialog is requested, but the
                // item still counts as handled.
                if (!ApplicationSingleton.isSolroviaOverride()) {
                    Intent i = new Intent();
                    i.setAction("com.solrovia.playfi.pandora.logout_dialog_fragment");
                    getBroadcastManager().sendBroadcast(i);
                }
                break;
            }
            case R.id.menu_browse_genres: {
                Intent i = new Intent("com.solrovia.playfi.pandora.browse_genres_fragment");
                getBroadcastManager().sendBroadcast(i);
                break;
            }
            default: {
                // Let the superclass handle all other options
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in createContentView.
        getBroadcastManager().unregisterReceiver(stationChangeReceiver);
        super.onDestroyView();
    }

    private void reloadStations() {
        FragmentActivity activity = getActivity();
        // The result set is cleared before the menu is invalidated, so onCreateOptionsMenu falls
        // back to the non-saved menu. isListEmpty depends on it as well.
        stationResultSet = null;
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
        // Asks the base list fragment to load again, which goes through createTask and a new
        // StationsLoadTask.
        reloadListView();
    }

    @Override
    public void onStationsChanged() {
        // Station changes are applied only while NowPlayingState is active.
        if (NowPlayingState.getInstance().isActive()) {
            reloadStations();
        }
    }

    /**
     * Runs loadStations() in the background and turns an ApiException into its ResultCode.
     * onPostExecute then routes the outcome on the UI thread.
     */
    private class StationsLoadTask extends DefaultPriorityAsyncTask {

        /**
         * Written in doInBackground and read in onPostExecute. It stays null when loadStations
         * throws.
         */
        private StationListResult loadedResults;

        @Override
        protected void onPostExecute(Object result) {
            onLoadComplete((ResultCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchStations((Void[]) params);
        }

        protected ResultCode fetchStations(Void... params) {
            try {
                // If loadStations returns null, the result is still SUCCESS. onLoadComplete then
                // reaches its last branch and broadcasts without an error code, so
                // handleResultIntent shows Load_Failure.
                loadedResults = loadStations();
            } catch (ApiException e) {
                return e.getResultCode();
            }

            return ResultCode.SUCCESS;
        }

        protected void onLoadComplete(ResultCode result) {
            if (result == ResultCode.SUCCESS && loadedResults != null) {
                // A saved-stations list with no stations sends the user to the no-saved-stations
                // screen instead of showing an empty list.
                if (isSavedStationsList() && (loadedResults.getStations() == null || loadedResults.getStations().length == 0)) {
                    Intent i = new Intent("com.solrovia.playfi.pandora.no_saved_stations_fragment");

                    getBroadcastManager().sendBroadcast(i);
                } else {
                    // Resuming the last station requires all of these: a saved list, sortByDate
                    // still false, a lastStationId in default preferences, and a zone that is
                    // neither active nor prepared. The playTask == null check inside the loop
                    // means at most one check starts, even if the ID appears twice.
                    if (isSavedStationsList() && !sortByDate && loadedResults.getStations() != null) {
                        // get the last saved station id
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getThemedContext());
                        String lastStationId = sharedPreferences.getString("lastStationId", null);
                        // only resume it when nothing is active or prepared in the zone yet
                        if (lastStationId != null && !playerManager.isActive(appState.getActiveZone()) && !playerManager.isPrepared(appState.getActiveZone())) {
                            for (PandoraPlaylist item : loadedResults.getStations()) {
                                if (lastStationId.equals(item.getStationId()) && playTask == null) {
                                    playTask = new CheckPlaybackTypeTask(true, item, getBroadcastManager(), StationListFragment.this);
                                    playTask.execute();
                                }
                            }
                        }
                    }

                    Intent i = new Intent();
                    // Broadcast to the base list's more-data action. NoMoreData true ends paging
                    // after this single load, and readItemCount reads the ResultSet extra.
                    i.setAction(getMoreDataAction());
                    i.putExtra("ResultSet", loadedResults);
                    i.putExtra("NoMoreData", true);
                    getBroadcastManager().sendBroadcast(i);
                }
            } else if (result == ResultCode.CONNECTION_TIMEOUT || result == ResultCode.LICENSING_RESTRICTIONS
                    || result == ResultCode.USER_NOT_ACTIVE || result == ResultCode.ERROR_DEVICE_DISABLED) {
                // These four codes go to ErrorHandler with the current zone, and nothing is
                // broadcast to the list.
                ErrorHandler.getInstance().reportError(result, ControllerManager.getInstance().getCurrentZone());
            } else {
                Intent i = new Intent();
                i.setAction(shouldShowActionBar());
                // SUCCESS reaches this branch only when loadedResults is null, and it gets no
                // error code.
                if (result != ResultCode.SUCCESS) {
                    i.putExtra("error_code_enum", result);
                }
                getBroadcastManager().sendBroadcast(i);
            }
        }
    }
}
