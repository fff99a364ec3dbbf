/*
 * Plays one episode, taken from a ShowEpisodeInfo, on the active zone without blocking the UI
 * thread. It sends a loading broadcast before the work and an episode now-playing broadcast or a
 * failure broadcast afterwards, then calls the optional callback. The lastError field carries a
 * caught exception from the background step to onPostExecute.
 */
package com.solrovia.playfi.siriusxm.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.siriusxm.SiriusXmActivity;
import com.solrovia.playfi.siriusxm.base.ShowEpisodeInfo;
import com.solrovia.playfi.widget.PriorityAsyncTask;

/**
 * Task to play a SXM episode on a thread other than UI thread.
 * <p>
 * onPostExecute will be called once the playback task has finished.
 * </p>
 */
public class PlayEpisodeTask extends PriorityAsyncTask<Void, Void, PlayerError> {

    private final ShowEpisodeInfo episodeRequest;
    private final LocalBroadcastManager broadcastManager;

    private final SiriusXmService siriusXmService;
    private final ApplicationSingleton app;
    /**
     * Stays null unless playEpisode throws, and onPostExecute uses it to choose which failure
     * extra to attach.
     */
    private SiriusXmException lastError;

    private final PlaybackCallback callback;

    public PlayEpisodeTask(ShowEpisodeInfo request, LocalBroadcastManager broadcastManager, PlaybackCallback callback) {
        this.episodeRequest = request;
        this.broadcastManager = broadcastManager;
        this.callback = callback;

        // The task looks up both singletons in its constructor and reuses them in doInBackground.
        this.app = ApplicationSingleton.getInstance();
        this.siriusXmService = SiriusXmService.getInstance();

    }

    @Override
    protected void onPreExecute() {
        // Goes out before the background work begins, the same way as in the channel task.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.siriusxm.now_playing_loading_fragment");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected PlayerError doInBackground(Void... params) {

        try {
            // The episode is taken from the request wrapper at run time. Any SiriusXmException is
            // turned into INVALID_METADATA after being saved in lastError.
            return siriusXmService.playEpisode(episodeRequest.getEpisode(), app.getActiveZone());
        } catch (SiriusXmException e) {
            lastError = e;
            e.printStackTrace();
            return PlayerError.INVALID_METADATA;
        }
    }

    @Override
    protected void onPostExecute(PlayerError result) {
        AppLog.log("PlayEpisodeTask", "onPostExecute: called with " + result);

        // Only NO_ERROR counts as success. Any other PlayerError, including INVALID_METADATA
        // coming from a caught exception, takes the failure branch.
        if(result == PlayerError.NO_ERROR) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.siriusxm.now_playing_episode_fragment");
            intent.putExtra("com.solrovia.playfi.siriusxm.extra.is_new_playback_request", true);
            broadcastManager.sendBroadcast(intent);
        }
        else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.siriusxm.now_playing_failure");
            // A caught exception is attached as is. Without one, the PlayerError is mapped to a
            // message resource id through SiriusXmActivity.
            if(lastError != null) {
                intent.putExtra("error_code_enum", lastError);
            }
            else {
                intent.putExtra("com.solrovia.playfi.siriusxm.error_code", SiriusXmActivity.getPlaybackErrorStringId(result));
            }
            broadcastManager.sendBroadcast(intent);
        }

        // The callback fires after either broadcast, so the caller hears about every outcome; it
        // is skipped when null.
        if(callback != null) {
            callback.onPlaybackFinished();
        }
    }

    /**
     * This returns priority 5, the same as the other playback tasks.
     */
    @Override
    protected int getPriority() {
        return 5;
    }
}
