/*
 * Starts at most one playback task at a time (station, queued tracks or content search) and
 * ignores new requests while any is pending. It passes itself as the PostDetailListener of each
 * task, and its onTaskFinished clears all three references, which opens the gate again.
 * playArtistStation checks whether the requested artist station is already playing in the active
 * zone. If so, it broadcasts the now-playing screen; if not, it starts a station built from the id
 * and name. Only startTracks reports whether it started, and it stores a listener that receives
 * later finish events.
 */
package com.solrovia.playfi.rhapsody.ui;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.tasks.PlayContentTask;
import com.solrovia.playfi.rhapsody.tasks.PlayStationTask;
import com.solrovia.playfi.rhapsody.tasks.PostDetailListener;
import com.solrovia.playfi.rhapsody.tasks.QueueTracksTask;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyStation;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrack;

import java.util.List;

/**
 *  TrackPlaybackManager starts track / station / search async tasks.
 *  A new task is started only while none of them is pending.
 *
 */
public class TrackPlaybackManager implements PostDetailListener {

    private final RhapsodyService rhapsodyEngine = RhapsodyService.getInstance();

    private PlayStationTask stationTask;

    private QueueTracksTask trackTask;

    private PlayContentTask searchTask;

    /**
     * Set only by a successful startTracks; station and search starts leave it unchanged.
     */
    private PostDetailListener listener;

    public TrackPlaybackManager() {
    }

    /**
     * Ignored without notice while any task is pending; the station task is executed with argument
     * 0.
     */
    public void startStation(RhapsodyStation station, LocalBroadcastManager broadcastManager) {
        if (trackTask == null && stationTask == null && searchTask == null) {
            stationTask = new PlayStationTask(station, broadcastManager, this);
            stationTask.execute(0);
        }
    }

    /**
     * Returns false without storing postDetailListener while busy. startIndex is passed to the
     * task's execute as the position to begin from.
     */
    public boolean startTracks(List<RhapsodyTrack> list, int startIndex,
                               LocalBroadcastManager broadcastManager, boolean isShuffleEnabled,
                               boolean isRepeatEnabled, PostDetailListener postDetailListener) {
        if (trackTask == null && stationTask == null && searchTask == null) {
            trackTask = new QueueTracksTask(list, broadcastManager, this, isShuffleEnabled, isRepeatEnabled);
            this.listener = postDetailListener;
            trackTask.execute(startIndex);
            return true;
        }
        return false;
    }

    /**
     * The given ContentType is handed to the task unchanged; the task decides what to do with it.
     */
    public void startSearch(String query, LocalBroadcastManager broadcastManager, PlayContentTask.ContentType task) {
        if (trackTask == null && stationTask == null && searchTask == null) {
            searchTask = new PlayContentTask(query, broadcastManager, this, task);
            searchTask.execute();
        }
    }

    /**
     * Start playing 'artist' station, or show the now playing screen if it is already playing
     *
     * @param artistStationId     station id
     * @param currentStationName  station name
     * @param broadcastManager    local broadcast manager
     */
    public void playArtistStation(String artistStationId, String currentStationName, LocalBroadcastManager broadcastManager) {
        startTrackIfNotPlaying(artistStationId, currentStationName, broadcastManager);
    }

    /**
     * The station counts as already playing only if every check passes: the active zone is active
     * or prepared, its media type is RHAPSODY_RADIO, and the current station and its artists are
     * non-null. Its id must also equal the requested id, ignoring case. For example, current
     * "ART1" and requested "art1" only sends the now-playing broadcast. If any check fails, a new
     * station is started, subject to the busy gate.
     */
    private void startTrackIfNotPlaying(String artistStationId, String stationName, LocalBroadcastManager broadcastManager) {

        PlayerManager player = PlayerManager.getInstance();
        boolean selectingAlreadyPlayingTrack = ((player.isActive(ApplicationSingleton.getInstance().getActiveZone()) ||
                player.isPrepared(ApplicationSingleton.getInstance().getActiveZone())) &&
                player.getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.RHAPSODY_RADIO &&
                rhapsodyEngine.getCurrentStation() != null &&
                rhapsodyEngine.getCurrentStation().getArtists() != null &&
                rhapsodyEngine.getCurrentStation().getId().equalsIgnoreCase(artistStationId));
        AppLog.log("TracksContextMenuManager", "startTrack - artistName = " + stationName + " + selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack);
        if (!selectingAlreadyPlayingTrack) {
            startStationById(artistStationId, stationName, broadcastManager);
        } else {
            sendNowPlayingBroadcast(broadcastManager);
        }
    }

    /**
     * Builds a station with only the id and name set, and goes through startStation, so nothing
     * happens if another task is pending.
     */
    private void startStationById(final String stationId, final String stationName, final LocalBroadcastManager broadcastManager) {
        RhapsodyStation stationObject = new RhapsodyStation();
        stationObject.setId(stationId);
        stationObject.setName(stationName);
        startStation(stationObject, broadcastManager);
    }

    private void sendNowPlayingBroadcast(LocalBroadcastManager broadcastManager) {
        Intent nowPlayingIntent = new Intent();
        nowPlayingIntent.setAction("com.solrovia.playfi.rhapsody.radio_now_playing_fragment");
        broadcastManager.sendBroadcast(nowPlayingIntent);
    }


    /**
     * Clears every task reference whichever task finished, since the gate allows only one to be
     * pending.
     */
    @Override
    public void onTaskFinished() {
        if (stationTask != null) {
            stationTask = null;
        }
        if (trackTask != null) {
            trackTask = null;
        }
        if (searchTask != null) {
            searchTask = null;
        }
        // The listener is not cleared here, so later onTaskFinished() calls reach it again until
        // startTracks stores a new one.
        if (listener != null) {
            listener.onTaskFinished();
        }
    }
}
