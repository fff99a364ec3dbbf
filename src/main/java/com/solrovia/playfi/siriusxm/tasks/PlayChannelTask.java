/*
 * Plays a channel on the active zone off the UI thread and reports each stage through local
 * broadcasts. A loading broadcast goes out first, then either a now-playing-channel broadcast or a
 * failure broadcast, and finally the optional callback runs. lastError is written in
 * doInBackground and read in onPostExecute.
 */
package com.solrovia.playfi.siriusxm.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.sdk.siriusxm.Channel;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.siriusxm.SiriusXmActivity;
import com.solrovia.playfi.widget.PriorityAsyncTask;

/**
 * Task to play a SXM channel on a thread other than UI thread.
 * <p>
 * onPostExecute will be called once the playback task has finished.
 * </p>
 */
public class PlayChannelTask extends PriorityAsyncTask<Void, Void, PlayerError> {

    private final Channel request;
    private final LocalBroadcastManager broadcastManager;

    private final SiriusXmService siriusXmService;
    private final ApplicationSingleton app;
    /**
     * Set only when playChannel throws. It lets onPostExecute attach the exception itself instead
     * of a message id.
     */
    private SiriusXmException lastError;

    private final PlaybackCallback callback;

    public PlayChannelTask(Channel request, LocalBroadcastManager broadcastManager, PlaybackCallback callback) {
        this.request = request;
        this.broadcastManager = broadcastManager;
        this.callback = callback;

        // The singletons are captured once, when the task is constructed.
        this.app = ApplicationSingleton.getInstance();
        this.siriusXmService = SiriusXmService.getInstance();

    }

    @Override
    protected void onPreExecute() {
        // Sent before doInBackground starts, so listeners can show a loading state while the
        // channel starts.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.siriusxm.now_playing_loading_fragment");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected PlayerError doInBackground(Void... params) {

        try {
            // The PlayerError from playChannel is returned unchanged. A thrown exception becomes
            // INVALID_METADATA, with the exception kept in lastError.
            return siriusXmService.playChannel(request, app.getActiveZone());
        } catch (SiriusXmException e) {
            lastError = e;
            e.printStackTrace();
            return PlayerError.INVALID_METADATA;
        }
    }

    @Override
    protected void onPostExecute(PlayerError result) {
        AppLog.log("PlayChannelTask", "onPostExecute: called with " + result);

        if(result == PlayerError.NO_ERROR) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.siriusxm.now_playing_channel_fragment");
            intent.putExtra("com.solrovia.playfi.siriusxm.extra.is_new_playback_request", true);
            broadcastManager.sendBroadcast(intent);
        }
        else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.siriusxm.now_playing_failure");
            // Carries the exception under error_code_enum when one was caught. Otherwise
            // SiriusXmActivity turns the PlayerError into a string resource id.
            if(lastError != null) {
                intent.putExtra("error_code_enum", lastError);
            }
            else {
                intent.putExtra("com.solrovia.playfi.siriusxm.error_code", SiriusXmActivity.getPlaybackErrorStringId(result));
            }
            broadcastManager.sendBroadcast(intent);
        }

        // Runs after the broadcast on both the success path and the failure path; a null callback
        // is skipped.
        if(callback != null) {
            callback.onPlaybackFinished();
        }
    }

    /**
     * Uses the same priority 5 as the episode and live playback tasks, while the category load
     * uses 3.
     */
    @Override
    protected int getPriority() {
        return 5;
    }
}
