/*
 * Starts playback of a live station in the active zone and reports the outcome by local broadcast;
 * on tablets it first checks the station with the server. onPreExecute sends the loading action,
 * doInBackground runs fetchStation off the main thread, and onPostExecute passes its result to
 * broadcastResult. broadcastResult sends a success or failure action and then calls the optional
 * callback. The error field links the two steps: fetchStation fills it from a server error or a
 * thrown exception, and broadcastResult then sends that exception instead of a message resource
 * id.
 */
package com.solrovia.playfi.iheartradio.ui.tasks;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.iheartradio.ui.AppNavigator;
import com.solrovia.playfi.iheartradio.ui.IHeartRadioActivity;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.LiveRadioDataSet;
import com.solrovia.playfi.sdk.iheartradio.LiveStation;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.PriorityAsyncTask;

/**
 * @class LiveRadioTask
 * Class responsible for obtaining and starting playback of live stations asynchronously
 */
public class LiveRadioTask extends PriorityAsyncTask<Integer, Void, PlayerTypes.PlayerError> {

    /**
     * Both singletons are looked up when the task is constructed, not when it runs.
     */
    private final IHeartRadioManager2   iHeartRadioManager  =   IHeartRadioManager2.getInstance();
    private final ApplicationSingleton  app                 =   ApplicationSingleton.getInstance();

    private       LiveStation           station;
    private final LocalBroadcastManager broadcastManager;
    private final TaskCallback          callback;
    private final LiveRadioMode         mode;
    private       IHeartRadioException  error;
    /**
     * Used only to decide in fetchStation whether the device counts as a tablet.
     */
    private final Context               context;

    /**
     * Class Constructor
     * @param station           Live station to playback
     * @param callback          TaskCallback to respond to when task is finished
     * @param mode              Mode for which to operate.
     */
    public LiveRadioTask(LiveStation station,
                         LocalBroadcastManager broadcastManager,
                         TaskCallback callback,
                         LiveRadioMode mode,
                         Context context) {
        this.station            =   station;
        this.broadcastManager   =   broadcastManager;
        this.callback           =   callback;
        this.mode               =   mode;
        this.context            =   context;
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
     * Method responsible for obtaining station info using LiveRadioDataSet on tablets, then starting playback
     * @param   request Unused
     * @return  Player error representing result of playback startup
     */
    protected PlayerTypes.PlayerError fetchStation(Integer... request) {
        try {
            switch (mode) {
                case ADD:
                    // On phones, or when the station is null, ADD skips the server check and
                    // behaves exactly like GET.
                    if (AppNavigator.isTablet(context)) {
                        if (station != null) {
                            // The returned data set is checked only for errors and then discarded;
                            // the original station object is the one that gets played.
                            LiveRadioDataSet dataSet = iHeartRadioManager.fetchLiveRadioByGenre(station.getId(), station.getName());
                            if (dataSet != null && dataSet.getErrors() != null && dataSet.getErrors().length > 0) {
                                error = new IHeartRadioException();
                                error.setErrorEnum(dataSet.getErrors()[0].getCode());
                                // Returning here skips playback, and only the first error's code
                                // is kept in the stored exception.
                                return PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
                            }
                        }
                    }
                // ADD has no break or return after a clean check, so control falls through to this
                // shared playback call.
                case GET:
                default:
                    return iHeartRadioManager.playLiveStation(station, app.getActiveZone());
            }
        } catch (IHeartRadioException e) {
            e.printStackTrace();
            error = e;
        }
        // Reached only after an exception, because every switch path returns. The error is already
        // set, so the failure broadcast carries the exception.
        return PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
    }

    /**
     * Method responsible for broadcasting result of Live playback
     * @param   result  Player error
     */
    protected void broadcastResult(PlayerTypes.PlayerError result) {
        super.onPostExecute(result);
        if (result == PlayerTypes.PlayerError.NO_ERROR) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.iheartradio.now_playing_live_radio_fragment");
            // Only the success broadcast of this task carries this flag set to true.
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.is_new_playback_request", true);
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.iheartradio.now_playing_failure");
            if (error != null) {
                // When no exception was stored, for example when playLiveStation returned a
                // non-success code, the failure carries the message resource id for that code
                // instead.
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
        // Fixed priority reported to PriorityAsyncTask, the same 5 the other playback tasks
        // return.
        return 5;
    }

    /**
     * Enums to represent mode of operation for Async Task
     * ADD - Obtain livestation information for play request
     * GET - Simply start playback of the given station
     */
    public enum LiveRadioMode {
        ADD,
        GET,
    }

}
