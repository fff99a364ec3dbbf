package com.solrovia.playfi.sdk.player;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;

import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.Zones.ZoneLayout;
import com.solrovia.playfi.sdk.player.AudioContent.MediaSource;
import com.solrovia.playfi.sdk.player.PlayerEngine.InputFormat;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

class PlayerSingleton {

    private static final String LOG_TAG = "sdk.singleton";
    /**
     * Both settings share this file. Renaming the file or the keys below drops values already
     * stored on the device.
     */
    private static final String PREFERENCES_FILE = "com.solrovia.playfi.sdk.preferences";
    private static final String PAUSE_ON_PHONE_CALL_BACK = "pauseOnPhoneCall";
    private static final String KEEP_THE_SCREEN_ON_BACK = "keepTheScreenOn";

    /**
     * Restarts playback through the delegate of the zone's previous source, so it is only useful
     * after setAudioContentSource has recorded a change.
     */
    boolean restartPlayQueue(ZoneLayout zone, boolean useDelegate) {
        boolean restartPlayQueueResults = false;
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zone);
        MediaSource previousAudioContentSource = getPreviousAudioContentSource(zone);
        PlayerLog.debug(LOG_TAG, zone + " restartPlayQueue with previousAudioContentSource: " + previousAudioContentSource);
        // Dispatches on the previous source, not the current one. getPreviousAudioContentSource
        // maps null to NO_MEDIA, so this switch never sees a null enum. NO_MEDIA, any unlisted
        // source and a missing delegate all give false.
        switch (previousAudioContentSource) {
            case PANDORA_MEDIA: {
                if (zoneStates[zoneIndex].pandoraDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].pandoraDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case LOCAL_MEDIA: {
                if (zoneStates[zoneIndex].localDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].localDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case DLNA_MEDIA: {
                if (zoneStates[zoneIndex].dlnaDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].dlnaDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case VTUNER_AUTOMATED_TEST:
            case VTUNER_RADIO:
            case VTUNER_PODCAST: {
                if (zoneStates[zoneIndex].vTunerDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].vTunerDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case SIRIUSXM_EPISODE:
            case SIRIUSXM_RADIO: {
                if (zoneStates[zoneIndex].siriusXmDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].siriusXmDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case DEEZER_TRACK:
            case DEEZER_RADIO:
            case DEEZER_ARTIST:
            case DEEZER_USER: {
                if (zoneStates[zoneIndex].deezerDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].deezerDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case GOOGLE_PLAY_MEDIA: {
                if (zoneStates[zoneIndex].googlePlayDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].googlePlayDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case JUKE_RADIO:
            case JUKE_TRACK: {
                if (zoneStates[zoneIndex].jukeDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].jukeDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case AMAZON_TRACK:
            case AMAZON_RADIO: {
                if (zoneStates[zoneIndex].amazonDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].amazonDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case DROPBOX_MEDIA: {
                if (zoneStates[zoneIndex].dropboxDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].dropboxDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case RHAPSODY_TRACK:
            case RHAPSODY_RADIO: {
                if (zoneStates[zoneIndex].rhapsodyDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].rhapsodyDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case KKBOX_MEDIA: {
                if (zoneStates[zoneIndex].kkboxDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].kkboxDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case QQMUSIC_MEDIA: {
                if (zoneStates[zoneIndex].qqMusicDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].qqMusicDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case TUNEIN_PODCAST:
            case TUNEIN_STATION: {
                if (zoneStates[zoneIndex].tuneInDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].tuneInDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case IHEARTRADIO_CUSTOM_RADIO:
            case IHEARTRADIO_CUSTOM_TALK:
            case IHEARTRADIO_LIVE_RADIO:
            case IHEARTRADIO_PLAYLIST: {
                if (zoneStates[zoneIndex].iHeartRadioDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].iHeartRadioDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case TIDAL_MEDIA: {
                if (zoneStates[zoneIndex].tidalDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].tidalDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            case QOBUZ_TRACK: {
                if (zoneStates[zoneIndex].qobuzDelegate != null) {
                    restartPlayQueueResults = zoneStates[zoneIndex].qobuzDelegate.playWithOptions(previousAudioContentSource, zone, useDelegate);
                }
                break;
            }
            default:
                break;
        }
        PlayerLog.verbose(LOG_TAG, "restartPlayQueue - restarted: " + restartPlayQueueResults);
        return restartPlayQueueResults;
    }

    /**
     * A null URL means WAV, and pipe and RTMP URLs are classified by prefix alone without touching
     * the cache. Other URLs are detected per zone.
     */
    private InputFormat resolveInputFormat(String url, ZoneLayout zone) {
        InputFormat inputFormat = null;
        if (url == null) {
            inputFormat = InputFormat.INPUT_FORMAT_WAV;
        } else {
            if (url.startsWith("pipe:///")) {
                inputFormat = InputFormat.INPUT_FORMAT_PCM;
            } else if (url.startsWith("rtmp://")) {
                inputFormat = InputFormat.INPUT_FORMAT_RTMP;
            } else {
                int zoneIndex = PlayFiController.getInstance().getZoneIndex(zone);
                boolean isResolveInputFormatFromCache = false;
                inputFormat = InputFormat.INPUT_FORMAT_MP3;
                // Reuse the format detected last time when the same URL is resolved again
                if (zoneStates[zoneIndex].lastInputUrl != null) {
                    if (zoneStates[zoneIndex].lastInputUrl.equals(url)) {
                        // Sets the per-zone flag that getSampleRate, getChannels and getDepth read
                        // to decide whether to reuse their stored values.
                        zoneStates[zoneIndex].inputFormatFromCache = isResolveInputFormatFromCache = true;
                        inputFormat = zoneStates[zoneIndex].lastInputFormat;
                    } else {
                        zoneStates[zoneIndex].inputFormatFromCache = false;
                    }
                }
                // A cache miss asks the native player and stores URL and format together, so the
                // next lookup of this exact string reuses the result. The comparison is exact, so
                // the same stream with a different query string is checked again.
                if (!isResolveInputFormatFromCache) {
                    zoneStates[zoneIndex].lastInputUrl = url;
                    // The native check code is mapped through fromCode and saved as
                    // lastInputFormat at the same time as it is returned.
                    inputFormat = zoneStates[zoneIndex].lastInputFormat = InputFormat.fromCode(zoneStates[zoneIndex].nativePlayer.checkType(zoneIndex, url));
                    zoneStates[zoneIndex].inputTypeChecked = true;
                }
            }
        }
        return inputFormat;
    }

    private int getSampleRate(ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zone);
        // Only valid after resolveInputFormat for the same URL. If URL A is resolved twice, the
        // first call queries the native player and stores the rate; the second finds A cached and
        // returns the stored rate without asking again.
        if (!zoneStates[zoneIndex].inputFormatFromCache) {
            zoneStates[zoneIndex].sampleRate = zoneStates[zoneIndex].nativePlayer.getSampleRate(zoneIndex);
        }
        return zoneStates[zoneIndex].sampleRate;
    }

    private int getChannels(ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zone);
        if (!zoneStates[zoneIndex].inputFormatFromCache) {
            zoneStates[zoneIndex].channels = zoneStates[zoneIndex].nativePlayer.getChannels(zoneIndex);
        }
        return zoneStates[zoneIndex].channels;
    }

    private int getDepth(ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zone);
        if (!zoneStates[zoneIndex].inputFormatFromCache) {
            zoneStates[zoneIndex].depth = zoneStates[zoneIndex].nativePlayer.getDepth(zoneIndex);
        }
        return zoneStates[zoneIndex].depth;
    }

    private Context context;
    private boolean activeFlag;
    private final String contentUrl;
    private MediaInfoProvider artworkResolver;
    final List<PlaybackListener> listeners;
    private final String logTag;
    private Handler handler;
    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock screenWakeLock;
    private int artResId;
    private PendingIntent alarmIntent;
    private int lastSampleRate;
    private int channelsCache;
    private int depthCache;
    private int bufferState;
    private boolean pauseOnPhoneCall;
    private boolean keepTheScreenOn;
    private ZoneState[] zoneStates;

    void setPauseOnPhoneCall(boolean pause) {
        this.pauseOnPhoneCall = pause;
        // The field is set first so the getter reflects the change at once. apply() writes the
        // preference asynchronously.
        SharedPreferences preferences = this.context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(PAUSE_ON_PHONE_CALL_BACK, pauseOnPhoneCall);
        edit.apply();
    }

    boolean isPauseOnPhoneCall() {
        return pauseOnPhoneCall;
    }

    boolean isKeepTheScreenOn() {
        return keepTheScreenOn;
    }

    void setKeepTheScreenOn(boolean enable) {
        this.keepTheScreenOn = enable;
        SharedPreferences preferences = this.context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(KEEP_THE_SCREEN_ON_BACK, keepTheScreenOn);
        edit.apply();
        boolean isAnyZonePlaying = false;
        for (ZoneLayout zone : ZoneLayout.values()) {
            // isPlaying is only asked for zones that pass isSupportedZone.
            if (isSupportedZone(zone) && isPlaying(zone)) {
                isAnyZonePlaying = true;
                break;
            }
        }
        // The wake lock is held only when the option is on and at least one supported zone is
        // playing. Turning the option off releases it even while audio plays.
        if (isAnyZonePlaying && keepTheScreenOn) {
            acquireWakeLock();
            setScreenOffListening(true);
        } else {
            releaseWakeLock();
            setScreenOffListening(false);
        }
    }

    void addListener(PlaybackListener listener) {
        // Keeps each listener at most once, so one callback per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(PlaybackListener listener) {
        // A listener that was never added is ignored.
        listeners.remove(listener);
    }

    void setDelegate(MediaInfoProvider delegate) {
        if (artworkResolver != delegate) {
            artworkResolver = delegate;
        }
    }

    void clearDelegate(MediaInfoProvider delegate) {
        // Clears only when the same instance is passed, so a provider that has already been
        // replaced cannot clear its successor.
        if (artworkResolver == delegate) {
            artworkResolver = null;
        }
    }

    private void setAudioContentSourceDefault(final MediaSource source, final ZoneLayout zone) {
        setAudioContentSource(source, zone, true);
    }

    private void setAudioContentSource(final MediaSource source, final ZoneLayout zone, boolean useDelegate) {
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zone);
        // Listeners are notified on every call, even when the source is unchanged; they then get
        // the same value as both previous and new source.
        for (final PlaybackListener listener : listeners) {
            // Captured before the source fields change further down, so each posted callback
            // reports the old source even though it runs later on the handler's thread.
            final MediaSource previousSource = zoneStates[zoneIndex].audioContentSource;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSourceChanged(zone, previousSource, source);
                }
            });
        }
        // Runs only on a real change, so repeating the current source keeps
        // previousAudioContentSource, which restartPlayQueue relies on.
        if (source != zoneStates[zoneIndex].audioContentSource) {
            // Only sources outside this list drop the player error callback
            if (useDelegate == true
                    && source != MediaSource.DLNA_MEDIA
                    && source != MediaSource.VTUNER_RADIO
                    && source != MediaSource.VTUNER_PODCAST
                    && source != MediaSource.VTUNER_AUTOMATED_TEST
                    && source != MediaSource.AMAZON_TRACK
                    && source != MediaSource.AMAZON_RADIO
                    && source != MediaSource.BEATS_MEDIA
                    && source != MediaSource.DEEZER_TRACK
                    && source != MediaSource.DEEZER_ARTIST
                    && source != MediaSource.DEEZER_RADIO
                    && source != MediaSource.DEEZER_USER
                    && source != MediaSource.DROPBOX_MEDIA
                    && source != MediaSource.GOOGLE_PLAY_MEDIA
                    && source != MediaSource.IHEARTRADIO_CUSTOM_RADIO
                    && source != MediaSource.IHEARTRADIO_LIVE_RADIO
                    && source != MediaSource.IHEARTRADIO_CUSTOM_TALK
                    && source != MediaSource.IHEARTRADIO_PLAYLIST
                    && source != MediaSource.JUKE_TRACK
                    && source != MediaSource.JUKE_RADIO
                    && source != MediaSource.KKBOX_MEDIA
                    && source != MediaSource.PANDORA_MEDIA
                    && source != MediaSource.QQMUSIC_MEDIA
                    && source != MediaSource.QOBUZ_TRACK
                    && source != MediaSource.RHAPSODY_TRACK
                    && source != MediaSource.RHAPSODY_RADIO
                    && source != MediaSource.SIRIUSXM_RADIO
                    && source != MediaSource.SIRIUSXM_EPISODE
                    && source != MediaSource.TIDAL_MEDIA
                    && source != MediaSource.TUNEIN_PODCAST
                    && source != MediaSource.TUNEIN_STATION
                    && source != MediaSource.EXTERNAL_STREAMING_MEDIA) {
                // Reached only when useDelegate is true and the new source is outside the list,
                // for example NO_MEDIA.
                PlayerLog.error("temp4", "PlayFiPlayerSingleton - unregisterPlayerErrorCallBack() - Source: " + source);
                clearListeners(PlayFiController.getInstance().getZoneIndex(zone));
            }
            PlayerLog.info(LOG_TAG, "setAudioContentSource - " + source);
            // Must come before the overwrite below, or previous and current would both hold the
            // new source.
            zoneStates[zoneIndex].previousAudioContentSource = zoneStates[zoneIndex].audioContentSource;
            zoneStates[zoneIndex].audioContentSource = source;
            // Switching to NO_MEDIA leaves the other sources untouched; only a real source
            // releases the rest.
            if (source != MediaSource.NO_MEDIA) {
                releaseOtherSources(source, zone);
            }
        }
    }

    MediaSource getAudioContentSource(ZoneLayout zone) {
        MediaSource mediaSource;
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zone);
        if (zoneStates[zoneIndex].audioContentSource != null) {
            mediaSource = zoneStates[zoneIndex].audioContentSource;
        } else {
            // Without a known source, streaming URIs are treated as vTuner test playback
            if (zoneStates[zoneIndex].currentTrack != null) {
                String trackUri = zoneStates[zoneIndex].currentTrack.getSongURI();
                // The prefix match is case-sensitive. Any other URI, or no current track, gives
                // NO_MEDIA.
                if (trackUri.startsWith("mms://")
                        || trackUri.startsWith("mmsh://")
                        || trackUri.startsWith("rtsp://")) {
                    mediaSource = MediaSource.VTUNER_AUTOMATED_TEST;
                } else {
                    mediaSource = MediaSource.NO_MEDIA;
                }
            } else {
                mediaSource = MediaSource.NO_MEDIA;
            }
        }
        return mediaSource;
    }

    MediaSource getPreviousAudioContentSource(ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zone);
        // Never returns null, so callers can switch on the result.
        return (zoneStates[zoneIndex].previousAudioContentSource != null) ? zoneStates[zoneIndex].previousAudioContentSource : MediaSource.NO_MEDIA;
    }

    /**
     * Synchronized on this instance. Returns 1 whether or not anything was pending, and the
     * pending queue is processed only when it holds at least one entry.
     */
    private synchronized int clearPendingQueue(boolean clearQueue, ZoneLayout zone) {
        int zoneIndex = PlayFiController.getInstance().getZoneIndex(zone);
        if (zoneStates[zoneIndex].pendingQueue != null && zoneStates[zoneIndex].pendingQueue.size() > 0) {
            processPendingQueue(0, zone);
        }
        return 1;
    }

    /**
     * Sends a HEAD request and counts only 200 as reachable. Other success codes such as 204 or
     * 206 give false.
     */
    private boolean isUrlReachable(String urlString) {
        boolean canConnect = false;
        try {
            URL url = new URL(urlString);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("HEAD");
            PlayerLog.info(LOG_TAG, "PlayFiPlayerSingleton -  Response Code = " + httpURLConnection.getResponseCode());
            canConnect = (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return canConnect;
    }

    /**
     * Several formats share a label: both AAC variants give AAC, the three WMA versions give WMA,
     * and the streaming transports give STREAM. Formats not listed give a single space, not an
     * empty string. A null format throws before any case is checked.
     */
    private String formatName(InputFormat inputFormat) {
        String result = " ";
        switch (inputFormat) {
            case INPUT_FORMAT_MP3: {
                result = "MP3";
                break;
            }
            case INPUT_FORMAT_WAV: {
                result = "WAV";
                break;
            }
            case INPUT_FORMAT_AAC:
            case INPUT_FORMAT_HIGH_RESOLUTION_AAC: {
                result = "AAC";
                break;
            }
            case INPUT_FORMAT_FLAC: {
                result = "FLAC";
                break;
            }
            case INPUT_FORMAT_PCM: {
                result = "PCM";
                break;
            }
            case INPUT_FORMAT_ASF_WMAV1:
            case INPUT_FORMAT_ASF_WMAV2:
            case INPUT_FORMAT_ASF_WMAV3: {
                result = "WMA";
                break;
            }
            case INPUT_FORMAT_M4A: {
                result = "M4A";
                break;
            }
            case INPUT_FORMAT_RTMP:
            case INPUT_FORMAT_HLS_SXM:
            case INPUT_FORMAT_HLS:
            case INPUT_FORMAT_DASH: {
                result = "STREAM";
                break;
            }
            case INPUT_FORMAT_M4A_ALAC: {
                result = "ALAC";
                break;
            }
            case INPUT_FORMAT_AIFF: {
                result = "AIFF";
                break;
            }
            default:
                break;
        }
        return result;
    }
}
