package com.solrovia.playfi.qobuz.playback;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.qobuz.ui.QobuzActivity;
import com.solrovia.playfi.qobuz.ui.refresh.PlaybackCallback;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.Track;
import com.solrovia.playfi.widget.PriorityAsyncTask;

import java.util.List;

/**
 * Task class to play tracks on the current active player.
 */
public class PlayTracksTask extends PriorityAsyncTask<Integer, Void, PlayerError> {

    private final boolean shuffled;

    private final boolean singleTrack;

    private final List<Track> tracks;

    private final LocalBroadcastManager broadcastManager;

    private final QobuzApi qobuzClient;

    private final ApplicationSingleton appSession;

    private final PlaybackCallback listener;

    private QobuzException error;

    /**
     * Constructor for PlayTracksTask.
     * @param tracks List with the tracks to be played.
     * @param broadcastManager Reference to the LocalBroadcastManager.
     * @param listener  Listener implementation used to determine if the request to play tracks was successful
     * @param shuffled Set to true to make Player shuffle tracks.
     * @param singleTrack False is set to play an array of multiple tracks and true a single track.
     */
    public PlayTracksTask(final List<Track> tracks, final LocalBroadcastManager broadcastManager,
                            final PlaybackCallback listener, final boolean shuffled, final boolean singleTrack) {
        this.tracks = tracks;
        this.broadcastManager = broadcastManager;
        this.appSession = ApplicationSingleton.getInstance();
        this.qobuzClient = QobuzApi.getInstance();
        this.listener = listener;
        this.shuffled = shuffled;
        this.singleTrack = singleTrack;
    }

    @Override
    protected void onPreExecute() {
        // The loading screen is broadcast before any playback attempt starts.
        super.onPreExecute();
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.qobuz.now_playing_loading_fragment");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected PlayerError doInBackground(Integer... arg) {
        PlayerError playbackResult;
        // The starting track index must be passed to execute; with no argument, arg[0] throws.
        int trackIndex = arg[0];
        {
            // With singleTrack, playTrack gets only the index and the active zone. tracks and
            // shuffled are not used, and there is no retry.
            if (!singleTrack) {
                int retryCount = 0;
                // Only non-busy failures count here; busy replies are counted by retryCount.
                int errorCount = 0;
                // Gives up after min(20, tracks.size()) failures and returns the last error. For 5
                // tracks that is 5 failures, and an empty list gets exactly one attempt.
                do {
                    // Normal case: album, playlist or multiple tracks
                    playbackResult = qobuzClient.playTrackList(tracks,
                            trackIndex, shuffled, appSession.getActiveZone());
                    if (playbackResult == PlayerError.NO_ERROR) {
                        return playbackResult;
                    } else {
                        if (playbackResult == PlayerError.PLAYER_IS_BUSY) {
                            // wait up to 10 times, one second each, for a busy player
                            if (retryCount < 10) {
                                retryCount++;
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                return playbackResult;
                            }
                        } else {
                            ++errorCount;
                            // Each failure retries from the next track: starting at 2, two
                            // failures lead to an attempt at index 4.
                            ++trackIndex;
                        }
                    }
                    // only until we complete all tracks or reach max error threshold
                    // give up after so many failures
                } while (errorCount < 20
                        && errorCount < tracks.size());
            } else {
                // one track
                playbackResult = qobuzClient.playTrackIndex(trackIndex,
                        appSession.getActiveZone());
            }
        }
        return playbackResult;
    }

    @Override
    protected void onPostExecute(PlayerError result) {
        super.onPostExecute(result);
        if (result == PlayerError.NO_ERROR) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.qobuz.now_playing_fragment");
            // make the now playing screen cancellable
            intent.putExtra("cancellable", true);
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.qobuz.now_playing_failure");
            if (error != null) {
                // error code reported by server
                intent.putExtra("com.solrovia.playfi.qobuz.extra.error_code_enum", error);
            } else {
                // error code reported by playback
                intent.putExtra("com.solrovia.playfi.qobuz.extra.error_code",
                        QobuzActivity.getPlaybackErrorMessageId(result));
            }
            broadcastManager.sendBroadcast(intent);
        }

        // listener is optional. It gets true only for NO_ERROR, and only after the broadcast has
        // gone out.
        if (listener != null) {
            listener.onPlayResult(result == PlayerError.NO_ERROR);
        }
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
