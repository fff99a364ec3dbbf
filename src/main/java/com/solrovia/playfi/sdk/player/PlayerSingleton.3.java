package com.solrovia.playfi.sdk.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import com.solrovia.playfi.sdk.controller.MediaItem;

/**
 * PlayerSingleton is the controlling class for the PlayFi SDK Player. It keeps the playback state
 * of every zone and hands the tracks of the music services to the streaming threads.
 */
class PlayerSingleton {
    private int lastState;
    private int lockCount;
    private int alarmIcon;
    private int songIcon;
    private int albumIcon;
    private int artistIcon;
    private int lastError;
    private LegacyMediaFramework streamer;
    private List<Channel> channels;
    private PowerManager.WakeLock wakeLock, screenWakeLock;
    private WifiManager.WifiLock wifiLock;
    private TelephonyManager telephonyHelper;
    private BroadcastReceiver mNetworkChangeReceiver;
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;
    private boolean activeFlag;
    private final String identifier;
    private final String label;

    /** used for synchronizing access to this and the streamer object */
    private final Object lock;
    private boolean seekAvailable;
    private int currentIndex;
    private Handler handler;
    /**
     * There is one entry per zone, indexed by PlayFiController.getZoneIndex.
     */
    private ZoneState[] zoneStates;
    private int activeSpeaker;
    private Class<?> playerClass;

    /**
     * A list of {@link PlaybackListener} objects that listen for player events
     */
    final List<PlaybackListener> listeners;

    /** Holds the single instance. */
    private static class InstanceHolder {
        /**
         * The instance is built when the holder class is initialised. The JVM does this once, on
         * first access, so concurrent first callers all see the same object.
         */
        private static PlayerSingleton mInstance;

        static {
            mInstance = new PlayerSingleton();
        }
    }

    /**
     * prepares the output for the current track of the zone, using an input format that depends on
     * the current music service
     */
    private boolean checkAndStart(com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout mZoneLayout) {
        // MP3 remains the format in the last branch unless the service is SiriusXM (HLS) or Beats
        // (RTMP). The other two branches replace it with whatever resolveInputFormat returns.
        PlaybackConstants.InputFormat type = PlaybackConstants.InputFormat.INPUT_FORMAT_MP3;
        boolean result;
        PlayerTypes.MusicService currentService = getAudioContentSource(mZoneLayout);
        // Local files get no album art load and no retry on failure; a false result goes straight
        // back to the caller.
        if (currentService == PlayerTypes.MusicService.LOCAL_MEDIA)
        {
            // The zone must have a current track. A null item throws here, and the same holds in
            // the other two branches.
            MediaItem data = getCurrentTrack(mZoneLayout);
            PlayerLog.debug("sdk.singleton", "PlayFiPlayerSingleton - start() - about to call checkType() on file: file://" + data.getSongURI());
                type = resolveInputFormat(data.getSongURI(),mZoneLayout);
                result = configureOutputHost(data.getSongURI(), type,mZoneLayout);
            if (result) {
                onPlayerUpdate(mZoneLayout);
            }
        }
        else if (currentService == PlayerTypes.MusicService.DLNA_MEDIA
                || currentService == PlayerTypes.MusicService.QQMUSIC_MEDIA
                || currentService == PlayerTypes.MusicService.KKBOX_MEDIA
                || currentService == PlayerTypes.MusicService.VTUNER_RADIO
                || currentService == PlayerTypes.MusicService.VTUNER_PODCAST
                || currentService == PlayerTypes.MusicService.VTUNER_AUTOMATED_TEST
                || currentService == PlayerTypes.MusicService.DEEZER_TRACK
                || currentService == PlayerTypes.MusicService.DEEZER_ARTIST
                || currentService == PlayerTypes.MusicService.DEEZER_RADIO
                || currentService == PlayerTypes.MusicService.DEEZER_USER
                || currentService == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA
                || currentService == PlayerTypes.MusicService.RHAPSODY_TRACK
                || currentService == PlayerTypes.MusicService.RHAPSODY_RADIO
                || currentService == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO
                || currentService == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK
                || currentService == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO
                || currentService == PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST
                || currentService == PlayerTypes.MusicService.TIDAL_MEDIA
                || currentService == PlayerTypes.MusicService.AMAZON_TRACK
                || currentService == PlayerTypes.MusicService.AMAZON_RADIO
                || currentService ==  PlayerTypes.MusicService.JUKE_TRACK
                || currentService ==  PlayerTypes.MusicService.JUKE_RADIO
                || currentService == PlayerTypes.MusicService.QOBUZ_TRACK
                || currentService == PlayerTypes.MusicService.TUNEIN_PODCAST
                || currentService == PlayerTypes.MusicService.TUNEIN_STATION
                || currentService ==  PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA )
        {
            MediaItem data = getCurrentTrack(mZoneLayout);
            PlayerLog.debug("sdk.singleton", "PlayFiPlayerSingleton - start() - about to call checkType() on file: file://" + data.getSongURI());
                type = resolveInputFormat(data.getSongURI(),mZoneLayout);
                result = configureOutputHost(data.getSongURI(), type,mZoneLayout);
            if (result) {
                loadAlbumArt(data.getAlbumArtURI(),mZoneLayout);
                onPlayerUpdate(mZoneLayout);
            }
            else
            {
                // When setup fails, the calling thread blocks for 5 seconds before trying again.
                // When startTrack is the caller, it still holds lock for that time, so every other
                // caller of lock waits too. An interrupt only ends the wait early, and the retry
                // still follows.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Thread Interrupted");
                }
                // vTuner radio is never retried: the track is cleared and the zone returns to
                // PAIRED_NOT_STREAMING_STATE. Every other service in this group asks tryPlay for
                // another attempt.
                if (currentService == PlayerTypes.MusicService.VTUNER_RADIO) {
                    setCurrentTrack((MediaItem) null,mZoneLayout);
                    applySystemState(DeviceStates.PlayfiDeviceState.PAIRED_NOT_STREAMING_STATE, true,mZoneLayout);
                } else {
                    tryPlay(false,mZoneLayout);
                }
            }
        }
        else {
            if (currentService == PlayerTypes.MusicService.SIRIUSXM_RADIO || currentService == PlayerTypes.MusicService.SIRIUSXM_EPISODE) {
                type = PlaybackConstants.InputFormat.INPUT_FORMAT_HLS_SXM;
            } else if (currentService == PlayerTypes.MusicService.BEATS_MEDIA) {
                type = PlaybackConstants.InputFormat.INPUT_FORMAT_RTMP;
            }
            MediaItem data = getCurrentTrack(mZoneLayout);
            // A url like this is never handed to configureOutputHost. After 2 seconds tryPlay is
            // asked for another attempt, and this call returns false whatever tryPlay does.
            if (data.getSongURI().contains("invalid.pandora.com")) {
                PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - the url contained 'invalid.pandora.com' so, going to attempt to retrieve a new url, etc...");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Thread Interrupted");
                }

