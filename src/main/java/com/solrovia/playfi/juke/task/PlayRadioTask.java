/*
 * Starts a radio station on the active zone in the background and reports the outcome through
 * local broadcasts. onPreExecute asks for the loading screen, doInBackground calls the service,
 * and onRadioLoaded sends either the radio now-playing broadcast or a failure broadcast, then runs
 * the optional completion callback. A JukeException is stashed in a field so the failure broadcast
 * can carry it.
 */
package com.solrovia.playfi.juke.task;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.juke.ui.JukeActivity;
import com.solrovia.playfi.juke.ui.callbacks.CompleteCallback;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Radio;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.widget.PriorityAsyncTask;

/**
 * Async task for playing a radio station.
 */
public class PlayRadioTask extends PriorityAsyncTask<Integer, Integer, PlayerError> {

    private final LocalBroadcastManager broadcastManager;
    private final CompleteCallback callback;
    private final Radio radio;
    /**
     * Set only when startRadio throws; whether it is set decides which failure extra is sent.
     */
    private JukeException error;

    public PlayRadioTask(Radio radio, LocalBroadcastManager broadcastManager, CompleteCallback callback){
        this.radio = radio;
        this.broadcastManager = broadcastManager;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Sent on the UI thread before the background work begins.
        Intent broadcast = new Intent();
        broadcast.setAction("com.solrovia.playfi.juke.nowplaying_loading_fragment");
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected PlayerError doInBackground(Integer... params) {

        PlayerError playTrackError;
        try {
            playTrackError = JukeService.getInstance().startRadio(radio, ApplicationSingleton.getInstance().getActiveZone());
        } catch (JukeException e) {

            e.printStackTrace();

            //Stash the error to report to user
            error = e;
            // Any code other than NO_ERROR sends onRadioLoaded down the failure path, where the
            // stashed exception is sent instead of this code.
            playTrackError = PlayerError.ERROR_IN_CHECKTYPE;
        }

        return playTrackError;
    }

    @Override
    protected void onPostExecute(PlayerError playerError) {
        onRadioLoaded(playerError);
    }

    protected void onRadioLoaded(PlayerError error){

        // Calls the base post-execute step, which the onPostExecute override above would otherwise
        // skip.
        super.onPostExecute(error);

        if(error == PlayerError.NO_ERROR) {

            Intent broadcast = new Intent();
            broadcast.setAction("com.solrovia.playfi.juke.now_playing_radio_fragment");
            broadcast.putExtra("cancellable", true);
            broadcastManager.sendBroadcast(broadcast);
        }else{
            Intent broadcast = new Intent();
            broadcast.setAction("com.solrovia.playfi.juke.now_playing_failure");
            // With no exception, the player error is mapped to a string resource id through
            // JukeActivity.fileFormatErrorToStringId.
            if(this.error != null) {
                broadcast.putExtra("error_code_enum", this.error);
            } else {
                broadcast.putExtra("error_code", JukeActivity.fileFormatErrorToStringId(error));
            }
            broadcastManager.sendBroadcast(broadcast);
        }

        // Runs after either broadcast, on success and failure alike.
        if(callback != null) {
            callback.onComplete();
        }
    }

    @Override
    protected int getPriority() {
        // Priority 4, the same value the other playback tasks use.
        return 4;
    }
}
