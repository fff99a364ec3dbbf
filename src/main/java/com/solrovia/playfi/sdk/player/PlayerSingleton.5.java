package com.solrovia.playfi.sdk.player;

import android.content.BroadcastReceiver;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SourceType;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import java.util.List;

class PlayerSingleton {
    private int sampleRate;
    private int channelCount;
    private int bitsPerSample;
    private boolean initialized;
    private boolean receiverRegistered;
    private boolean wakeLockHeld;
    private boolean wifiLockHeld;
    private int bufferSize;
    private int latency;
    private int zoneCount;
    private PlayerEngine engine;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private TelephonyManager telephonyManager;
    private BroadcastReceiver broadcastReceiver;
    private int phoneState;
    private final String logTag;
    private final String threadName;
    /**
     * Seek and track skip sequences for all zones run under this one monitor.
     */
    private final Object lock;
    private final Object stateLock;
    private boolean isSeekAvailable;
    private int lastSeekToTimeInSec;
    private Handler handler;
    private ZoneState[] zoneStates;
    private int volume;
    private int maxVolume;
    final List<PlayerListener> listeners;

    /**
     * The instance is created when the holder class is first initialized, which the JVM does once
     * and under its own class initialization locking.
     */
    private static class InstanceHolder {
        private static PlayerSingleton instance = new PlayerSingleton();
    }

