/*
 * Gathers every track from getTrackRadio for the stored id in pages of 50, then plays the combined
 * list from its first track in the active zone. Like PlayTrackTask, it broadcasts a progress
 * action before the background work. Afterwards handleResult broadcasts a now-playing or failure
 * action and notifies the listener. The merged TrackResultSet builds up in a field across loop
 * iterations. A caught TidalException is kept in another field and is used instead of the error
 * code in the failure broadcast.
 */
package com.solrovia.playfi.tidal.task;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.Track;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.tidal.ui.TidalActivity;
import com.solrovia.playfi.tidal.ui.listeners.GenresListener;
import com.solrovia.playfi.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import org.apache.commons.lang3.ArrayUtils;

/**
 * AsyncTask that loads all tracks page by page and then plays them.
 */
public class PrimaryLoadTask extends PriorityAsyncTask<Void, Void, PlayerTypes.PlayerError> {

    private final LocalBroadcastManager broadcastManager;

    private final String albumId;
    private final GenresListener listener;
    /**
     * Holds the pages merged so far; it is null until the first page arrives, and the loop relies
     * on that to tell the first page from later ones.
     */
    private TrackResultSet resultSet;
    private final TidalService api = TidalService.getInstance();
    private final ApplicationSingleton settings = ApplicationSingleton.getInstance();
    private TidalException exception;

    public PrimaryLoadTask(String albumId, LocalBroadcastManager broadcastManager, GenresListener listener){
        this.albumId = albumId;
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
    protected PlayerTypes.PlayerError doInBackground(Void... params) {
        return loadAllTracks(params);
    }

    protected PlayerTypes.PlayerError loadAllTracks(Void... params) {
        try {
            int numberOfResults = 0;
            do {
                // Integer.valueOf throws NumberFormatException for an id that is not a decimal
                // int, and only TidalException is caught below.
                TrackResultSet newResultSet = api.getTrackRadio(Integer.valueOf(albumId), numberOfResults, 50);
                // A null page ends loading; tracks gathered before it are still played, and a null
                // first page leads to ERROR_IN_CHECKTYPE.
                if (newResultSet == null) {
                    break;
                }
                if (resultSet != null) {
                    // The merged set takes its total and offset from the newest page and appends
                    // that page's tracks after the earlier ones; ArrayUtils.addAll accepts a null
                    // array on either side.
                    TrackResultSet combinedResultSet = new TrackResultSet();
                    combinedResultSet.setTotalNumberOfItems(newResultSet.getTotalNumberOfItems());
                    combinedResultSet.setOffset(newResultSet.getOffset());
                    combinedResultSet.setTracks((Track[]) ArrayUtils.addAll(resultSet.getTracks(), newResultSet.getTracks()));
                    resultSet = combinedResultSet;
                } else {
                    resultSet = newResultSet;
                }
                // The count gathered so far is also the offset of the next request; after two full
                // pages it is 100. Loading stops once it reaches the reported total or a page adds
                // no tracks.
                int gathered = (resultSet.getTracks() != null) ? resultSet.getTracks().length : 0;
                if (gathered == numberOfResults) {
                    break;
                }
                numberOfResults = gathered;
            } while ((numberOfResults != resultSet.getTotalNumberOfItems()) && (numberOfResults < resultSet.getTotalNumberOfItems()));

            if (resultSet != null && resultSet.getTracks() != null) {
                // Playback starts at index 0 of a fresh ArrayList built from the merged array.
                return api.playTracks(new ArrayList<Track>(Arrays.asList(resultSet.getTracks())), 0, settings.getActiveZone());
            }
        } catch (TidalException e) {
            e.printStackTrace();
            exception = e;
        }

        // Reached when no tracks were gathered or a TidalException was caught.
        return PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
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
                newIntent.putExtra("error_code_enum", exception);
            } else {
                newIntent.putExtra("error_code", TidalActivity.getFormatErrorStringId(error));
            }

            broadcastManager.sendBroadcast(newIntent);
        }

        // Notified after either broadcast, so success and failure both reach the listener.
        if(listener != null){
            listener.onGenresLoaded();
        }

    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
