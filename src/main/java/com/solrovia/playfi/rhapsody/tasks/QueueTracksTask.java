/*
 * Queues a given list of Rhapsody tracks on the active zone from a start position, optionally
 * starting playback, and reports back by local broadcast. The caller must pass the start position
 * as the first execute argument, because doInBackground reads it from params[0]. The success
 * broadcast passes popNowPlayingQueue through. Failures carry the caught exception or the error's
 * string resource, and the listener is notified either way.
 */
package com.solrovia.playfi.rhapsody.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rhapsody.ui.RhapsodyActivity;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrack;
import com.solrovia.playfi.widget.PriorityAsyncTask;

import java.util.List;

/**
 * Task that is used to queue a list of tracks and also optionally start playback of those tracks.
 */
public class QueueTracksTask extends PriorityAsyncTask<Integer, Void, PlayerError> {

    /**
     * Handed to playTracks as the same list object.
     */
    private final List<RhapsodyTrack> tracks;

    private final LocalBroadcastManager broadcastManager;

    private final PostDetailListener listener;

    private final RhapsodyService rhapsodyService = RhapsodyService.getInstance();

    private final ApplicationSingleton app = ApplicationSingleton.getInstance();

    /**
     * Forwarded in the success broadcast under the pop_now_playing_queue extra.
     */
    private final boolean popNowPlayingQueue;

    /**
     * Passed to playTracks as its start flag; the success broadcast is sent whichever value it
     * has.
     */
    private final boolean startPlayback;

    /**
     * Holds an exception thrown by playTracks, for use in the failure broadcast.
     */
    private RhapsodyException exception;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.rhapsody.now_playing_loading_fragment");
        // Sent on the UI thread before queueing begins, in either mode.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Constructor of QueueTracksTask.
     *
     * @param tracks             List of tracks to queue.
     * @param broadcastManager   The context's broadcast manager.
     * @param listener           Listener to be notified of task completion.
     * @param popNowPlayingQueue Determines whether or not the now playing queue should be popped.
     * @param startPlayback      Determines whether or not playback should start after queueing.
     */
    public QueueTracksTask(List<RhapsodyTrack> tracks, LocalBroadcastManager broadcastManager,
                           PostDetailListener listener, boolean popNowPlayingQueue, boolean startPlayback) {
        this.tracks = tracks;
        this.broadcastManager = broadcastManager;
        this.listener = listener;
        this.popNowPlayingQueue = popNowPlayingQueue;
        this.startPlayback = startPlayback;
    }

    @Override
    protected PlayerError doInBackground(Integer... params) {
        // execute must be given at least one non-null Integer. With none, this index throws
        // ArrayIndexOutOfBoundsException; with a null value, unboxing throws NullPointerException.
        int position = params[0];
        // Returned when playTracks throws, which sends onPostExecute down the failure path.
        PlayerError error = PlayerError.ERROR_IN_CHECKTYPE;
        try {
            error = rhapsodyService.playTracks(tracks, position, app.getActiveZone(), startPlayback);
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
            intent.putExtra("pop_now_playing_queue_now_playing_fragment", popNowPlayingQueue);
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.rhapsody.now_playing_failure");
            // The exception comes first; otherwise the PlayerError is mapped to a string resource.
            if (exception != null) {
                intent.putExtra("error_code_enum", exception);
            } else {
                intent.putExtra("error_code", RhapsodyActivity.getErrorStringRes(playerError));
            }
            broadcastManager.sendBroadcast(intent);
        }

        // Notified after either broadcast.
        if (listener != null) {
            listener.onTaskFinished();
        }
    }

    @Override
    protected int getPriority() {
        // Same priority as PlayContentTask and PlayStationTask.
        return 4;
    }
}