    /**
     * Returns true only when a seek thread was started. It returns false when the seek was queued
     * or the zone has no usable recorder. Paired seeking throws IllegalStateException for a
     * non-seekable channel, and a null channel skips that check.
     */
    boolean seekTo(int inSeconds, SpeakerEnums.ZoneLayout inZoneLayout, boolean isPairedSeeking) {
        boolean returnValue = true;
        if (isPairedSeeking) {
            final Channel channel = findStateForZone(inZoneLayout);
            // This check runs before lock is taken and before any zone state changes, so a
            // rejected seek leaves the zone as it was.
            if (channel != null && !channel.isTrackSeekable()) {
                throw new IllegalStateException(" Audio Source [" + channel.getSource()
                        + "] isn't Seekable ( IMusicServiceCapability.isTrackSeekable )");
            }
        }
        synchronized (lock) {
            final int zoneID = PlayFiController.getInstance().getSpeakerId(inZoneLayout);
            // zoneID indexes zoneStates directly, so getSpeakerId must return an index inside the
            // array. With no recorder thread or a nonzero errorCode, nothing is queued and false
            // is returned.
            if (zoneStates[zoneID].recorderThread != null && zoneStates[zoneID].errorCode == 0) {
                PlayerLog.verbose("sdk.singleton",
                        "PlayFiPlayerSingleton - getCurrentlyHandlingATrackDataRequest()==" + getCurrentlyHandlingATrackDataRequest(inZoneLayout)
                        + ", getCurrentlyBusyInStreamData()==" + getCurrentlyBusyInStreamData(inZoneLayout)
                        + ", getCurrentlyBusyInSeekTo==" + getCurrentlyBusyInSeekTo(inZoneLayout));
                // A seek starts at once only when no track data request, stream data pass or
                // earlier seek is in flight on this zone. Otherwise it is queued in the zone
                // state.
                if (!getCurrentlyHandlingATrackDataRequest(inZoneLayout) && !getCurrentlyBusyInStreamData(inZoneLayout)
                        && !getCurrentlyBusyInSeekTo(inZoneLayout)) {
                    setStreaming(false, inZoneLayout);
                    // the seek itself runs off the calling thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // This worker runs after seekTo has released lock, so everything from
                            // here on happens outside it.
                            setCurrentlyBusyInSeekTo(true, inZoneLayout);
                            PlayerLog.debug("sdk.singleton",
                                    "PlayFiPlayerSingleton - in seek()... about to call mMediaRecorderGstThread.seekTo()..");
                            stopUpdates(inZoneLayout);
                            setSongPosition((long) inSeconds, inZoneLayout);
                            isSeekAvailable = false;
                            // This stores the position read back from getSongPosition, not
                            // inSeconds itself, so it reflects whatever setSongPosition kept.
                            lastSeekToTimeInSec = getSongPosition(inZoneLayout);
                            PlayerLog.info("sdk.singleton",
                                    "PlayFiPlayerSingleton - in seek()... set mbIsSeekAvailable : FALSE, store mLastSeekToTimeInSec : "
                                    + lastSeekToTimeInSec);
                            // The recorder takes milliseconds, so 90 s becomes 90000. The product
                            // is int arithmetic and overflows above 2147483 seconds.
                            zoneStates[zoneID].recorderThread.seekTo(zoneID, inSeconds * 1000);
                            PlayerLog.debug("sdk.singleton",
                                    "PlayFiPlayerSingleton - in seek()... mMediaRecorderGstThread.seekTo() just returned..");
                            // All three busy flags are cleared only after the recorder returns.
                            // Until then a second seekTo on this zone is queued instead of
                            // starting another thread.
                            setCurrentlyBusyInSeekTo(false, inZoneLayout);
                            setCurrentlyHandlingATrackDataRequest(false, inZoneLayout);
                            setCurrentlyBusyInStreamData(false, inZoneLayout);
                            resumeUpdates(inZoneLayout);
                            // The posted event carries the same millisecond value that was handed
                            // to the recorder.
                            PlayFiController.getInstance()
                                    .postEvent(zoneID, Integer.valueOf(9842769), Integer.valueOf(inSeconds * 1000));
                            // Seeking is cleared last, after updates resume and the event is
                            // posted.
                            setSeeking(false, inZoneLayout);
                        }
                    }).start();
                } else {
                    PlayerLog.info("sdk.singleton",
                            "PlayFiPlayerSingleton - we couldn't seek so we're pausing the seek timer and queueing up a seek....");
                    // A queued seek keeps only the newest target. A second queued call overwrites
                    // seekPosition, which is in seconds.
                    zoneStates[zoneID].seekPending = true;
                    zoneStates[zoneID].seekPosition = inSeconds;
                    suspendUpdates(inZoneLayout);
                    // The song position moves to the target now, even though the recorder has not
                    // seeked yet.
                    setSongPosition((long) inSeconds, inZoneLayout);
                    returnValue = false;
                }
            } else {
                PlayerLog.error("sdk.singleton",
                        "PlayFiPlayerSingleton - mMediaRecorderGstThread was null in seekTo() &/or there was some error!! errorcode=="
                        + zoneStates[zoneID].errorCode);
                returnValue = false;
            }
            return returnValue;
        }
    }

    /**
     * Returns false while the source type is UPDATE, when an external request is refused, or when
     * playSource fails. The capability check applies only to paired skipping.
     */
    boolean nextTrackRequest(boolean isPairedSkipping, SpeakerEnums.ZoneLayout inZoneLayout
            ,boolean isEndOfTrack, boolean isExternal) {
        // if isExternal is true, there is a specific order of states that need to be followed.
        // EXTERNAL_NEXT_TRACK_REQUEST_START
        // EXTERNAL_NEXT_TRACK_REQUEST_FINISH_SUCCESS OR EXTERNAL_NEXT_TRACK_REQUEST_FINISH_FAIL
        boolean returnValue = true;

        SourceType currentSourceType = PlayFiController.getInstance().getSourceType(inZoneLayout);
        //while the source reports a content update, block the skip request
        if (currentSourceType == SourceType.UPDATE) {
            PlayerLog.debug("sdk.singleton", "PlayFiPlayerSingleton - goToNextTrack - sourceEnum " + currentSourceType + ". Block next track!");

            returnValue = false;
        } else {
            if (isPairedSkipping) {

                final Channel channel = findStateForZone(inZoneLayout);
                if (channel != null && !channel.isNextTrackSupported()) {
                    // An external request with an unsupported source returns false without
                    // throwing and without dispatching any event.
                    if (isExternal) {
                        return false;
                    } else {
                        throw new IllegalStateException(" Audio Source [" + channel.getSource()
                                + "] doesn't support Next Track ( IMusicServiceCapability.isNextTrackSupported )");
                    }
                }
            }

            synchronized (lock) {
                int speakerID = PlayFiController.getInstance().getSpeakerId(inZoneLayout);
                if (isEndOfTrack) {
                    // END_OF_TRACK is dispatched before the external checks, so it goes out even
                    // when the external request is then refused.
                    dispatchStateChange(PlaybackConstants.PlaybackEvent.END_OF_TRACK, speakerID);
                }

                if (isExternal) {
                    // The external next request is gated on canStopForZone, while the external
                    // previous request is gated on canPlayZone.
                    if (!canStopForZone(inZoneLayout, isPairedSkipping)) {
                        dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_NEXT_TRACK,
                                speakerID);
                        return false;
                    }
                    dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_NEXT_TRACK_REQUEST_START, speakerID);
                }

                suspendUpdates(inZoneLayout);

                // When neither the source flag nor end of track is set, updates stay suspended and
                // true is returned without playing anything.
                if (getSourceFlag(inZoneLayout) || isEndOfTrack) {
                    // The last argument is true only for requests that are not external.
                    returnValue = playSource(isPairedSkipping, inZoneLayout, isExternal ? false : true);

                    if(isExternal){
                        if (returnValue) {
                            dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_NEXT_TRACK_REQUEST_FINISH_SUCCESS, speakerID);
                        } else {
                            dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_NEXT_TRACK_REQUEST_FINISH_FAIL, speakerID);
                        }
                    }
                }
            }
        }

        return returnValue;
    }

    boolean nextTrack(boolean isThePlayingZone, SpeakerEnums.ZoneLayout inZoneLayout
            ,boolean isEndOftrack) {
        return nextTrackRequest(isThePlayingZone,inZoneLayout, isEndOftrack, false);
    }

    /**
     * Unlike nextTrackRequest, there is no UPDATE block, and the capability check runs whether or
     * not the zone is paired.
     */
    boolean previousTrackRequest(SpeakerEnums.ZoneLayout inZoneLayout,boolean isExternal) {
        // if isExternal is true, there is a specific order of states that need to be followed.
        // EXTERNAL_PREVIOUS_TRACK_REQUEST_START
        // EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_SUCCESS OR EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_FAIL
        boolean returnValue = false;

        final Channel channel = findStateForZone(inZoneLayout);
        if (channel != null && !channel.isPreviousTrackSupported()) {
            if(isExternal) {
                returnValue = false;
            } else {
                throw new IllegalStateException(" Audio Source [" + channel.getSource()
                        + "] doesn't support Previous Track ( IMusicServiceCapability.isPreviousTrackSupported )");
            }
        } else {
            synchronized (lock) {
                int speakerID = PlayFiController.getInstance().getSpeakerId(inZoneLayout);
                if (isExternal) {
                    if (!canPlayZone(inZoneLayout)) {
                        dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_PREVIOUS_TRACK, speakerID);
                        return false;
                    }
                    dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_PREVIOUS_TRACK_REQUEST_START, speakerID);
                }

                suspendUpdates(inZoneLayout);

                // For any source other than GOOGLE_PLAY_MEDIA with the source flag unset, this
                // reports success without starting playback.
                if (getAudioContentSource(inZoneLayout) != PlayerTypes.MediaSource.GOOGLE_PLAY_MEDIA && !getSourceFlag(inZoneLayout)) {
                    returnValue = true;
                } else {
                    returnValue = startPlayback(inZoneLayout);

                }

                if (isExternal) {
                    if (returnValue) {
                        dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_SUCCESS, speakerID);
                    } else {
                        dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_FAIL, speakerID);
                    }
                }
            }
        }

        return returnValue;
    }

    boolean previousTrack(SpeakerEnums.ZoneLayout inZoneLayout) {
        return previousTrackRequest(inZoneLayout, false);
    }

    void toggleShuffle(SpeakerEnums.ZoneLayout inZoneLayout) {
        final Channel channel = findStateForZone(inZoneLayout);

        //Check to see if the source supports shuffle
        if ((channel instanceof PlayerCapabilities) && ((PlayerCapabilities) channel).isShuffleSupported()) {
            int speakerID = PlayFiController.getInstance().getSpeakerId(inZoneLayout);
            dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_SHUFFLE_REQUEST_START, speakerID);

            // START and FINISH are dispatched as a pair even if applyShuffle finds no handler and
            // changes nothing.
            applyShuffle(inZoneLayout, channel.getSource());

            dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_SHUFFLE_REQUEST_FINISH, speakerID);
        }
    }

    void toggleRepeat(SpeakerEnums.ZoneLayout inZoneLayout) {
        final Channel channel = findStateForZone(inZoneLayout);

        //check to see if the source supports repeat
        if ((channel instanceof PlayerCapabilities) && ((PlayerCapabilities) channel).isRepeatSupported()) {
            int speakerID = PlayFiController.getInstance().getSpeakerId(inZoneLayout);
            dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_REPEAT_REQUEST_START, speakerID);

            applyRepeat(inZoneLayout, channel.getSource());

            dispatchStateChange(PlaybackConstants.PlaybackEvent.EXTERNAL_REPEAT_REQUEST_FINISH, speakerID);
        }
    }

    void onBufferUnderrun(int inSpeakerID) {
        dispatchStateChange(PlaybackConstants.PlaybackEvent.PLAYER_BUFFER_UNDERRUN, inSpeakerID);
    }


    /**
     * Returns REPEAT_OFF for sources without a case here or when the zone's handler is null.
     */
    private RepeatMode getRepeatMode(SpeakerEnums.ZoneLayout inZoneLayout, PlayerTypes.MediaSource inSource) {
        RepeatMode repeatMode = RepeatMode.REPEAT_OFF;
        int zoneID = PlayFiController.getInstance().getSpeakerId(inZoneLayout);
        switch (inSource) {

            case LOCAL_MEDIA:
                if(zoneStates[zoneID].localMedia!=null) {
                    repeatMode = zoneStates[zoneID].localMedia.getRepeatMode();
                }
                break;
            case DLNA_MEDIA:
                if(zoneStates[zoneID].dlna!=null) {
                    repeatMode = zoneStates[zoneID].dlna.getRepeatMode();
                }
                break;
            case QQMUSIC_MEDIA:
                if(zoneStates[zoneID].qqMusic!=null) {
                    repeatMode = zoneStates[zoneID].qqMusic.getRepeatMode();
                }
                break;
            case DEEZER_TRACK:
                if(zoneStates[zoneID].deezer!=null) {
                    repeatMode = zoneStates[zoneID].deezer.getRepeatMode();
                }
                break;
            case RHAPSODY_TRACK:
                if(zoneStates[zoneID].rhapsody!=null) {
                    repeatMode = zoneStates[zoneID].rhapsody.getRepeatMode();
                }
                break;
            case IHEARTRADIO_PLAYLIST:
                if(zoneStates[zoneID].iHeartRadio!=null) {
                    repeatMode = zoneStates[zoneID].iHeartRadio.getRepeatMode();
                }
                break;
            case TIDAL_MEDIA:
                if(zoneStates[zoneID].tidal!=null) {
                    repeatMode = zoneStates[zoneID].tidal.getRepeatMode();
                }
                break;
            case AMAZON_TRACK:
                if (zoneStates[zoneID].amazon != null) {
                    repeatMode = zoneStates[zoneID].amazon.getRepeatMode();
                }
                break;
            case JUKE_TRACK:
                if (zoneStates[zoneID].juke!=null) {
                    repeatMode = zoneStates[zoneID].juke.getRepeatMode();
                }
                break;
            case QOBUZ_TRACK:
                if (zoneStates[zoneID].qobuz!=null) {
                    repeatMode = zoneStates[zoneID].qobuz.getRepeatMode();
                }
                break;
            default:
                break;
        }

        return repeatMode;
    }

    /**
     * Returns false for sources without a case here or when the zone's handler is null.
     */
    private boolean isShuffleEnabled(SpeakerEnums.ZoneLayout inZoneLayout, PlayerTypes.MediaSource inSource) {
        boolean isShuffleEnabled = false;
        int zoneID = PlayFiController.getInstance().getSpeakerId(inZoneLayout);
        switch (inSource) {

            case LOCAL_MEDIA:
                if(zoneStates[zoneID].localMedia!=null) {
                    isShuffleEnabled = zoneStates[zoneID].localMedia.isShuffleEnabled();
                }
                break;
            case DLNA_MEDIA:
                if(zoneStates[zoneID].dlna!=null) {
                    isShuffleEnabled = zoneStates[zoneID].dlna.isShuffleEnabled();
                }
                break;
            case QQMUSIC_MEDIA:
                if(zoneStates[zoneID].qqMusic!=null) {
                    isShuffleEnabled = zoneStates[zoneID].qqMusic.isShuffleEnabled();
                }
                break;
            case DEEZER_TRACK:
                if(zoneStates[zoneID].deezer!=null) {
                    isShuffleEnabled = zoneStates[zoneID].deezer.isShuffleEnabled();
                }
                break;
            case RHAPSODY_TRACK:
                if(zoneStates[zoneID].rhapsody!=null) {
                    isShuffleEnabled = zoneStates[zoneID].rhapsody.isShuffleEnabled();
                }
                break;
            case IHEARTRADIO_PLAYLIST:
                if(zoneStates[zoneID].iHeartRadio!=null) {
                    isShuffleEnabled = zoneStates[zoneID].iHeartRadio.isShuffleEnabled();
                }
                break;
            case TIDAL_MEDIA:
                if(zoneStates[zoneID].tidal!=null) {
                    isShuffleEnabled = zoneStates[zoneID].tidal.isShuffleEnabled();
                }
                break;
            case AMAZON_TRACK:
                if (zoneStates[zoneID].amazon != null) {
                    isShuffleEnabled = zoneStates[zoneID].amazon.isShuffleEnabled();
                }
                break;
            case JUKE_TRACK:
                if (zoneStates[zoneID].juke!=null) {
                    isShuffleEnabled = zoneStates[zoneID].juke.isShuffleEnabled();
                }
                break;
            case QOBUZ_TRACK:
                if (zoneStates[zoneID].qobuz!=null) {
                    isShuffleEnabled = zoneStates[zoneID].qobuz.isShuffleEnabled();
                }
                break;
            default:
                break;
        }

        return isShuffleEnabled;
    }

    /**
     * The handler toggles rather than sets, so two calls restore the original state. Sources
     * without a case here, or with a null handler, are left unchanged.
     */
    private void applyShuffle(SpeakerEnums.ZoneLayout inZoneLayout, PlayerTypes.MediaSource inSource) {
        int zoneID = PlayFiController.getInstance().getSpeakerId(inZoneLayout);

        switch (inSource) {
            case LOCAL_MEDIA:
                if(zoneStates[zoneID].localMedia!=null) {
                    zoneStates[zoneID].localMedia.toggleShuffle();
                }
                break;
            case DLNA_MEDIA:
                if(zoneStates[zoneID].dlna!=null) {
                    zoneStates[zoneID].dlna.toggleShuffle();
                }
                break;
            case QQMUSIC_MEDIA:
                if(zoneStates[zoneID].qqMusic!=null) {
                    zoneStates[zoneID].qqMusic.toggleShuffle();
                }
                break;
            case DEEZER_TRACK:
                if(zoneStates[zoneID].deezer!=null) {
                    zoneStates[zoneID].deezer.toggleShuffle();
                }
                break;
            case RHAPSODY_TRACK:
                if(zoneStates[zoneID].rhapsody!=null) {
                    zoneStates[zoneID].rhapsody.toggleShuffle();
                }
                break;
            case IHEARTRADIO_PLAYLIST:
                if(zoneStates[zoneID].iHeartRadio!=null) {
                    zoneStates[zoneID].iHeartRadio.toggleShuffle();
                }
                break;
            case TIDAL_MEDIA:
                if(zoneStates[zoneID].tidal!=null) {
                    zoneStates[zoneID].tidal.toggleShuffle();
                }
                break;
            case AMAZON_TRACK:
                if (zoneStates[zoneID].amazon != null) {
                    zoneStates[zoneID].amazon.toggleShuffle();
                }
                break;
            case JUKE_TRACK:
                if (zoneStates[zoneID].juke!=null) {
                    zoneStates[zoneID].juke.toggleShuffle();
                }
                break;
            case QOBUZ_TRACK:
                if (zoneStates[zoneID].qobuz!=null) {
                    zoneStates[zoneID].qobuz.toggleShuffle();
                }
                break;
            default:
                break;
        }
    }

    /**
     * This toggles the same way as applyShuffle, and unlisted sources or null handlers are
     * skipped.
     */
    private void applyRepeat(SpeakerEnums.ZoneLayout inZoneLayout, PlayerTypes.MediaSource inSource) {
        int zoneID = PlayFiController.getInstance().getSpeakerId(inZoneLayout);

        switch (inSource) {
            case LOCAL_MEDIA:
                if(zoneStates[zoneID].localMedia!=null) {
                    zoneStates[zoneID].localMedia.toggleRepeat();
                }
                break;
            case DLNA_MEDIA:
                if(zoneStates[zoneID].dlna!=null) {
                    zoneStates[zoneID].dlna.toggleRepeat();
                }
                break;
            case QQMUSIC_MEDIA:
                if(zoneStates[zoneID].qqMusic!=null) {
                    zoneStates[zoneID].qqMusic.toggleRepeat();
                }
                break;
            case DEEZER_TRACK:
                if(zoneStates[zoneID].deezer!=null) {
                    zoneStates[zoneID].deezer.toggleRepeat();
                }
                break;
            case RHAPSODY_TRACK:
                if(zoneStates[zoneID].rhapsody!=null) {
                    zoneStates[zoneID].rhapsody.toggleRepeat();
                }
                break;
            case IHEARTRADIO_PLAYLIST:
                if(zoneStates[zoneID].iHeartRadio!=null) {
                    zoneStates[zoneID].iHeartRadio.toggleRepeat();
                }
                break;
            case TIDAL_MEDIA:
                if(zoneStates[zoneID].tidal!=null) {
                    zoneStates[zoneID].tidal.toggleRepeat();
                }
                break;
            case AMAZON_TRACK:
                if (zoneStates[zoneID].amazon != null) {
                    zoneStates[zoneID].amazon.toggleRepeat();
                }
                break;
            case JUKE_TRACK:
                if (zoneStates[zoneID].juke != null) {
                    zoneStates[zoneID].juke.toggleRepeat();
                }
                break;
            case QOBUZ_TRACK:
                if (zoneStates[zoneID].qobuz != null) {
                    zoneStates[zoneID].qobuz.toggleRepeat();
                }
                break;
            default:
                break;
        }
    }

    /**
     * This turns a pending local reconnect into a queued seek at the last local offset. The flag
     * is cleared and the offset reset to 0, so it fires once per reconnect.
     */
    private void seekIfReconnectedToLocalMedia(SpeakerEnums.ZoneLayout inZoneLayout) {
        int zoneID = PlayFiController.getInstance().getSpeakerId(inZoneLayout);

        if (zoneStates[zoneID].pendingLocalReconnect) {
            PlayerLog.info("temp3", "seekIfReconnectedToLocalMedia!!");
            zoneStates[zoneID].pendingLocalReconnect = false;
            zoneStates[zoneID].seekPending = true;
            zoneStates[zoneID].seekPosition = zoneStates[zoneID].lastLocalOffset;
            zoneStates[zoneID].lastLocalOffset = 0;
        }
    }

    /**
     * Returns true for any source not listed below.
     */
    boolean canSkipToTrack(Device inDevice, PlayerTypes.MediaSource inCurrentMediaSource, SpeakerEnums.ZoneLayout inZoneLayout) {
        boolean canSkipToTrack = true;
        int zoneID = PlayFiController.getInstance().getSpeakerId(inZoneLayout);
        switch (inCurrentMediaSource) {
            // A null handler leaves the default of true.
            case SIRIUSXM_RADIO:
            case SIRIUSXM_EPISODE:
                if (zoneStates[zoneID].sirius!=null) {
                    canSkipToTrack = zoneStates[zoneID].sirius.canSkip(inDevice, inZoneLayout);
                }
                break;
            case PANDORA_MEDIA:
                if (zoneStates[zoneID].pandora!=null) {
                    canSkipToTrack = zoneStates[zoneID].pandora.canSkip(inDevice, inZoneLayout);
                }
                break;
            case TUNEIN_PODCAST:
            case TUNEIN_STATION:
                // For these sources skipping is allowed only when some component feature's
                // subcomponent id matches a listed name, ignoring case. A device with no features
                // gets false.
                for (String componentFeature : inDevice.getComponentFeatures()) {
                    String subcomponentID = inDevice.getSubcomponentId(componentFeature);
                    if ("Onkyo".equalsIgnoreCase(subcomponentID) || "Pioneer".equalsIgnoreCase(subcomponentID)
                            || "Integra".equalsIgnoreCase(subcomponentID)) {
                        return true;
                    }
                }
                canSkipToTrack = false;
                break;
            case VTUNER_RADIO:
            case VTUNER_PODCAST:
            case VTUNER_AUTOMATED_TEST:
                // For these sources the same kind of list works the other way: a match forbids
                // skipping, and otherwise the result stays true.
                for (String componentFeature : inDevice.getComponentFeatures()) {
                    String subcomponentID = inDevice.getSubcomponentId(componentFeature);
                    if ("Dish".equalsIgnoreCase(subcomponentID) || "Onkyo".equalsIgnoreCase(subcomponentID)
                            || "Pioneer".equalsIgnoreCase(subcomponentID) || "Integra".equalsIgnoreCase(subcomponentID)) {
                        return false;
                    }
                }
                break;
            default:
                break;
        }
        return canSkipToTrack;
    }

}
