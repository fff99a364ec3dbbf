package com.solrovia.playfi.sdk.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.ZoneConfig.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import java.util.List;

/**
 * Singleton that keeps the player state of each zone and restarts playback when a speaker reconnects.
 */
class PlayerSingleton {
    private int retryCount;
    private boolean isMuted;
    private int lastErrorCode;
    private MediaInfoProvider artworkResolver;
    private Context context;
    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock screenWakeLock;
    private BroadcastReceiver receiver;
    private boolean activeFlag;
    private final String identifier;
    /* Player state of each zone */
    private ZoneState[] zoneStates;
    private int errorCount;
    private int pendingCount;
    private int artistIconId;
    private Class<?> activityClass;

    /**
     * List of listeners for callback updates of MediaItem context.
     */
    final List<PlaybackListener> listeners;

    /**
     * Holder idiom: the instance is built on the first access to SingletonHolder, and JVM class
     * initialisation makes that one-time construction thread-safe without locking.
     */
    private static class SingletonHolder {
        private static PlayerSingleton instance = new PlayerSingleton();
    }

    /**
     * Restarts playback on the given zone after its speaker has reconnected.
     *
     * @param zoneName zone associated with the speaker
     */
    void restartPlayback(ZoneLayout zoneName) {
        // The zone is resolved to an array index once, on the calling thread. The background
        // thread below keeps using this index even if the zone layout changes before it runs.
        final int zoneIndex = PlayFiController.getInstance().getZoneIndex(zoneName);
        // A final copy is needed because the anonymous Runnable below may only capture final
        // locals.
        final ZoneLayout zone = zoneName;
        // Create a Broadcast message
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // The intent carries only an action and no extras, so receivers learn that a reconnect
        // happened but not which zone it was.
        Intent mediaIntent = new Intent();
        mediaIntent.setAction("com.solrovia.playfi.sdk.player.register_playback_callbacks_on_speaker_reconnect");
        // LocalBroadcastManager delivers on the main thread after this call returns. Receivers may
        // therefore run before or after the restart thread below has started.
        localBroadcastManager.sendBroadcast(mediaIntent);

        // The restart work runs on a new thread, so this method returns at once. Calls for several
        // zones can run side by side, and the code here does not lock while it reads or writes
        // zoneStates.
        Thread immediateThread = new Thread(new Runnable() {
            public void run() {
                // The source is read inside the thread, so it reflects the zone state when the
                // thread runs, not when the restart was requested.
                final MusicService source = getAudioContentSource(zone);
                // Switching on a null enum throws NullPointerException. That would end this thread
                // without restarting anything, so getAudioContentSource must return a value for a
                // zone being restarted.
                switch (source) {
                    case PANDORA_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - PANDORA_MEDIA");
                        // A missing player counts the same as a successful prepareRestart. Both
                        // advance to the next track instead of replaying the current item. When
                        // prepareRestart returns false, nothing is done.
                        if (zoneStates[zoneIndex].pandoraPlayer == null || zoneStates[zoneIndex].pandoraPlayer.prepareRestart(zone)) {
                            nextTrack(false, zone, false);
                        }
                        break;
                    case QQMUSIC_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - QQMUSIC_MEDIA");
                        // The source flag is cleared before every startFromUrl or startTrack call
                        // in this switch, so each restart begins with the flag reset.
                        setSourceFlag(false, zone);
                        // This path and the other URL paths read the stored mediaItem, so it must
                        // be non-null for the zone. A null item throws inside the thread and the
                        // restart is silently lost.
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.QQMUSIC_MEDIA,
                                zone);
                        break;
                    case KKBOX_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - KKBOX_MEDIA");
                        setSourceFlag(false, zone);
                        // The queue is cleared and dropped before the player restart is tried. The
                        // player is therefore always reached with no queue attached, whether or
                        // not its restart succeeds.
                        if (zoneStates[zoneIndex].queue != null) {
                            zoneStates[zoneIndex].queue.clear();
                            zoneStates[zoneIndex].queue = null;
                        }
                        // A missing player is treated as success, so the zone is left untouched.
                        // Only an explicit false from restart clears the track and reports the
                        // zone as paired but not streaming.
                        if (zoneStates[zoneIndex].kkboxPlayer == null || zoneStates[zoneIndex].kkboxPlayer.restart(zone)) {
                            /* No Op */
                        } else {
                            // Reset the controlling MediaItem and provide updates to the UI
                            setCurrentTrack((MediaItem) null, zone);
                            // The track is cleared first and the state applied second, so
                            // listeners told of the new state already see no current item.
                            applySystemState(PlayerStatus.SystemState.PAIRED_NOT_STREAMING_STATE, true, zone);
                        }
                        break;
                    case GOOGLE_PLAY_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - GOOGLE_PLAY_MEDIA");
                        setSourceFlag(false, zone);
                        if (zoneStates[zoneIndex].queue != null) {
                            zoneStates[zoneIndex].queue.clear();
                            zoneStates[zoneIndex].queue = null;
                        }
                        // Same pattern as KKBOX: a null player or a true result leaves the zone as
                        // it is, and false resets the track and state.
                        if (zoneStates[zoneIndex].googlePlayPlayer == null || zoneStates[zoneIndex].googlePlayPlayer.restart(false, zone)) {
                            /* No Op */
                        } else {
                            // Reset the controlling MediaItem and provide updates to the UI
                            setCurrentTrack((MediaItem) null, zone);
                            applySystemState(PlayerStatus.SystemState.PAIRED_NOT_STREAMING_STATE, true, zone);
                        }
                        break;
                    // Unlike the other sources, this case writes no restart log entry. The
                    // resolved source is passed into restart instead of a fixed enum value.
                    case BEATS_MEDIA:
                        setSourceFlag(false, zone);
                        if (zoneStates[zoneIndex].queue != null) {
                            zoneStates[zoneIndex].queue.clear();
                            zoneStates[zoneIndex].queue = null;
                        }
                        // As with the other queued sources, only a false return from restart
                        // resets the current track and the system state.
                        if (zoneStates[zoneIndex].beatsPlayer == null || zoneStates[zoneIndex].beatsPlayer.restart(source, false, zone)) {
                            /* No Op */
                        } else {
                            // Reset the controlling MediaItem and provide updates to the UI
                            setCurrentTrack((MediaItem) null, zone);
                            applySystemState(PlayerStatus.SystemState.PAIRED_NOT_STREAMING_STATE, true, zone);
                        }
                        break;
                    case DROPBOX_MEDIA:
                        setSourceFlag(false, zone);
                        if (zoneStates[zoneIndex].queue != null) {
                            zoneStates[zoneIndex].queue.clear();
                            zoneStates[zoneIndex].queue = null;
                        }
                        // A null Dropbox player skips the reset, so the zone keeps its current
                        // item without playback being restarted here.
                        if (zoneStates[zoneIndex].dropboxPlayer == null || zoneStates[zoneIndex].dropboxPlayer.restart(false, zone)) {
                            /* No Op */
                        } else {
                            // Reset the controlling MediaItem and provide updates to the UI
                            setCurrentTrack((MediaItem) null, zone);
                            applySystemState(PlayerStatus.SystemState.PAIRED_NOT_STREAMING_STATE, true, zone);
                        }
                        break;
                    case TIDAL_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - TIDAL_MEDIA");
                        // The position is read before the restart begins, so the log shows the
                        // elapsed time at the moment of reconnect.
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.TIDAL_MEDIA,
                                zone);
                        if (zoneStates[zoneIndex].inputFormat != PlaybackConstants.InputFormat.INPUT_FORMAT_FLAC) {
                        }
                        break;
                    // The four Deezer variants share one path. Passing source instead of a fixed
                    // value keeps the exact variant for the restarted stream.
                    case DEEZER_TRACK:
                    case DEEZER_ARTIST:
                    case DEEZER_RADIO:
                    case DEEZER_USER:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect " + source);
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                source,
                                zone);
                        break;
                    case IHEARTRADIO_CUSTOM_RADIO:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - IHEARTRADIO_CUSTOM_RADIO");
                        setSourceFlag(false, zone);
                        if (zoneStates[zoneIndex].queue != null) {
                            zoneStates[zoneIndex].queue.clear();
                            zoneStates[zoneIndex].queue = null;
                        }
                        // The custom iHeartRadio variant goes through its player's restart, while
                        // the live, talk and playlist variants below restart straight from the
                        // stored URL.
                        if (zoneStates[zoneIndex].iHeartRadioPlayer == null || zoneStates[zoneIndex].iHeartRadioPlayer.restart(MusicService.IHEARTRADIO_CUSTOM_RADIO, false, zone)) {
                            /* No Op */
                        } else {
                            // Reset the controlling MediaItem and provide updates to the UI
                            setCurrentTrack((MediaItem) null, zone);
                            applySystemState(PlayerStatus.SystemState.PAIRED_NOT_STREAMING_STATE, true, zone);
                        }
                        break;
                    case IHEARTRADIO_LIVE_RADIO:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - IHEARTRADIO_LIVE_RADIO");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.IHEARTRADIO_LIVE_RADIO,
                                zone);
                        break;
                    case IHEARTRADIO_CUSTOM_TALK:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - IHEARTRADIO_CUSTOM_TALK");
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.IHEARTRADIO_CUSTOM_TALK,
                                zone);
                        break;
                    case IHEARTRADIO_PLAYLIST:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - IHEARTRADIO_PLAYLIST");
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.IHEARTRADIO_PLAYLIST,
                                zone);
                        break;
                    case VTUNER_RADIO:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - VTUNER_RADIO");
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.VTUNER_RADIO,
                                zone);
                        break;
                    case VTUNER_PODCAST:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - VTUNER_PODCAST");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.VTUNER_PODCAST,
                                zone);
                        break;
                    case VTUNER_AUTOMATED_TEST:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - VTUNER_AUTOMATED_TEST");
                        // The automated test source skips the source-flag reset and moves to the
                        // next track with the first argument true, unlike the Pandora path, which
                        // passes false.
                        nextTrack(true, zone, false);
                        break;
                    case RHAPSODY_TRACK:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - RHAPSODY_TRACK");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.RHAPSODY_TRACK,
                                zone);
                        break;
                    case RHAPSODY_RADIO:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - RHAPSODY_RADIO");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.RHAPSODY_RADIO,
                                zone);
                        break;
                    case SIRIUSXM_EPISODE:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - SIRIUSXM_EPISODE");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.SIRIUSXM_EPISODE,
                                zone);
                        break;
                    case SIRIUSXM_RADIO:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - SIRIUSXM_RADIO");
                        // SiriusXM radio restarts from the URL only when there is no player or
                        // prepareRestart returns true. When it returns false, the zone gets no
                        // restart and no state change.
                        if (zoneStates[zoneIndex].siriusXmPlayer == null || zoneStates[zoneIndex].siriusXmPlayer.prepareRestart(zone)) {
                            PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                            setSourceFlag(false, zone);
                            startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                    zoneStates[zoneIndex].mediaItem.getSongName(),
                                    zoneStates[zoneIndex].mediaItem.getArtistName(),
                                    zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                    zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                    MusicService.SIRIUSXM_RADIO,
                                    zone);
                        }
                        break;
                    case AMAZON_TRACK:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - AMAZON_TRACK");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.AMAZON_TRACK,
                                zone);
                        break;
                    case AMAZON_RADIO:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - AMAZON_RADIO");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.AMAZON_RADIO,
                                zone);
                        break;
                    case JUKE_TRACK:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - JUKE_TRACK");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.JUKE_TRACK,
                                zone);
                        break;
                    case JUKE_RADIO:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - JUKE_RADIO");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.JUKE_RADIO,
                                zone);
                        break;
                    case QOBUZ_TRACK:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - QOBUZ_TRACK");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.QOBUZ_TRACK,
                                zone);
                        break;
                    case TUNEIN_STATION:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - TUNEIN_STATION");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.TUNEIN_STATION,
                                zone);
                        break;
                    case TUNEIN_PODCAST:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - TUNEIN_PODCAST");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.TUNEIN_PODCAST,
                                zone);
                        break;
                    case EXTERNAL_STREAMING_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - EXTERNAL_STREAMING_MEDIA");
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.EXTERNAL_STREAMING_MEDIA,
                                zone);
                        break;
                    case LOCAL_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - LOCAL_MEDIA");
                        PlayerLog.log("sdk.singleton", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        // Local media restarts from the whole stored MediaItem via startTrack
                        // rather than from its URL fields.
                        startTrack(zoneStates[zoneIndex].mediaItem, zone, MusicService.LOCAL_MEDIA);
                        break;
                    case DLNA_MEDIA:
                        PlayerLog.log("sdk.singleton", "restartPlaybackAfterReconnect - DLNA_MEDIA");
                        PlayerLog.log("temp3", "The Current Elapsed time for restart playback is " + getPosition(zone));
                        setSourceFlag(false, zone);
                        startFromUrl(zoneStates[zoneIndex].mediaItem.getSongURI(),
                                zoneStates[zoneIndex].mediaItem.getSongName(),
                                zoneStates[zoneIndex].mediaItem.getArtistName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumName(),
                                zoneStates[zoneIndex].mediaItem.getAlbumArtURI(),
                                MusicService.DLNA_MEDIA,
                                zone);
                        break;
                    // Any other source gets no restart. The reconnect broadcast above has still
                    // been sent for it.
                    default:
                        break;
                }
            }
        });
        immediateThread.start();

    }

}
