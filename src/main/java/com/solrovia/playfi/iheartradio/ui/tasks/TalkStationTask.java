package com.solrovia.playfi.iheartradio.ui.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.iheartradio.ui.IHeartRadioActivity;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.TalkStation;
import com.solrovia.playfi.sdk.iheartradio.TalkStationDataSet;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.PriorityAsyncTask;

/**
 * @class TalkStationTask
 * Class responsible for obtaining and starting talk stations asynchronously
 */
public class TalkStationTask extends PriorityAsyncTask<Integer, Void, PlayerTypes.PlayerError> {

    private final IHeartRadioManager2   iHeartRadioManager  =   IHeartRadioManager2.getInstance();
    private final ApplicationSingleton  app                 =   ApplicationSingleton.getInstance();

    private       TalkStation           station;
    private final LocalBroadcastManager broadcastManager;
    private final TaskCallback          callback;
    private final TalkStationMode       mode;
    private       IHeartRadioException  error;

    /**
     * Class Constructor
     * @param station       TalkStation to be fetched
     * @param callback      TaskCallback to respond to when task is finished
     * @param mode          Mode for which to operate.
     */
    public TalkStationTask(TalkStation station, LocalBroadcastManager broadcastManager, TaskCallback callback, TalkStationMode mode) {
        this.station            =   station;
        this.broadcastManager   =   broadcastManager;
        this.callback           =   callback;
        this.mode               =   mode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.iheartradio.now_playing_loading_fragment");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected PlayerTypes.PlayerError doInBackground(Integer... request) {
        return fetchStation(request);
    }

    @Override
    protected void onPostExecute(PlayerTypes.PlayerError result) {
        broadcastResult(result);
    }

    /**
     * Method responsible for obtaining station using TalkStationDataSet if needing seedshow
     * @param   request Unused
     * @return  Player error representing result of playback startup
     */
    protected PlayerTypes.PlayerError fetchStation(Integer... request) {
        // ERROR_IN_CHECKTYPE survives only when an IHeartRadioException is thrown, since every
        // other path assigns or returns a value.
        PlayerTypes.PlayerError result = PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
        try {
            switch (mode) {
                case ADD:
                    // ADD replaces the given station with the first station of the data set for
                    // its seed show.
                    TalkStationDataSet dataSet = iHeartRadioManager.fetchTalkStations(station.getSeedShow(), false);
                    if (dataSet.getErrors() == null && dataSet.getTalkStations().length > 0) {
                        TalkStation tmpStation = dataSet.getTalkStations()[0];
                        // The caller's chosen start episode is carried over onto the fetched
                        // station.
                        tmpStation.setStartEpisodeId(station.getStartEpisodeId());
                        station = tmpStation;
                    } else {
                        // Server errors or an empty station list return INVALID_URL without storing an exception, so the
                        // failure broadcast carries the message resource id for INVALID_URL.
                        return PlayerTypes.PlayerError.INVALID_URL;
                    }
                // ADD has no break and falls through, so the fetched station is started by the
                // same call GET uses.
                case GET:
                default:
                    result = iHeartRadioManager.playTalkStation(station, app.getActiveZone());
                    break;

            }
        } catch (IHeartRadioException e) {
            e.printStackTrace();
            // Stored so that the failure broadcast carries the exception rather than a message id
            // for ERROR_IN_CHECKTYPE.
            error = e;
        }
        return result;
    }

    /**
     * Method responsible for broadcasting result of talk station playback
     * @param   result   Player error
     */
    protected void broadcastResult(PlayerTypes.PlayerError result) {
        super.onPostExecute(result);
        if (result == PlayerTypes.PlayerError.NO_ERROR) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.iheartradio.now_playing_custom_talk_fragment");
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.iheartradio.now_playing_failure");
            // A stored exception takes precedence over the message id derived from the result
            // code.
            if (error != null) {
                intent.putExtra("error_code_enum", error);
            } else {
                intent.putExtra("com.solrovia.playfi.iheartradio.error_code", IHeartRadioActivity.getErrorMessageResId(result));
            }
            broadcastManager.sendBroadcast(intent);
        }

        if (callback != null) {
            callback.onTaskFinished();
        }
    }

    @Override
    protected int getPriority() {
        return 5;
    }

    /**
     * Enums to represent mode of operation for Async Task
     * ADD - Obtain talkset with station information for play request
     * GET - Simply start playback of the given station
     */
    public enum TalkStationMode {
        ADD,
        GET,
    }

}
