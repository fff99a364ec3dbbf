package com.solrovia.playfi.amazon.playback;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.amazon.ui.AmazonActivity;
import com.solrovia.playfi.sdk.amazon.AmazonException;
import com.solrovia.playfi.sdk.amazon.AmazonService;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.PriorityAsyncTask;

/**
 * This class refreshes the playback status via API call
 */
public class PlaybackStatusTask extends PriorityAsyncTask<Void,Void,PlayerTypes.PlayerError> {

    private final AmazonService amazonService = AmazonService.getInstance();
    private final LocalBroadcastManager broadcastManager;
    private final PlaybackListener listener;

    /**
     * This is set only when getPlaybackRequest throws, and it takes precedence over the error code
     * in the failure broadcast.
     */
    private AmazonException lastError;

    /**
     * Constructor for the class.
     * @param broadcastManager BroadcastManager for the API
     * @param listener API interface listener for the playback events
     */
    public PlaybackStatusTask(LocalBroadcastManager broadcastManager, PlaybackListener listener){
        this.broadcastManager = broadcastManager;
        this.listener = listener;
    }

    /**
     * Refreshes the playback status via API call
     * @param params No params
     * @return Error code returned by player
     */
    @Override
    protected PlayerTypes.PlayerError doInBackground(Void... params){
        PlayerTypes.PlayerError result;
        try {
            result = amazonService.getPlaybackRequest();
        } catch (AmazonException e) {
            e.printStackTrace();
            lastError = e;
            // Exceptions are mapped to INVALID_URL so onResult takes the failure path.
            result = PlayerTypes.PlayerError.INVALID_URL;
        }

        return result;
    }

    /**
     * Hides progress dialog and updates playback controls if successful, otherwise sends error broadcast
     * @param result Error code returned by player
     */
    @Override
    protected void onPostExecute(PlayerTypes.PlayerError result) {
        super.onPostExecute(result);

        if( result == PlayerTypes.PlayerError.NO_ERROR) {
            // On success only an action broadcast with no extras is sent.
            final Intent intent = new Intent("com.solrovia.playfi.amazon.hide_progress_dialog_and_update_play_controls");
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent failureIntent = new Intent();
            failureIntent.setAction("com.solrovia.playfi.amazon.now_playing_failure");

            if(lastError != null){
                failureIntent.putExtra("error_code_enum", lastError);
            } else {
                // ERROR_IN_CHECKTYPE still sends the failure broadcast, but with no error extra.
                if(result != PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE) {
                    failureIntent.putExtra("error_code", AmazonActivity.errorToStringResId(result));
                }
            }
            broadcastManager.sendBroadcast(failureIntent);
        }

        // The listener is told on both outcomes, after the broadcast.
        if(this.listener != null){
            this.listener.onComplete();
        }
    }

    @Override
    protected int getPriority(){
        return 5;
    }
}
