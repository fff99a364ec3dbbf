/*
 * Shows the user's library stations as a paged list. Each page is loaded by a background task that
 * asks the station service for an offset and limit, then announces success or failure through a
 * local broadcast. On success, readItemCount appends the new page to the cached result set, which
 * refreshTabs hands back and buildItems turns into rows. Tapping a row starts that station, or
 * broadcasts a now-playing notice if it is already playing in the active zone. A receiver
 * registered in createContentView and removed in onDestroyView clears the cache and reloads
 * whenever onRefresh sends the station-removed action.
 */
package com.solrovia.playfi.rhapsody.ui.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rhapsody.ui.LibraryUpdateListener;
import com.solrovia.playfi.rhapsody.ui.MyLibraryManager;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.TrackPlaybackManager;
import com.solrovia.playfi.rhapsody.ui.listener.OnRefreshListener;
import com.solrovia.playfi.rhapsody.ui.search.RhapsodySearchOptionsBase;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyStation;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyStationResultSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

public class UserLibraryStationsFragment extends RhapsodySearchOptionsBase implements OnRefreshListener, LibraryUpdateListener {

    /**
     * Obtained in onAttach for the activity; it toggles library entries and cancels a station's
     * pending task when that row's popup closes.
     */
    private MyLibraryManager libraryManager;

        /**
         * Created and registered in createContentView and unregistered in onDestroyView, so it
         * exists only while the view does.
         */
        private BroadcastReceiver libraryRemovedReceiver;
        /**
         * Local broadcast action that onRefresh sends and the receiver listens for; both must use
         * this same string for the reset to happen.
         */
        private final String removedAction = "com.solrovia.playfi.rhapsody.library_station_removed";
        /**
         * Set in onAttach; the load task and the already-playing check both read it, so they rely
         * on attach having run first.
         */
        protected RhapsodyService rhapsodyApi;
        /**
         * Holds every station loaded so far across pages, merged by readItemCount. Setting it to
         * null before reloadListView means the next page is stored fresh instead of being appended
         * to old data.
         */
        private RhapsodyStationResultSet stationResultSet;
        /**
         * Playback manager used to start a station that is not already playing.
         */
        private TrackPlaybackManager stationPlayer;

