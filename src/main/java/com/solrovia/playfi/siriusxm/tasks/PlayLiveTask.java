package com.solrovia.playfi.siriusxm.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorCode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorHandler;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.widget.PriorityAsyncTask;

/**
 * Refreshes now-playing state for live playback. It reports the outcome by broadcast or through
 * SiriusXmErrorHandler.
 */
public class PlayLiveTask extends PriorityAsyncTask<Void, Void, PlayerError> {
    private final PlaybackCallback callback;

    private final SiriusXmService siriusXmService;
    private SiriusXmException lastError;
    private final LocalBroadcastManager broadcastManager;

    /**
     * callback may be null.
     */
    public PlayLiveTask(LocalBroadcastManager broadcastManager, PlaybackCallback callback) {
        this.callback = callback;
        this.siriusXmService = SiriusXmService.getInstance();
        this.broadcastManager = broadcastManager;
    }

    @Override
    protected PlayerError doInBackground(Void... params) {
        try {
            return siriusXmService.refreshNowPlaying();
        } catch (SiriusXmException e) {
            // Unlike in the other playback tasks, the exception is not printed here. It is only
            // kept for onPostExecute.
            lastError = e;
            return PlayerError.INVALID_METADATA;
        }
    }

    /**
     * During onPostExecute this Task will check for an error from SiriusXm.
     * If a connectivity or session error occurred then the method will notify the SiriusXmErrorHandler of the problem.
     * If no error occurred and the result is NO_ERROR then this method will broadcast that live playback started.
     * @param result the result value from this tasks doInBackground method
     */
    @Override
    protected void onPostExecute(PlayerError result) {
        // Check if an error occurred while trying to start live playback.
        if (lastError != null) {
            // If the error occurred as a result of a connectivity or session issue then notify the SiriusXmErrorHandler of the issue
            if (lastError.getErrorCode() == SiriusXmErrorCode.CONNECTION_FAILED ||
                    lastError.getErrorCode() == SiriusXmErrorCode.CONNECTION_TIMEOUT ||
                    lastError.getErrorCode() == SiriusXmErrorCode.SOCKET_TIMEOUT ||
                    lastError.getErrorCode() == SiriusXmErrorCode.SSL_PEER_UNVERIFIED ||
                    lastError.getErrorCode() == SiriusXmErrorCode.SSL_PROTOCOL_EXCEPTOION ||
                    lastError.getErrorCode() == SiriusXmErrorCode.UNKNOWN_HOST ||
                    lastError.getErrorCode() == SiriusXmErrorCode.UNKNOWN_NETWORK_EXCEPTION ||
                    lastError.getErrorCode() == SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE ||
                    lastError.getErrorCode() == SiriusXmErrorCode.INVALID_SESSION){
                // This list adds session errors to the network errors that the channel category
                // load handles. Any other code falls through with no broadcast; only the callback
                // below runs.
                SiriusXmErrorHandler siriusXmErrorHandler = SiriusXmErrorHandler.getInstance();
                siriusXmErrorHandler.handleError(lastError.getErrorCode(), SiriusXmService.getInstance().getCurrentDevice());
            }
        } else if (result == PlayerError.NO_ERROR) {
            Intent intent = new Intent();
            intent.setAction("on_live_playback_started");
            broadcastManager.sendBroadcast(intent);
        }

        // Reached on every path, including errors that produced no broadcast.
        if (callback != null) {
            callback.onPlaybackFinished();
        }
    }

    @Override
    protected int getPriority() {
        return 5;
    }
}
