/*
 * Plays a Rhapsody playlist or album on the active zone. onPreExecute broadcasts a loading action,
 * doInBackground fetches up to 50 tracks and hands them to playTracks, and onPostExecute
 * broadcasts either the now-playing action or a failure action. A RhapsodyException caught on the
 * background thread is kept in a field and sent with the failure broadcast in place of the error's
 * string resource. The listener, if set, is told the task finished in both outcomes.
 */
package com.solrovia.playfi.rhapsody.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rhapsody.ui.RhapsodyActivity;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.playfi.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Handles the playing of a Rhapsody playlist or album.
 */
public class PlayContentTask extends PriorityAsyncTask<Void, Void, PlayerError> {

    /**
     * Playlist or album id, passed to whichever fetch contentType selects.
     */
    private final String id;

    private final ContentType contentType;

    private final LocalBroadcastManager broadcastManager;

    private final PostDetailListener listener;

    private final RhapsodyService rhapsodyService = RhapsodyService.getInstance();

    private final ApplicationSingleton app = ApplicationSingleton.getInstance();

    /**
     * Set only when a fetch or playTracks throws; onPostExecute then sends it instead of a mapped
     * message.
     */
    private RhapsodyException exception;

    public PlayContentTask(String id, LocalBroadcastManager broadcastManager, PostDetailListener listener,
                           ContentType contentType) {
        this.id = id;
        this.broadcastManager = broadcastManager;
        this.listener = listener;
        this.contentType = contentType;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.rhapsody.now_playing_loading_fragment");
        // Sent on the UI thread before any fetch starts.
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected PlayerError doInBackground(Void... params) {
        // This default is returned when the fetch yields nothing or throws, which sends
        // onPostExecute down the failure path.
        PlayerError error = PlayerError.ERROR_IN_CHECKTYPE;
        try {
            RhapsodyTrackResultSet rhapsodyTrackResultSet;
            if (contentType == ContentType.PLAYLIST) {
                // Requests tracks from index 0 with 50 as the limit.
                rhapsodyTrackResultSet = rhapsodyService.getTracksByPlaylist(id, 0, 50);
            } else {
                // Any type other than PLAYLIST, including ALBUM, is fetched through
                // searchTracksByAlbum with the same id.
                rhapsodyTrackResultSet = rhapsodyService.searchTracksByAlbum(id, 0, 50);
            }

            // A null set or null track array returns ERROR_IN_CHECKTYPE without touching playback.
            if (rhapsodyTrackResultSet == null || rhapsodyTrackResultSet.getTracks() == null) {
                return error;
            }

            // Repeat is turned off before the new tracks are played.
            rhapsodyService.setRepeat(false);
            // The tracks are copied into a new ArrayList and played from position 0, with true
            // passed as the start-playback flag.
            error = rhapsodyService.playTracks(new ArrayList<>(Arrays.asList(rhapsodyTrackResultSet.getTracks())), 0,
                    app.getActiveZone(), true);
        } catch (RhapsodyException e) {
            e.printStackTrace();
            exception = e;
        }
        return error;
    }

    @Override
    protected void onPostExecute(PlayerError playerError) {
        super.onPostExecute(playerError);

        if (playerError == PlayerError.NO_ERROR) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.rhapsody.now_playing_fragment");
            // The pop flag is always false for this task.
            intent.putExtra("pop_now_playing_queue_now_playing_fragment", false);
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.rhapsody.now_playing_failure");
            // The exception takes precedence; when a call threw, playerError is still the
            // ERROR_IN_CHECKTYPE default.
            if (exception != null) {
                intent.putExtra("error_code_enum", exception);
            } else {
                intent.putExtra("error_code", RhapsodyActivity.getErrorStringRes(playerError));
            }
            broadcastManager.sendBroadcast(intent);
        }

        // Called after either broadcast.
        if (listener != null) {
            listener.onTaskFinished();
        }
    }

    @Override
    protected int getPriority() {
        // Same priority, 4, as the other Rhapsody play tasks.
        return 4;
    }

    public enum ContentType {
        PLAYLIST,
        ALBUM
    }
}
