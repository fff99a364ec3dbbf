/*
 * Starts a Rhapsody station on the active zone and reports the outcome by local broadcast, using
 * the same loading, background work and result steps as the other play tasks. On success the
 * broadcast carries the station name. On failure it carries either the caught RhapsodyException or
 * the string resource mapped from the returned PlayerError. The listener is notified after either
 * outcome.
 */
package com.solrovia.playfi.rhapsody.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rhapsody.ui.RhapsodyActivity;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyStation;
import com.solrovia.playfi.widget.PriorityAsyncTask;

/**
 * Handles the playing of a Rhapsody station.
 */
public class PlayStationTask extends PriorityAsyncTask<Integer, Void, PlayerError> {

    /**
     * Station to start; its name is also put in the success broadcast.
     */
    private final RhapsodyStation station;

    private final LocalBroadcastManager broadcastManager;

    private final PostDetailListener listener;

    private final RhapsodyService rhapsodyService = RhapsodyService.getInstance();

    private final ApplicationSingleton app = ApplicationSingleton.getInstance();

    /**
     * Set on the background thread if startStation throws, and read in onPostExecute.
     */
    private RhapsodyException exception;

    public PlayStationTask(RhapsodyStation station, LocalBroadcastManager broadcastManager,
                           PostDetailListener listener) {
        this.station = station;
        this.broadcastManager = broadcastManager;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Broadcast on the UI thread before startStation runs.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.rhapsody.now_playing_loading_fragment");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected PlayerError doInBackground(Integer... params) {
        // Returned when startStation throws, so onPostExecute takes the failure branch.
        PlayerError error = PlayerError.ERROR_IN_CHECKTYPE;
        try {
            error = rhapsodyService.startStation(station, app.getActiveZone());
        } catch (RhapsodyException e) {
            e.printStackTrace();
            exception = e;
        }
        return error;
    }

    @Override
    protected void onPostExecute(PlayerError playerError) {
        super.onPostExecute(playerError);

        if (playerError == PlayerError.NO_ERROR) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.rhapsody.radio_now_playing_fragment");
            // Uses the radio now-playing action rather than the track one, with pop always false.
            intent.putExtra("pop_now_playing_queue_now_playing_fragment", false);
            intent.putExtra("com.solrovia.playfi.rhapsody.extra.station_name", station.getName());
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.rhapsody.now_playing_failure");
            // The exception takes precedence; otherwise RhapsodyActivity maps playerError to a
            // string resource.
            if (exception != null) {
                intent.putExtra("error_code_enum", exception);
            } else {
                intent.putExtra("error_code", RhapsodyActivity.getErrorStringRes(playerError));
            }
            broadcastManager.sendBroadcast(intent);
        }

        // Runs after the broadcast in both branches.
        if (listener != null) {
            listener.onTaskFinished();
        }
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