        @Override
        protected View createContentView(Context baseContext, ViewGroup container, Bundle savedInstanceState) {
            View rootView = super.createContentView(baseContext, container, savedInstanceState);

            IntentFilter filter = new IntentFilter();
            filter.addAction(removedAction);

            libraryRemovedReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(removedAction)) {
                        // Dropping the cache first makes readItemCount keep the next page as a new
                        // set rather than append it to the stale stations.
                        stationResultSet = null;
                        reloadListView();
                    }
                }
            };
            // Goes through the same broadcast manager that onRefresh and the load task send on; it
            // is paired with the unregister in onDestroyView.
            getBroadcastManager().registerReceiver(libraryRemovedReceiver, filter);
            return rootView;
        }

        @Override
        protected String getLogTag() {
            return "RhapsodyUserLibraryStationsFragment";
        }

        @Override
        protected int getContentThemeResId() {
            return R.style.Theme_Rhapsody_Station;
        }

        @Override
        protected View createEmptyView(LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);

            TextView text = (TextView)view;
            // Fills the shared empty-text message with the lower-cased stations label.
            text.setText(String.format(getString(R.string.Rhapsody_Empty_Text_Message), getString(R.string.Rhapsody_Stations).toLowerCase()));

            return view;
        }

        @Override
        protected int getNoMoreDataMessageId() {
            return -1;
        }

        @Override
        protected int getPagerAdapter() {
            // Returns 20, the same number notifyResult compares a page's size against when setting
            // NoMoreData.
            return 20;
        }

        @Override
        protected Object refreshTabs() {
            // Hands back the merged cache, which is null after a reset or before the first page
            // arrives.
            return stationResultSet;
        }

        @Override
        public void onAttach(Context activity) {
            AppLog.log(logTag, "onAttach this [" + this + "]");
            super.onAttach(activity);
            // The service and both manager references are fetched here, after super.onAttach. The
            // load task, popup handlers and playback code all read them later.
            rhapsodyApi = RhapsodyService.getInstance();
            libraryManager = RhapsodyManager.getInstance().getLibraryMenu(activity);
            stationPlayer = RhapsodyManager.getInstance().getPlaybackManager();
        }

        @Override
        protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
            // Each page gets its own task bound to the requested offset and limit.
            return new StationsLoadTask(offset, limit);
        }

        @Override
        protected void handleResultIntent(Intent resultIntent) {
            // Reads the error_code extra that notifyResult puts on the failure intent and shows it
            // as a toast.
            RhapsodyErrorCode errorCode = (RhapsodyErrorCode)resultIntent.getSerializableExtra("error_code");
            RhapsodyManager.showErrorToast(getThemedContext(), errorCode);
        }

        @Override
        protected int readItemCount(Intent resultIntent) {
            // The ResultSet extra holds only the page just fetched.
            RhapsodyStationResultSet resultSet = (RhapsodyStationResultSet)resultIntent.getSerializableExtra("ResultSet");
            // With a cache present, a new set is built with the old stations followed by the new
            // ones. For example, 20 cached plus a page of 7 gives 27 stations, and the offset
            // comes from the new page.
            if (stationResultSet != null) {
                final RhapsodyStationResultSet tempResultSet = new RhapsodyStationResultSet();
                tempResultSet.setOffset(resultSet.getOffset());
                // append the new page to the stations already loaded
                tempResultSet.setStations((RhapsodyStation[]) ArrayUtils.addAll(stationResultSet.getStations(), resultSet.getStations()));
                this.stationResultSet = tempResultSet;
            } else {
                // With no cache yet, the first page becomes the cache as it is.
                this.stationResultSet = resultSet;
            }

            // The count returned covers only the new page, not the merged total, and is 0 when the
            // page has no station array.
            RhapsodyStation[] stations = resultSet.getStations();
            return stations != null ? stations.length : 0;
        }

        @Override
        protected String shouldShowActionBar() {
            // Action used for the failure broadcast in notifyResult.
            return "com.solrovia.playfi.rhapsody.user_library_stations_fail";
        }

        @Override
        protected String getMoreDataAction() {
            // Action used for the success broadcast in notifyResult.
            return "com.solrovia.playfi.rhapsody.user_library_station_success";
        }

        @Override
        protected void saveResultSet(Bundle outState, String key) {
            // Stores the whole merged cache, so a restored fragment keeps every page loaded so
            // far.
            outState.putSerializable(key, stationResultSet);
        }

        @Override
        protected void restoreResultSet(Bundle savedInstanceState, String key) {
            stationResultSet = (RhapsodyStationResultSet)savedInstanceState.getSerializable(key);
        }

        @Override
        protected boolean getPageChangeListener() {
            return true;
        }

        @Override
        protected CharSequence getTitle() {
            return getResources().getString(R.string.Stations);
        }

        @Override
        public void onLibraryUpdated() {
            // Reloads only when the session manager's consumeUpdate returns true for this key;
            // otherwise the cached list stays.
            if (RhapsodyManager.getInstance().getSessionManager().consumeUpdate("MyMusicStationsFragment", null)) {
                stationResultSet = null;
                reloadListView();
            }
        }

        @Override
        protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem menuItem, ListItemData itemData, final int position) {
            final Object payload = itemData.getPayload();
            // Rows built by buildItems carry a StationInfo payload; any other payload falls
            // through and returns false.
            if (payload instanceof StationInfo) {
                final StationInfo item = (StationInfo)payload;
                // Looked up from the popup so the toggle call receives the add-to-library item
                // along with the station id and name.
                MenuItem addMenuItem = popupMenu.getMenu().findItem(R.id.addToLibrary);
                switch (menuItem.getItemId()) {
                    case R.id.addToLibrary:
                        // Returning true marks the click as handled; any other menu id returns
                        // false.
                        libraryManager.toggleLibraryEntry(item.stationId, item.stationName, addMenuItem, getLibraryActionHandler());
                        return true;
                }
            }
            return false;
        }

        protected OnRefreshListener getLibraryActionHandler() {
            // The fragment itself is passed to toggleLibraryEntry as the refresh listener, so any
            // refresh through it lands in onRefresh.
            return this;
        }

        @Override
        public void onRefresh() {
            Intent intent = new Intent();
            // Sending a broadcast instead of reloading directly routes the reset through the
            // receiver from createContentView, which clears the cache and reloads.
            intent.setAction(removedAction);
            getBroadcastManager().sendBroadcast(intent);
        }

        @Override
        protected void onPopupMenuDismissed(PopupMenu popupMenu, ListItemData itemData, final int position) {
            final Object payload = itemData.getPayload();
            if (payload instanceof StationInfo) {
                final StationInfo item = (StationInfo)payload;
                // Cancels any library task pending for this station once its popup is closed.
                libraryManager.cancelTask(item.stationId);
            }
        }

        @Override
        protected List<ListItemData> buildItems(Object data) {
            // Only a station result set is accepted; any other type, including null, throws.
            if (!(data instanceof RhapsodyStationResultSet)) {
                throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodyStationResultSet");
            }
            final List<ListItemData> list = new ArrayList<ListItemData>();

            RhapsodyStationResultSet searchResults = (RhapsodyStationResultSet)data;
            RhapsodyStation[] stations;
            int stationCount;
            String stationId;

            stations = searchResults.getStations();
            // A missing station array yields an empty list rather than an error.
            stationCount = stations != null ? stations.length : 0;

            for (int i = 0; i < stationCount; i++) {
                String trackName = stations[i].getName();
                stationId = stations[i].getId();
                String artistName = stations[i].getArtists();
                String stationType = stations[i].getType();
                // Each station needs an images object, because its medium image URL is read
                // directly.
                String imageURL = stations[i].getImages().getMedium();
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                item.setTitle(trackName);
                item.setLabel(artistName);
                item.setSummary(stationType);
                // Columns carries the popup menu resource for the row, which subclasses can change
                // through getListItemMenuResId.
                item.setColumns(getListItemMenuResId());
                item.setCaption(imageURL);
                // Only the id and name are kept on the row, and these are what playback, the
                // library toggle and the long-click check read.
                item.setPayload(new StationInfo(stationId, trackName));
                list.add(item);
            }
            return list;
        }

        protected int getListItemMenuResId() {
            return R.menu.rhapsody_library_station_list_item_menu;
        }

        @Override
        protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
            // A null item is ignored.
            if (item != null) {
                startPlayback(item);
            }
        }

        private void startPlayback(ListItemData data) {
            final Object payload = data.getPayload();
            boolean selectingAlreadyPlayingTrack = false;
            if (payload instanceof StationInfo) {
                final StationInfo item = (StationInfo)payload;
                PlayerManager pm = PlayerManager.getInstance();
                // A station counts as already playing only when all of these hold: the active zone
                // is active or prepared, its media type is this service's radio, and the current
                // station id matches ignoring case.
                if (pm.isActive(ApplicationSingleton.getInstance().getActiveZone()) || pm.isPrepared(ApplicationSingleton.getInstance().getActiveZone())) {
                    if (pm.getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.RHAPSODY_RADIO) {
                        if (rhapsodyApi.getCurrentStation() != null && rhapsodyApi.getCurrentStation().getId().equalsIgnoreCase(item.stationId)) {
                            selectingAlreadyPlayingTrack = true;
                        }
                    }
                }
                AppLog.log(logTag, "startTrack - selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack);
                if (!selectingAlreadyPlayingTrack) {
                    // A different station is started.
                    updateVisibleItems(item);
                } else {
                    // The same station is not restarted; a now-playing broadcast is sent instead.
                    sendNowPlayingBroadcast(item.stationName);
                }
            }

        }

        private void updateVisibleItems(final StationInfo item) {
            // A bare station carrying just the id and name is handed to startStation together with
            // the broadcast manager.
            RhapsodyStation station = new RhapsodyStation();
            station.setId(item.stationId);
            station.setName(item.stationName);
            stationPlayer.startStation(station, getBroadcastManager());

        }

        private void sendNowPlayingBroadcast(String stationName) {
            Intent nowPlayingIntent = new Intent();
            nowPlayingIntent.setAction("com.solrovia.playfi.rhapsody.radio_now_playing_fragment");
            // Flags the intent as a reselect of the current station and carries the station's
            // name.
            nowPlayingIntent.putExtra("com.solrovia.playfi.rhapsody.extra.same_track", true);
            nowPlayingIntent.putExtra("com.solrovia.playfi.rhapsody.extra.station_name", stationName);
            getBroadcastManager().sendBroadcast(nowPlayingIntent);
        }

        @Override
        protected boolean onItemLongClick(ListItemData item, int position) {
            // Returns true only when all of these hold: the active zone is prepared or active with
            // this service's radio, a current track exists, and the row's station id equals the
            // current station's id exactly. Every other case returns false.
            if (PlayerManager.getInstance().isPrepared(ApplicationSingleton.getInstance().getActiveZone())
                    || PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone())) {
                if (PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.RHAPSODY_RADIO &&
                        RhapsodyService.getInstance().getCurrentTrack() != null) {
                    if (item.getPayload() instanceof StationInfo) {
                        final StationInfo itemStation = (StationInfo)item.getPayload();
                        if (RhapsodyService.getInstance().getCurrentStation() != null) {
                            return itemStation.stationId.equals(RhapsodyService.getInstance().getCurrentStation().getId());
                        }
                    }

                }
            }
            return false;
        }

        @Override
        public void onDestroyView() {
            // Unregisters before the superclass tears down the view, matching the registration in
            // createContentView.
            getBroadcastManager().unregisterReceiver(libraryRemovedReceiver);
            super.onDestroyView();
        }

        /**
         * Fetches one page in the background and reports it through a local broadcast rather than
         * a direct callback.
         */
        private class StationsLoadTask extends DefaultPriorityAsyncTask {

            private final int offset;

            private final int limit;

            /**
             * Filled by fetchStations and read by notifyResult; it stays null if the fetch threw.
             */
            private RhapsodyStationResultSet resultSet;

            StationsLoadTask(int offset, int limit) {
                this.offset = offset;
                this.limit = limit;
            }

            protected RhapsodyErrorCode fetchStations(Void... params) {
                RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;
                // A service exception is turned into its error code instead of propagating, so
                // notifyResult still gets a code for it.
                try {
                    resultSet = rhapsodyApi.getStations(offset, limit);
                } catch (RhapsodyException e) {
                    errorCode = e.getErrorEnum();
                }
                return errorCode;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // The Object array is cast to Void[] to reach fetchStations.
                return fetchStations((Void[])params);
            }

            @Override
            protected void onPostExecute(Object result) {
                // The result is the error code returned by fetchStations.
                notifyResult((RhapsodyErrorCode)result);
            }

            protected void notifyResult(RhapsodyErrorCode errorCode) {
                if (errorCode == RhapsodyErrorCode.SUCCESS) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(getMoreDataAction());
                    resultIntent.putExtra("ResultSet", resultSet);
                    RhapsodyStation[] stations = resultSet.getStations();
                    int itemCount = stations != null ? stations.length : 0;
                    // NoMoreData is true whenever the page holds anything other than exactly 20
                    // stations. A page of 20 gives false, while a page of 13 or no station array
                    // gives true.
                    resultIntent.putExtra("NoMoreData", 20 != itemCount);
                    getBroadcastManager().sendBroadcast(resultIntent);
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(shouldShowActionBar());
                    // Failures carry only the error code, which handleResultIntent reads back.
                    resultIntent.putExtra("error_code", errorCode);
                    getBroadcastManager().sendBroadcast(resultIntent);
                }
            }
        }

        /**
         * Row payload holding just the station id and name.
         */
        private static class StationInfo {

            private final String stationId;
            private final String stationName;

            public StationInfo(String stationId, String stationName) {
                this.stationId = stationId;
                this.stationName = stationName;
            }
        }

    }
