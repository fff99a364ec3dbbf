/*
 * Plays a list of Deezer tracks on the active zone on a background thread, starting at the index
 * passed as the first execute argument and optionally shuffled. onPreExecute broadcasts a progress
 * action, and onPostExecute broadcasts a tracks now-playing action on success or a failure action
 * with error detail, then calls the optional refresh callback either way. broadcastManager must be
 * non-null because every stage uses it without a check.
 */
package com.solrovia.playfi.deezer.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.deezer.ui.DeezerActivity;
import com.solrovia.playfi.deezer.ui.DeezerArtistEvents.Refreshable;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.Track;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.widget.PriorityAsyncTask;

import java.util.List;

public class PlayTracksTask extends PriorityAsyncTask<Integer, Void, PlayerError> {
    private final DeezerService deezerManager = DeezerService.getInstance();
    private final ApplicationSingleton appRoot = ApplicationSingleton.getInstance();
    private final LocalBroadcastManager broadcastManager;
    private final Refreshable callback;
    private final List<Track> tracks;
    private final boolean shuffle;
    /**
     * Set only in the catch block; onPostExecute uses it to choose between the exception extra and
     * a message id.
     */
    private DeezerException lastException;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        //send broadcast that we are starting playback
        Intent progress = new Intent();
        progress.setAction("com.solrovia.playfi.deezer.now_playing_progress_fragment");
        broadcastManager.sendBroadcast(progress);
    }

    public PlayTracksTask(final List<Track> tracks,
                          final LocalBroadcastManager broadcastManager,
                          final Refreshable callback,
                          final boolean shuffle) {
        this.tracks = tracks;
        this.broadcastManager = broadcastManager;
        this.callback = callback;
        this.shuffle = shuffle;
    }

    @Override
    protected PlayerError doInBackground(Integer... params) {
        PlayerError result;
        // The task must be executed with a start index; executing with no argument throws
        // ArrayIndexOutOfBoundsException, and a null argument fails on unboxing.
        int startIndex = params[0];
        try {
            ZoneLayout arranger = appRoot.getActiveZone();
            result = deezerManager.playTracks(tracks, startIndex, arranger, shuffle);
        } catch (DeezerException e) {
            e.printStackTrace();
            lastException = e;
            // ERROR_IN_CHECKTYPE marks a caught exception, and the detail travels in
            // lastException.
            result = PlayerError.ERROR_IN_CHECKTYPE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(PlayerError result) {
        super.onPostExecute(result);
        if (result == PlayerError.NO_ERROR) {
            Intent success = new Intent();
            success.setAction("com.solrovia.playfi.deezer.now_playing_tracks_fragment");
            success.putExtra("cancellable", true);
            broadcastManager.sendBroadcast(success);
        } else {
            Intent fail = new Intent();
            fail.setAction("com.solrovia.playfi.deezer.now_playing_failure");
            // The exception goes under "error_code_enum" unless it is a JSON error; a JSON error,
            // or a failing result with no exception, gets a message id under "error_code" instead.
            boolean showErrorCode = true;
            if (lastException != null) {
                if (lastException.getErrorEnum() != DeezerErrorCode.PLAYFI_DEEZER_JSON_ERROR) {
                    fail.putExtra("error_code_enum", lastException);
                    showErrorCode = false;
                }
            }
            if (showErrorCode) {
                fail.putExtra("error_code", DeezerActivity.getPlaybackErrorMessageId(result));
            }
            broadcastManager.sendBroadcast(fail);
        }
        // Called after success and failure alike.
        if (callback != null) {
            callback.refresh();
        }
    }

    /**
     * Priority value for PriorityAsyncTask scheduling, the same 4 as the other Deezer tasks.
     */
    @Override
    protected int getPriority() {
        return 4;
    }
}
