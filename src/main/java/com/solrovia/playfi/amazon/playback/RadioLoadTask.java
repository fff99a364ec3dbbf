package com.solrovia.playfi.amazon.playback;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.amazon.ui.AmazonActivity;
import com.solrovia.playfi.sdk.amazon.AmazonException;
import com.solrovia.playfi.sdk.amazon.AmazonService;
import com.solrovia.playfi.sdk.amazon.Playable;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.PriorityAsyncTask;

/**
 * This class is responsible for loading the current radio station.
 */
public class RadioLoadTask extends PriorityAsyncTask<Integer,Void,PlayerTypes.PlayerError> {

    private final AmazonService amazonService = AmazonService.getInstance();
    private final ApplicationSingleton appManager = ApplicationSingleton.getInstance();

    private final Playable playable;
    private final LocalBroadcastManager broadcastManager;
    private final PlaybackListener listener;
    /**
     * This is set only when play throws, and it takes precedence over the error code in the
     * failure broadcast.
     */
    private AmazonException lastError;

    /**
     * Constructor for the class.
     * @param playable Amazon Playable object containing information on the radio station to be played.
     * @param broadcastManager BroadcastManager for the API
     * @param listener API interface listener for the playback events
     */
    public RadioLoadTask(Playable playable, LocalBroadcastManager broadcastManager, PlaybackListener listener){
        this.broadcastManager = broadcastManager;
        this.listener = listener;
        this.playable = playable;
    }

    /**
     * Sends a broadcast indicating loading has started.
     */
    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        Intent result = new Intent();
        result.setAction("com.solrovia.playfi.amazon.now_playing_loading_fragment");
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Attempt to play the media.
     * @param params No params.
     * @return Error code returned by player
     */
    @Override
    protected PlayerTypes.PlayerError doInBackground(Integer... params){
        // The params are ignored. The station comes from the constructor.
        PlayerTypes.PlayerError result;
        try {
            // This uses play rather than playTrack, and no content source is recorded on success.
            // Any AmazonException becomes INVALID_URL.
            result = amazonService.play(playable, appManager.getActiveZone());
        } catch (AmazonException e) {
            e.printStackTrace();
            lastError = e;
            result = PlayerTypes.PlayerError.INVALID_URL;
        }

        return result;
    }

    /**
     * Sends a broadcast indicating success/error of the load.
     * @param result Error code returned by player
     */
    @Override
    protected void onPostExecute(PlayerTypes.PlayerError result) {
        super.onPostExecute(result);

        if (result== PlayerTypes.PlayerError.NO_ERROR) {
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.solrovia.playfi.amazon.radio_now_playing_fragment");
            resultIntent.putExtra("pop_now_playing_queue_now_playing_fragment", false);
            // Both the success and failure intents carry skip_this_fragment as false.
            resultIntent.putExtra("com.solrovia.playfi.amazon.extra.skip_this_fragment", false);
            broadcastManager.sendBroadcast(resultIntent);
        } else {
            Intent failureIntent = new Intent();
            failureIntent.setAction("com.solrovia.playfi.amazon.now_playing_failure");
            failureIntent.putExtra("com.solrovia.playfi.amazon.extra.skip_this_fragment", false);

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

        // The listener is told on both outcomes, after the broadcast has been sent.
        if(this.listener != null){
            listener.onComplete();
        }
    }

    @Override
    protected int getPriority(){
        return 5;
    }
}
