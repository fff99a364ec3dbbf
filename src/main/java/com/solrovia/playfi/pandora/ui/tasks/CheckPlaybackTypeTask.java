/*
 * Starts playback of a station on the active zone in the background, optionally broadcasting a
 * loading screen first. When done, it acts only if the controller reports an active session. In
 * that case it broadcasts either the now-playing request or a failure carrying a message resource
 * id, and then calls the PlaybackCallback. Without an active session, nothing is broadcast and the
 * callback is not called.
 */
package com.solrovia.playfi.pandora.ui.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.pandora.ui.PandoraActivity;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.PandoraPlaylist;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.widget.PriorityAsyncTask;

/**
 * Task that starts playback of the selected Pandora station and reports the result.
 */
public class CheckPlaybackTypeTask extends PriorityAsyncTask<Void, Void, PlayerError> {


    private final PandoraPlaylist station;

    private final LocalBroadcastManager broadcastManager;
    private final PlaybackCallback listener;
    private final boolean showLoading;
    /**
     * Both singletons are captured when the task is built and used from both the background and UI
     * threads.
     */
    private final ControllerManager pandoraManager = ControllerManager.getInstance();
    private final ApplicationSingleton settings = ApplicationSingleton.getInstance();

    public CheckPlaybackTypeTask(boolean showLoading, PandoraPlaylist station, LocalBroadcastManager broadcastManager, PlaybackCallback listener) {
        this.station = station;
        this.broadcastManager = broadcastManager;
        this.listener = listener;
        this.showLoading = showLoading;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Passing false skips only the loading broadcast; the rest of the task runs unchanged.
        if(showLoading) {
            Intent loadingIntent = new Intent();
            loadingIntent.setAction("com.solrovia.playfi.pandora.now_playing_loading_fragment");
            broadcastManager.sendBroadcast(loadingIntent);
        }
    }

    @Override
    protected PlayerError doInBackground(Void... payload) {
        PlayerError result;

        try {
            result = pandoraManager.startPlayback(station, settings.getActiveZone());
        } catch (Exception e) {
            // Any exception, not only an API error, becomes ERROR_IN_CHECKTYPE, so the UI side
            // still gets a failure to report.
            e.printStackTrace();
            result = PlayerError.ERROR_IN_CHECKTYPE;
        }

        return result;
    }

    @Override
    protected void onPostExecute(PlayerError result) {
        super.onPostExecute(result);

        // Checked after playback returns, not before; if there is no session, the result, success
        // or not, is dropped and the listener never hears back.
        if(pandoraManager.hasActiveSession()) {

            // Session loaded successfully
            if(result == PlayerError.NO_ERROR) {
                // Show the now playing fragment
                Intent startNowPlayingFragment = new Intent("com.solrovia.playfi.pandora.now_playing_fragment");
                startNowPlayingFragment.putExtra("com.solrovia.playfi.pandora.is_new_playback", true);
                broadcastManager.sendBroadcast(startNowPlayingFragment);
            } else {

                // Report the playback failure so the user can be informed.
                Intent errorIntent = new Intent();
                errorIntent.setAction("com.solrovia.playfi.pandora.now_playing_failure");
                // The extra holds a string resource id from PandoraActivity.getErrorMessageResId,
                // not the PlayerError itself.
                errorIntent.putExtra("error_code", PandoraActivity.getErrorMessageResId(result));
                broadcastManager.sendBroadcast(errorIntent);
            }

            // Inform the listener that the playback task has completed
            if(listener != null)
                listener.onComplete();
        }
    }

    @Override
    protected int getPriority() {
        return 5;
    }
}