                tryPlay(false,mZoneLayout);
                result = false;
            }
            else
            {
                    result = configureOutputHost(data.getSongURI(), type,mZoneLayout);
                if (result) {
                    loadAlbumArt(data.getAlbumArtURI(),mZoneLayout);
                    onPlayerUpdate(mZoneLayout);
                } else {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Thread Interrupted");
                    }
                    tryPlay(false,mZoneLayout);
                }
            }
        }
        // True only when configureOutputHost succeeded; a retry started through tryPlay does not
        // change the result.
        return result;
    }

    /**
     * Applies an option to the given zone: registers a service player, releases a music service
     * or starts a track. Always returns -1.
     */
    int setPlayerOption(com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout mZoneLayout, int optionId, Object... var) {
        // The index selects this zone's entry in zoneStates. Each registration below replaces the
        // object this zone held before.
        int mZoneIndex = com.solrovia.playfi.sdk.controller.PlayFiController.getInstance().getZoneIndex(mZoneLayout);
        int len;
        // A null varargs array counts as no arguments.
        if (var != null) {
            len = var.length;
        } else {
            len = 0;
        }
        switch (optionId) {
            case 391740:
                // Registration options take exactly one argument. Any other count is ignored
                // without a message, and an argument of the wrong type throws ClassCastException.
                if (len == 1) zoneStates[mZoneIndex].playerAdapter = (PlayerAdapter) var[0];
                break;
            case 391742:
                if (len == 1) zoneStates[mZoneIndex].stateCallback = (ServiceStateCallback) var[0];
                break;
            case 391743:
                if (len == 1) zoneStates[mZoneIndex].reporter = (PlaybackReporter) var[0];
                break;
            case 391744:
                if (len == 1) zoneStates[mZoneIndex].sessionCallback = (SessionCallback) var[0];
                break;
            case 391746:
                if (len == 1) zoneStates[mZoneIndex].eventHandler = (PlaybackEventHandler) var[0];
                break;
            case 391747:
                if (len == 1) zoneStates[mZoneIndex].serviceCallback = (ServiceCallback) var[0];
                break;
            case 391748:
                if (len == 1) zoneStates[mZoneIndex].progressCallback = (ProgressCallback) var[0];
                break;
            case 391749:
                if (len == 1) zoneStates[mZoneIndex].servicePlayerExt = (LegacyServicePlayerExt) var[0];
                break;
            case 391750:
                if (len == 1) zoneStates[mZoneIndex].servicePlayer = (LegacyServicePlayer) var[0];
                break;
            case 391751:
                if (len == 1) zoneStates[mZoneIndex].metadataPlayer = (LegacyMetadataServicePlayer) var[0];
                break;
            case 391799:
                if (len == 1) zoneStates[mZoneIndex].externalPlayer = (ExternalStreamingPlayer) var[0];
                break;
            case 391800: {
                // Release options ignore their arguments. matchesSource stops the zone only when
                // its current source is the named service, or, if the current source is none, when
                // its previous source was.
                matchesSource(mZoneLayout, PlayerTypes.MusicService.QQMUSIC_MEDIA);
                break;
            }
            case 3917397:
                if (len == 1) zoneStates[mZoneIndex].sourceListener = (PlaybackSourceListener) var[0];
                break;
            case 3917398:
                if (len == 1) zoneStates[mZoneIndex].activityListener = (ActivityListener) var[0];
                break;
            case 3917399:
                if (len == 1) zoneStates[mZoneIndex].artworkCallback = (ArtworkCallback) var[0];
                break;
            case 3917400:
                if (len == 1) zoneStates[mZoneIndex].eventListener = (PlaybackEventListener) var[0];
                break;
            case 3917401:
                if (len == 1) zoneStates[mZoneIndex].queueController = (QueueController) var[0];
                break;
            case 3917402:
                if (len == 1) zoneStates[mZoneIndex].servicePlayerAlt = (LegacyServicePlayerAlt) var[0];
                break;
            case 3917403:
                if (len == 1) zoneStates[mZoneIndex].zonePlayback = (ZonePlaybackControl) var[0];
                break;
            case 3917404:
                if (len == 1) zoneStates[mZoneIndex].sessionListener = (PlaybackSessionListener) var[0];
                break;
            case 9932677: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.PANDORA_MEDIA);
                break;
            }
            case 9932678: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.KKBOX_MEDIA);
                break;
            }
            case 9932679: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.VTUNER_RADIO, PlayerTypes.MusicService.VTUNER_PODCAST, PlayerTypes.MusicService.VTUNER_AUTOMATED_TEST);
                break;
            }
            case 9932680: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.DEEZER_TRACK, PlayerTypes.MusicService.DEEZER_ARTIST, PlayerTypes.MusicService.DEEZER_RADIO, PlayerTypes.MusicService.DEEZER_USER);
                break;
            }
            case 9932681: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.SIRIUSXM_RADIO, PlayerTypes.MusicService.SIRIUSXM_EPISODE);
                break;
            }
            case 9932682: {
                // Releasing DLNA also clears the track, returns the zone to
                // PAIRED_NOT_STREAMING_STATE and sets the source flag, but only when the source
                // matched.
                if (matchesSource(mZoneLayout, PlayerTypes.MusicService.DLNA_MEDIA)) {
                    setCurrentTrack((MediaItem) null,mZoneLayout);
                    applySystemState(DeviceStates.PlayfiDeviceState.PAIRED_NOT_STREAMING_STATE, true,mZoneLayout);
                    setSourceFlag(true,mZoneLayout);
                }
                break;
            }
            case 9932683: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA);
                break;
            }
            case 9932686: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.BEATS_MEDIA);
                break;
            }
            case 9932687: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.DROPBOX_MEDIA);
                break;
            }
            case 9932688: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.RHAPSODY_RADIO, PlayerTypes.MusicService.RHAPSODY_TRACK);
                break;
            }
            case 9932690: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.TIDAL_MEDIA);
                break;
            }
            case 9932691: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO, PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK, PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO, PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST);
                break;
            }
            case 9932692: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.AMAZON_TRACK, PlayerTypes.MusicService.AMAZON_RADIO);
                break;
            }
            case 9932693: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.JUKE_TRACK, PlayerTypes.MusicService.JUKE_RADIO);
                break;
            }
            case 9932695: {
                matchesSource(mZoneLayout, PlayerTypes.MusicService.QOBUZ_TRACK);
                break;
            }
            case 9932694:
                // Needs the item and its music service as the first two arguments. Any further
                // arguments are ignored, and the result of startTrackWithOptions is dropped.
                if (len > 1) {
                    startTrackWithOptions((MediaItem) var[0], mZoneLayout,
                            true, (PlayerTypes.MusicService) var[1]);
                }
                break;
            default:
                break;
        }
        // Every option, including unknown ones, returns -1.
        return -1;
    }

    /**
     * releases the current source of the zone if it is one of the given services, or if there is
     * no current source and the previous one is one of them
     */
    private boolean matchesSource (com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout mZoneLayout, PlayerTypes.MusicService... services) {
        boolean matches = false;
        PlayerTypes.MusicService currentSource = getAudioContentSource(mZoneLayout);
        PlayerTypes.MusicService previousSource = getPreviousAudioContentSource(mZoneLayout);
        // The first match ends the loop, so clearState and stop2 run at most once. If no services
        // are given, the result is false.
        for (PlayerTypes.MusicService service: services) {
            // will match on the previous if the current value is none
            if (service == currentSource || (currentSource == PlayerTypes.MusicService.NO_MEDIA && service == previousSource)) {
                clearState(mZoneLayout);
                stop2(mZoneLayout);
                matches = true;
                break;
            }
        }
        return matches;
    }

    /** stops every registered service player of the zone except those of the given music service */
    private void releaseOtherSources(PlayerTypes.MusicService musicService, com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout mZoneLayout) {
        int mZoneIndex = com.solrovia.playfi.sdk.controller.PlayFiController.getInstance().getZoneIndex(mZoneLayout);
        // Each registered component is paired with one service family: sourceListener with
        // Pandora, activityListener with DLNA, eventListener with vTuner radio and podcast,
        // artworkCallback with QQ Music, and so on down the list. A component is stopped unless
        // the given service is its own, and its reference stays registered afterwards. A service
        // that matches no pair, such as NO_MEDIA, stops all of them. vTuner automated test also
        // stops eventListener.
        if (zoneStates[mZoneIndex].sourceListener != null && musicService != PlayerTypes.MusicService.PANDORA_MEDIA)  {
            zoneStates[mZoneIndex].sourceListener.stop();
        }
        if (zoneStates[mZoneIndex].activityListener != null && musicService != PlayerTypes.MusicService.DLNA_MEDIA) {
            zoneStates[mZoneIndex].activityListener.stop();
        }
        if (zoneStates[mZoneIndex].eventListener != null && musicService != PlayerTypes.MusicService.VTUNER_RADIO
                 && musicService != PlayerTypes.MusicService.VTUNER_PODCAST)  {
            zoneStates[mZoneIndex].eventListener.stop();
        }
        if (zoneStates[mZoneIndex].artworkCallback != null && musicService != PlayerTypes.MusicService.QQMUSIC_MEDIA) {
            zoneStates[mZoneIndex].artworkCallback.reset();
        }
        if (zoneStates[mZoneIndex].queueController != null &&  musicService != PlayerTypes.MusicService.KKBOX_MEDIA) {
            zoneStates[mZoneIndex].queueController.stop();
        }
        if (zoneStates[mZoneIndex].sessionListener != null && musicService != PlayerTypes.MusicService.LOCAL_MEDIA) {
            zoneStates[mZoneIndex].sessionListener.stop();
        }
        if (zoneStates[mZoneIndex].servicePlayerAlt != null && musicService != PlayerTypes.MusicService.DEEZER_ARTIST
                && musicService != PlayerTypes.MusicService.DEEZER_RADIO && musicService != PlayerTypes.MusicService.DEEZER_USER
                && musicService != PlayerTypes.MusicService.DEEZER_TRACK) {
            zoneStates[mZoneIndex].servicePlayerAlt.stop();
        }
        if (zoneStates[mZoneIndex].zonePlayback != null && musicService != PlayerTypes.MusicService.SIRIUSXM_RADIO &&
                musicService != PlayerTypes.MusicService.SIRIUSXM_EPISODE) {
            // zonePlayback is released for this zone layout rather than stopped.
            zoneStates[mZoneIndex].zonePlayback.release(mZoneLayout);
        }
        if (zoneStates[mZoneIndex].playerAdapter != null && musicService != PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA) {
            zoneStates[mZoneIndex].playerAdapter.stop();
        }
        if (zoneStates[mZoneIndex].stateCallback != null && musicService != PlayerTypes.MusicService.BEATS_MEDIA) {
            zoneStates[mZoneIndex].stateCallback.stop();
        }
        if (zoneStates[mZoneIndex].reporter != null && musicService != PlayerTypes.MusicService.DROPBOX_MEDIA) {
            zoneStates[mZoneIndex].reporter.reset();
        }
        if (zoneStates[mZoneIndex].sessionCallback != null && musicService != PlayerTypes.MusicService.RHAPSODY_TRACK
                && musicService != PlayerTypes.MusicService.RHAPSODY_RADIO) {
            zoneStates[mZoneIndex].sessionCallback.stop();
        }
        if (zoneStates[mZoneIndex].serviceCallback != null && musicService != PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO &&
                musicService != PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO &&
                musicService != PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK &&
                musicService != PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST) {
            zoneStates[mZoneIndex].serviceCallback.stop();
        }
        if (zoneStates[mZoneIndex].eventHandler != null && musicService != PlayerTypes.MusicService.TIDAL_MEDIA) {
            zoneStates[mZoneIndex].eventHandler.stop();
        }
        if (zoneStates[mZoneIndex].progressCallback != null && musicService != PlayerTypes.MusicService.AMAZON_TRACK
                && musicService != PlayerTypes.MusicService.AMAZON_RADIO) {
            zoneStates[mZoneIndex].progressCallback.stop();
        }
        if (zoneStates[mZoneIndex].servicePlayerExt != null && musicService != PlayerTypes.MusicService.JUKE_TRACK
                && musicService != PlayerTypes.MusicService.JUKE_RADIO) {
            zoneStates[mZoneIndex].servicePlayerExt.stop();
        }
        if (zoneStates[mZoneIndex].servicePlayer != null && musicService != PlayerTypes.MusicService.QOBUZ_TRACK) {
            zoneStates[mZoneIndex].servicePlayer.stop();
        }
        if (zoneStates[mZoneIndex].metadataPlayer != null && musicService != PlayerTypes.MusicService.TUNEIN_STATION
                && musicService != PlayerTypes.MusicService.TUNEIN_PODCAST) {
            zoneStates[mZoneIndex].metadataPlayer.stop();
        }
        if (zoneStates[mZoneIndex].externalPlayer != null && musicService != PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA) {
            zoneStates[mZoneIndex].externalPlayer.stop();
        }
    }


    /**
     * loads the album art from the url provided on a worker thread
     */
    private void loadAlbumArt(final String albumArtURI, final com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout mZoneLayout) {
        // Each call starts its own thread with no ordering between them, so art for an earlier
        // track can arrive after art for a later one.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                if (albumArtURI != null) {
                    Bitmap originalBitmap = null;
                    try {
                        URLConnection conn;

                        // Only https urls get 20 second connect and read timeouts; other urls keep
                        // the URLConnection defaults.
                        if (albumArtURI.startsWith("https://")) {
                            URL url = new URL(albumArtURI);
                            conn = url.openConnection();
                            conn.setConnectTimeout(20000);
                            conn.setReadTimeout(20000);
                        } else {
                                URL url = new URL(albumArtURI);
                                conn = url.openConnection();
                        }

                    InputStream is = conn.getInputStream();
                    originalBitmap = BitmapFactory.decodeStream(is);

                    //need to close stream
                    is.close();
                    //update the player with the new art if possible
                    if (isPlaying(mZoneLayout) || isPaused2(mZoneLayout)) {
                        if (getCurrentSong(mZoneLayout) != null) {
                            onPlayerUpdate(mZoneLayout);
                        }
                    }
                    } catch (Exception e) {
                        PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - exception fetching album art. Exception = " + e);
                    }

                    // This runs even when the fetch failed or the data could not be decoded, in
                    // which case originalBitmap is null. onPlayerUpdate above has already run
                    // before the art is scaled.
                    scaleAlbumArt(originalBitmap, albumArtURI,mZoneLayout);
                }
                else {
                    //clear the album art because the new song has no album art url
                     setAlbumArt(null, null, null, mZoneLayout);
                }
            }

        });

        worker.start();
    }

    /**
     * starts playback of a single track from the given music service in the given zone
     */
    @SuppressWarnings("ConstantConditions")
    PlayerTypes.PlayerError startTrack(MediaItem data, com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout mZoneLayout,
                                PlayerTypes.MusicService type) {

        // The source flag is false while a start is in progress. Every early return sets it back
        // to true, and it stays false after a successful start.
        this.setSourceFlag(false,mZoneLayout);
        int mZoneIndex = com.solrovia.playfi.sdk.controller.PlayFiController.getInstance().getZoneIndex(mZoneLayout);
        PlayerTypes.PlayerError error;
        PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - start( ArrayList<MetaData>, int ) called! Current source: " + getAudioContentSource(mZoneLayout));

        // This is checked before taking lock, so a concurrent caller gets PLAYER_IS_BUSY at once
        // instead of waiting on lock. busy is true only while recorderThread.prepare runs below.
        if (zoneStates[mZoneIndex].busy) {
            error = PlayerTypes.PlayerError.PLAYER_IS_BUSY;
        } else {
            synchronized (lock) {
                // On failure, the item is cached together with its error code, and nothing else in
                // the zone changes.
                error = validateSource(data.getSongURI(),type, mZoneLayout,data);

                PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - Called fileIsSupported - error is " +error);
                if (PlayerTypes.PlayerError.NO_ERROR != error) {
                    this.cacheSongEntry(data,error,mZoneLayout);
                    this.setSourceFlag(true,mZoneLayout);
                    return error;
                }

                setLastPlaybackCode(0,mZoneLayout);

                this.notifySourceChanged(type, mZoneLayout);

                this.setCurrentTrack(data, mZoneLayout);
                // seekAvailable and currentIndex belong to the singleton, not to the zone, so
                // starting a track in one zone also resets them for every other zone.
                this.seekAvailable = true;
                this.currentIndex = -1;

                // the queue of the zone only holds this track
                zoneStates[mZoneIndex].items = new ArrayList<>(1);
                zoneStates[mZoneIndex].items.add(data);

                setZoneVolume(1, mZoneLayout);

                this.removeSongCacheEntry(data, mZoneLayout);

                this.clearPendingQueue(false, mZoneLayout);

                // Without a recorder thread nothing is started here, but the method still returns
                // NO_ERROR.
                if (zoneStates[mZoneIndex].recorderThread != null) {

                    if (zoneStates[mZoneIndex].currentItem == null) {
                        PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Error in start() - mCurrentlyPlayingMetaData == null! This should never happen!(1)");
                        this.setSourceFlag(true,mZoneLayout);
                        return PlayerTypes.PlayerError.UNSUPPORTED;
                    } else if (zoneStates[mZoneIndex].currentItem.getSongURI() != null) {

                        // The previous track's error code is cleared before the recorder thread is
                        // reset for the new track.
                        if (zoneStates[mZoneIndex].errorCode != 0) {
                            zoneStates[mZoneIndex].errorCode = 0;
                        }
                        PlayerLog.warn("sdk.singleton", "PlayFiPlayerSingleton - start() - about to call mMediaRecorderGstThread.reset()(1)...");
                        zoneStates[mZoneIndex].recorderThread.reset(mZoneIndex);
                        PlayerLog.warn("sdk.singleton", "PlayFiPlayerSingleton - start() - reset() just returned(1)");
                    } else {
                        PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Error in start() - mCurrentlyPlayingMetaData.mSongURIString == null! This should never happen!(1)");
                        this.setSourceFlag(true,mZoneLayout);
                        return PlayerTypes.PlayerError.UNSUPPORTED;
                    }

                    // A failed start only sets the source flag back; NO_ERROR is still returned
                    // below. Setting busy around prepare makes other callers of startTrack for
                    // this zone return PLAYER_IS_BUSY until prepare returns.
                    if (checkAndStart(mZoneLayout)) {
                        zoneStates[mZoneIndex].busy = true;
                        zoneStates[mZoneIndex].recorderThread.prepare(mZoneIndex);
                        zoneStates[mZoneIndex].busy = false;
                    } else {
                        this.setSourceFlag(true,mZoneLayout);
                    }
                }
            }
            if (type == PlayerTypes.MusicService.LOCAL_MEDIA) {
                // only report the start of a local file
                this.reportStart(type, mZoneIndex);
            }
            error = PlayerTypes.PlayerError.NO_ERROR;
        }
        return error;
    }

    /**
     * starts playback of a url input source
     */
    PlayerTypes.PlayerError startFromUrl(String sourceAddy, String title, String posterUri, String genre, String mediaType,
                                  PlayerTypes.MusicService type, com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout mZoneLayout) {

        // Passes null for the three values startPlayback takes after the source address.
        return startPlayback(sourceAddy, null, null, null, title, posterUri, genre, mediaType, type, mZoneLayout);
    }

}
