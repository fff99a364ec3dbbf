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
 * This class is responsible for loading the current playable track, station or playlist.
 */
public class PlayableLoadTask extends PriorityAsyncTask<Void,Void,PlayerTypes.PlayerError> {

    private final AmazonService amazonService = AmazonService.getInstance();
    private final ApplicationSingleton appManager = ApplicationSingleton.getInstance();

    private final Playable playable;
    private final LocalBroadcastManager broadcastManager;
    private final PlaybackListener listener;
    private final boolean isRadio;
    private final String contentId;
    private final String extraInfo;
    /**
     * This is set only when playTrack throws. onResult then sends the exception instead of a
     * string resource id.
     */
    private AmazonException lastError;

    /**
     * Constructor for the class.
     * @param playable Amazon Playable object containing information on the item to be played.
     * @param broadcastManager BroadcastManager for the API
     * @param listener API interface listener for the playback events
     */
    public PlayableLoadTask(Playable playable, LocalBroadcastManager broadcastManager, PlaybackListener listener, boolean isRadio, String contentId, String extraInfo){
        this.playable = playable;
        this.broadcastManager = broadcastManager;
        this.listener = listener;
        this.isRadio = isRadio;
        this.contentId = contentId;
        this.extraInfo = extraInfo;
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
     * @param params No params
     * @return Error code returned by player
     */
    @Override
    protected PlayerTypes.PlayerError doInBackground(Void... params){
        PlayerTypes.PlayerError result;
        try {
            // Any AmazonException is reported as INVALID_URL so onResult takes the failure path.
            // lastError keeps the real cause.
            result = amazonService.playTrack(playable, appManager.getActiveZone(), isRadio, extraInfo);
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

        if(result == PlayerTypes.PlayerError.NO_ERROR) {
            // The content source is recorded only after a successful play.
            amazonService.setSource(contentId);
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.solrovia.playfi.amazon.now_playing_fragment");
            resultIntent.putExtra("pop_now_playing_queue_now_playing_fragment", false);
            broadcastManager.sendBroadcast(resultIntent);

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

        // The listener is told on both success and failure, after the broadcast has been sent.
        if(this.listener != null){
            listener.onComplete();
        }
    }

    @Override
    protected int getPriority(){
        return 5;
    }
}
