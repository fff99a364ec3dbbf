/*
 * Plays a given list of tracks on the active zone, starting at an index passed to execute, with
 * optional shuffle. It sends a loading broadcast first, starts the list in the background, then
 * sends either the tracks now-playing broadcast or a failure broadcast. The failure broadcast
 * carries the stashed exception or a mapped error string id, and the optional callback runs last.
 */
package com.solrovia.playfi.juke.task;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.juke.ui.JukeActivity;
import com.solrovia.playfi.juke.ui.callbacks.CompleteCallback;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Track;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.widget.PriorityAsyncTask;

import java.util.List;

/**
 * Async task for loading a known list of tracks non-dependently on Albums or Artists.
 */
public class PlayTrackListTask extends PriorityAsyncTask<Integer, Integer, PlayerError> {

    private final List<Track> tracks;
    private final LocalBroadcastManager broadcastManager;
    private final CompleteCallback callback;
    private final boolean shuffle;
    /**
     * Set only when startPlaylist throws; onTracksLoaded prefers it over the player error code.
     */
    private JukeException error;

    public PlayTrackListTask(List<Track> tracks, LocalBroadcastManager broadcastManager,
                             CompleteCallback callback, boolean shuffle){
        this.tracks = tracks;
        this.broadcastManager = broadcastManager;
        this.callback = callback;
        this.shuffle = shuffle;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Intent broadcast = new Intent();
        broadcast.setAction("com.solrovia.playfi.juke.nowplaying_loading_fragment");
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected PlayerError doInBackground(Integer... params) {

        // execute must receive the starting index as its first argument, for example execute(3) to
        // begin at the fourth track; calling execute with no arguments throws here, outside the
        // try block.
        int startingIndex = params[0];
        PlayerError playTrackError;
        try {
            playTrackError = JukeService.getInstance().startPlaylist(tracks, startingIndex,
                    ApplicationSingleton.getInstance().getActiveZone(), shuffle);
        } catch (JukeException e) {

            e.printStackTrace();

            //Stash the error to report to user
            error = e;
            // A code other than NO_ERROR, so onTracksLoaded reports the stashed exception.
            playTrackError = PlayerError.ERROR_IN_CHECKTYPE;
        }

        return playTrackError;
    }

    @Override
    protected void onPostExecute(PlayerError playerError) {
        onTracksLoaded(playerError);
    }

    protected void onTracksLoaded(PlayerError error){

        // Keeps the base post-execute step running, since onPostExecute is overridden to forward
        // here.
        super.onPostExecute(error);

        if(error == PlayerError.NO_ERROR) {

            Intent broadcast = new Intent();
            broadcast.setAction("com.solrovia.playfi.juke.now_playing_tracks_fragment");
            // The now-playing screen is told it may be cancelled.
            broadcast.putExtra("cancellable", true);
            broadcastManager.sendBroadcast(broadcast);
        }else{
            Intent broadcast = new Intent();
            broadcast.setAction("com.solrovia.playfi.juke.now_playing_failure");
            if(this.error != null) {
                broadcast.putExtra("error_code_enum", this.error);
            } else {
                // Without a stashed exception, the player error is turned into a string resource
                // id for the failure screen.
                broadcast.putExtra("error_code", JukeActivity.fileFormatErrorToStringId(error));
            }
            broadcastManager.sendBroadcast(broadcast);
        }

        if(callback != null) {
            // Runs after either broadcast whenever a callback was supplied.
            callback.onComplete();
        }
    }

    @Override
    protected int getPriority() {
        // Same priority as the radio and album/artist playback tasks.
        return 4;
    }
}
