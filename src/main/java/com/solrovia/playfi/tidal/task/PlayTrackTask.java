/*
 * Starts playback of a given track list from a chosen index in the background and reports the
 * outcome through local broadcasts. onPreExecute announces progress, doInBackground calls
 * playTracks, and onPostExecute passes the resulting PlayerError to handleResult. handleResult
 * broadcasts either the now-playing action or a failure action, then notifies the listener. A
 * TidalException caught on the worker thread is kept in a field and is used instead of the error
 * code for the failure extra.
 */
package com.solrovia.playfi.tidal.task;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.Track;
import com.solrovia.playfi.tidal.ui.TidalActivity;
import com.solrovia.playfi.tidal.ui.listeners.GenresListener;
import com.solrovia.playfi.widget.PriorityAsyncTask;

import java.util.List;

public class PlayTrackTask extends PriorityAsyncTask<Integer, Void, PlayerTypes.PlayerError> {

    private final LocalBroadcastManager broadcastManager;
    private final List<Track> tracks;
    private final GenresListener listener;
    private final TidalService api = TidalService.getInstance();
    private final ApplicationSingleton settings = ApplicationSingleton.getInstance();
    /**
     * Set only when playTracks catches a TidalException; non-null means the failure broadcast
     * carries the exception rather than a formatted error string id.
     */
    private TidalException exception;

    public PlayTrackTask(List<Track> tracks, LocalBroadcastManager broadcastManager, GenresListener listener){
        this.tracks = tracks;
        this.broadcastManager = broadcastManager;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // start the progress fragment
        Intent newIntent = new Intent();
        newIntent.setAction("com.solrovia.playfi.tidal.now_playing_progress_fragment");
        broadcastManager.sendBroadcast(newIntent);
    }

    @Override
    protected PlayerTypes.PlayerError doInBackground(Integer... params) {
        return playTracks(params);
    }

    protected PlayerTypes.PlayerError playTracks(Integer... params) {
        // The first execute argument is the index in tracks to start from; executing with no
        // arguments throws ArrayIndexOutOfBoundsException here.
        int offset =  params[0];
        // Remains the result when the call throws, so a caught exception leads to the failure
        // branch.
        PlayerTypes.PlayerError error = PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
        try {
            error = api.playTracks(tracks, offset, settings.getActiveZone());
        } catch (TidalException e) {
            e.printStackTrace();
            exception = e;
        }
        return error;
    }

    @Override
    protected void onPostExecute(PlayerTypes.PlayerError error) {
        handleResult(error);
    }

    protected void handleResult(PlayerTypes.PlayerError error) {
        super.onPostExecute(error);

        if (error == PlayerTypes.PlayerError.NO_ERROR) {

            // start the now playing fragment
            Intent newIntent = new Intent();
            newIntent.setAction("com.solrovia.playfi.tidal.now_playing_fragment");
            broadcastManager.sendBroadcast(newIntent);

        } else {
            Intent newIntent = new Intent();
            newIntent.setAction("com.solrovia.playfi.tidal.now_playing_failure");

            if (exception != null) {
                // TidalException is a Throwable and therefore Serializable, so this resolves to
                // the Serializable overload of putExtra.
                newIntent.putExtra("error_code_enum", exception);
            } else {
                newIntent.putExtra("error_code", TidalActivity.getFormatErrorStringId(error));
            }

            broadcastManager.sendBroadcast(newIntent);
        }

        // Runs after either broadcast, so the listener is notified on success and failure alike.
        if(listener != null){
            listener.onGenresLoaded();
        }
    }

    @Override
    protected int getPriority() {
        // Same fixed priority as PrimaryLoadTask.
        return 4;
    }
}
