/*
 * Shows live radio stations as a paged list and reacts to taps on them. LoadStationsTask calls the
 * subclass's fetchLiveStations from doInBackground and broadcasts either the page, with a
 * NoMoreData flag, or an error code. readItemCount takes a page from an Intent's ResultSet extra
 * and appends it to the dataSet field. buildItems turns a data set into an optional header and
 * station rows. A tap on the station already playing broadcasts a request for the Now Playing
 * screen; any other tap starts one LiveRadioTask, which onTaskFinished releases.
 */
package com.solrovia.playfi.iheartradio.ui.lists;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.playfi.iheartradio.ui.tasks.LiveRadioTask;
import com.solrovia.playfi.iheartradio.ui.tasks.TaskCallback;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.ImageUrlBuilder;
import com.solrovia.playfi.sdk.iheartradio.ImageUrlBuilder.ImageSize;
import com.solrovia.playfi.sdk.iheartradio.ImageUrlBuilder.ImageType;
import com.solrovia.playfi.sdk.iheartradio.LiveStation;
import com.solrovia.playfi.sdk.iheartradio.LiveStationDataSet;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.ArrayUtils;

public abstract class StreamFragment extends AbstractStationListFragment implements TaskCallback {
    /**
     * Holds every page received so far. It is null until the first page arrives or a saved state
     * is restored.
     */
    protected LiveStationDataSet dataSet;
    /**
     * Holds the LiveRadioTask currently in flight. While it is non-null, taps start no new task.
     */
    private LiveRadioTask contextMenu;

    @Override
    protected int getPagerAdapter() {
        return 100;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected List<ListItemData> buildItems(Object result) {
        List<ListItemData> items = new ArrayList<>();
        if(result != null) {
            // This local shadows the field, so rows come only from the passed result.
            LiveStationDataSet dataSet = (LiveStationDataSet) result;
            LiveStation[] liveStations = dataSet.getLivestations();
            // A null station array counts as zero, which produces neither header nor rows.
            int length = liveStations != null ? liveStations.length : 0;

            if(length>0&& showHeader()){
                // Create a header for the items
                ListItemData itemHeader = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                itemHeader.setTitle(getHeaderTitle());
                itemHeader.setEnabled(false);
                items.add(itemHeader);
            }

            for(int i = 0 ; i < length ; i++) {
                // Null entries are skipped, and the remaining rows stay contiguous.
                if(liveStations[i] != null) {
                    String aName = liveStations[i].getName();
                    int aStationId = liveStations[i].getId();
                    String aDescription = liveStations[i].getDescription();

                    String imageUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(aStationId), ImageType.TYPE_LIVE_STATION, ImageSize.SIZE_SMALL);

                    ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                    item.setTitle(aName);
                    item.setLabel(aDescription);
                    item.setCaption(imageUrl);
                    // The menu resource from getItemMenuResource() is stored in the row through
                    // setColumns.
                    item.setColumns(getItemMenuResource());
                    AbstractStationListFragment.LiveStationItem data = new AbstractStationListFragment.LiveStationItem(aStationId, aName, imageUrl, 0L);
                    item.setPayload(data);

                    items.add(item);
                }
            }
        }
        return items;
    }

    protected boolean isFavoritesList() {
        return false;
    }

    protected boolean isPagedResults() {
        return false;
    }

    protected String getHeaderTitle() {
        // This title is shown only when a subclass overrides showHeader() to return true.
        return isFavoritesList() ? getResources().getString(R.string.IHeartRadio_Favorites).toUpperCase(Locale.getDefault()) : getResources().getString(R.string.IHeartRadio_Genres).toUpperCase(Locale.getDefault());
    }

    protected boolean showHeader() {
        return false;
    }


    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        Object payload = item.getPayload();

        // Payloads other than LiveStationItem are ignored.
        if(payload instanceof AbstractStationListFragment.LiveStationItem) {
            // If the user selected the currently playing station, return them
            // back to the Now Playing screen.
            AbstractStationListFragment.LiveStationItem data = (AbstractStationListFragment.LiveStationItem)payload;

            // If currently playing or paused, go to the Now Playing screen.
            if((playerManager.isPlaying(appHelper.getActiveZone()) || playerManager.isPaused(appHelper.getActiveZone())) &&
                    playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO &&
                    iHeartRadioManager.getCurrentLiveStation() != null &&
                    iHeartRadioManager.getCurrentLiveStation().getId() == Integer.valueOf(data.getStationId())) {
                showNowPlayingScreen();
            } else {
                // Taps arriving while a task is pending are dropped until onTaskFinished clears
                // the field.
                if(contextMenu == null) {
                    // The station object is looked up in the manager by its id as a string.
                    LiveStation selectedStation = iHeartRadioManager.getLiveStation(String.valueOf(data.getStationId()));
                    contextMenu = new LiveRadioTask(selectedStation, getBroadcastManager(), this, LiveRadioTask.LiveRadioMode.ADD, getThemedContext());
                    contextMenu.execute();
                }
            }
        }
    }

    /**
     * A method to show the Live Radio now playing screen.
     */
    private void showNowPlayingScreen() {
        Intent intent = new Intent();
        // The Now Playing screen is requested by a broadcast with this action, so the caller does
        // not navigate itself.
        intent.setAction("com.solrovia.playfi.iheartradio.now_playing_live_radio_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {
        // The instanceof test comes first, so the cast in the last clause runs only on a
        // LiveStationItem.
        Object payload = item.getPayload();

        // True only for the currently playing live station.
        return payload instanceof AbstractStationListFragment.LiveStationItem && (playerManager.isPaused(appHelper.getActiveZone()) || playerManager.isPlaying(appHelper.getActiveZone())) &&
                playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO &&
                iHeartRadioManager.getCurrentLiveStation() != null &&
                Integer.valueOf(((AbstractStationListFragment.LiveStationItem)item.getPayload()).getStationId()) == iHeartRadioManager.getCurrentLiveStation().getId();
    }

    public abstract LiveStationDataSet fetchLiveStations(int index, int maxItems) throws IHeartRadioException;

    @Override
    public void onTaskFinished() {
        // Clearing the reference lets the next tap start a new LiveRadioTask.
        if(contextMenu != null) {
            contextMenu = null;
        }
    }

    @Override
    protected Object refreshTabs() {
        // Returns the accumulated set, so a rebuild shows every page received, not just the
        // latest.
        return dataSet;
    }

    @Override
    protected int readItemCount(Intent intent) {
        int length = 0;
        // Read in the result set
        LiveStationDataSet set = (LiveStationDataSet) intent.getSerializableExtra("ResultSet");
        // A missing or null ResultSet extra leaves dataSet untouched and reports 0.
        if(set != null) {
            if (dataSet != null) {
                // ArrayUtils.addAll returns a new array and accepts either side being null.
                LiveStation[] sets = (LiveStation[]) ArrayUtils.addAll(dataSet.getLivestations(), set.getLivestations());
                dataSet.setLiveStation(sets);
            } else {
                // On the first page the received object itself becomes dataSet, and later pages
                // are appended into it.
                dataSet = set;
            }
            LiveStation[] liveStations = set.getLivestations();
            // The count covers the new page only. With 100 stations held and 37 received, dataSet
            // ends with 137 and 37 is returned.
            length = liveStations != null ? liveStations.length : 0;
        }
        return length;
    }

    @Override
    protected PriorityAsyncTask createTask(int index, int maxItems) {
        return new LoadStationsTask(index, maxItems);
    }

    @Override
    protected void saveResultSet(Bundle outState, String resultSetKey) {
        // Saves the accumulated set, which may be null if nothing has loaded yet.
        outState.putSerializable(resultSetKey, dataSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String resultSetKey) {
        // Restoring replaces any data loaded before, and yields null when nothing was saved under
        // the key.
        dataSet = (LiveStationDataSet)savedInstanceState.getSerializable(resultSetKey);
    }

    /**
     * Fetches one page. Its range is fixed at construction; result is written in doInBackground
     * and read in onPostExecute.
     */
    private class LoadStationsTask extends DefaultPriorityAsyncTask {
        private int startIndex;
        private int pageSize;

        private LiveStationDataSet result;

        public LoadStationsTask(int startIndex, int pageSize) {
            this.startIndex = startIndex;
            this.pageSize = pageSize;
        }

        protected IHeartRadioErrorCode fetchData(Void... params) {
            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;
            try {
                // When the fetch throws, result stays null and the exception's error code is
                // returned instead of SUCCESS.
                result = fetchLiveStations(startIndex, pageSize);
            } catch (IHeartRadioException e) {
                e.printStackTrace();
                errorCode = e.getIHeartRadioErrorEnum();
            }
            return errorCode;
        }

        protected void broadcastResult(IHeartRadioErrorCode errorCode) {
            if(errorCode == IHeartRadioErrorCode.SUCCESS) {
                Intent broadcast = new Intent();
                broadcast.setAction(getMoreDataAction());
                broadcast.putExtra("ResultSet", result);
                boolean noMoreData;
                // Paged lists end when a page is not exactly 100 long, so a page of 37 sets
                // NoMoreData to true. Unpaged lists end after one fetch. A null result leaves the
                // flag false.
                if(result != null) {
                    LiveStation[] liveStations = result.getLivestations();
                    int length = liveStations != null ? liveStations.length : 0;
                    if(isPagedResults()) {
                        noMoreData = length != 100;
                    } else {
                        noMoreData = true;
                    }
                } else {
                    noMoreData = false;
                }
                broadcast.putExtra("NoMoreData", noMoreData);
                getBroadcastManager().sendBroadcast(broadcast);
            } else {
                Intent broadcast = new Intent();
                // Errors go to the action returned by shouldShowActionBar(), carrying only the
                // error code extra and no ResultSet.
                broadcast.setAction(shouldShowActionBar());
                broadcast.putExtra("com.solrovia.playfi.iheartradio.error_code", errorCode);
                getBroadcastManager().sendBroadcast(broadcast);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // Receives the error code that doInBackground returned from fetchData.
            IHeartRadioErrorCode errorCode = (IHeartRadioErrorCode) o;
            broadcastResult(errorCode);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchData((Void[]) params);
        }
    }

    @Override
    protected String getLogTag() {
        return "IHeartRadioAbsStreamFragment";
    }
}
