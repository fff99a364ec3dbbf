package com.solrovia.playfi.sdk.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import java.util.List;

/**
 * Per-speaker playback state lives in informationZoneMapping, indexed by the speaker index
 * PlayFiController.core() gives for a zone.
 */
class PlayerSingleton {
    private int notificationPlayIconId;
    private int notificationPauseIconId;
    private boolean notificationIsVisible;
    private boolean shouldUpdate;
    private int albumArtIconId;
    private int notificationDefaultActivity;
    private int updateRateMs;
    private MediaInfoProvider mediaInfoProvider;
    private Context context;
    private List<Channel> queue;
    private PowerManager.WakeLock wakeLockScreen;
    private TelephonyManager telephonyManager;
    private BroadcastReceiver telephoneIntentReceiver;
    private final String minimumNativeVersionRequired;
    private final String defaultProviderIconURL;
    // Serializes the prepared and error callbacks of the native streamers.
    private final Object playbackLock;
    private int placeHolderPrevious;
    private int currentIndex2;
    private Handler startHandler;

    // this is a mapping of the various speakers (which each have a speakerId), to their individual settings
    private ZoneState informationZoneMapping[];

    private int placeHolderCurrent;
    final List<PlaybackListener> listeners;

    /**
     * Holder class: the JVM creates the instance the first time InstanceHolder is touched, and
     * class initialization makes that creation happen once even across threads.
     */
    private static class InstanceHolder {
        private static PlayerSingleton instance = new PlayerSingleton();
    }

    /**
     * Creates the zone's native recorder and registers its callbacks, but only on the first call
     * for that speaker. Later calls just reset errorCode. The speaker index from indexOf(aZone)
     * must be a valid index into informationZoneMapping.
     */
    void initializeNativeStreamer2(final String link, final ZoneLayout aZone) {
        final int speakerId = PlayFiController.core().indexOf(aZone);

        informationZoneMapping[speakerId].errorCode = 0;
        // first time, call constructor
        if (informationZoneMapping[speakerId].recorder == null) {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai;
            String nativeLibDir = "";
            try {
                // The link parameter is used here as a package name. On NameNotFoundException the
                // stack trace is printed and the recorder is still built, with nativeLibDir left
                // at its initial value.
                ai = pm.getApplicationInfo(link, 0);
                nativeLibDir = ai.nativeLibraryDir;
            } catch (final PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
            informationZoneMapping[speakerId].recorder = new MediaRecorderGst(speakerId, nativeLibDir);
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - initializeNativeStreamer() - about to call setOnErrorListener()...");
            informationZoneMapping[speakerId].recorder.setOnErrorListener(new MediaRecorderGst.OnErrorListener() {

                @Override
                public boolean onError(final int speakerId, final MediaRecorderGst recorder, final int what, final int extra, final String error) {
                    // Runs under playbackLock, the same lock onPrepared takes, so the error
                    // bookkeeping never interleaves with the prepared-state reset.
                    synchronized (playbackLock) {
                        PlayFiController.core().sendCommand(speakerId, 3917391);

                        PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - mMediaRecorderGstThread::onError() - an error occured!  About to call mMediaRecorderGstThread.release()...");
                        // errorCode keeps the raw native code even when it maps to no MediaError
                        // constant below.
                        informationZoneMapping[speakerId].errorCode = what;
                        PlaybackConstants.MediaError errorToSend;
                        if (what == PlaybackConstants.MediaError.MEDIA_ERROR_UNKNOWN.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Unknown");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_UNKNOWN;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_COULD_NOT_RESOLVE_HOSTNAME.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Could not resolve hostname");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_COULD_NOT_RESOLVE_HOSTNAME;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_OUTPUT_FILE_OR_HOST_ERROR.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Could not open file for writing/connection refused");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_OUTPUT_FILE_OR_HOST_ERROR;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_FILE_NOT_SUPPORTED.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: File Not Supported");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_FILE_NOT_SUPPORTED;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_CONNECTION_RESET_BY_PEER.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Connection reset by peer");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_CONNECTION_RESET_BY_PEER;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_FORBIDDEN.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Forbidden");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_FORBIDDEN;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_STREAM_CONTAINS_NO_DATA.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Stream Contains No Data");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_STREAM_CONTAINS_NO_DATA;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_OUTPUT_HOST_NOT_SPECIFIED.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Output Host Not Specified");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_OUTPUT_HOST_NOT_SPECIFIED;
                        } else if (what == PlaybackConstants.MediaError.MEDIA_ERROR_NO_ROUTE_TO_HOST.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: No Route To Host");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_NO_ROUTE_TO_HOST;
                        } else if(what == PlaybackConstants.MediaError.MEDIA_ERROR_INPUT_IS_ENCRYPTED.getCode()) {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Media Error: Input Is Encrypted");
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_INPUT_IS_ENCRYPTED;
                        } else {
                            PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - Some Unknown Error occurred... error code == " + what);
                            final String error2 = "Some Unknown Error occurred ... error code == " + what;
                            informationZoneMapping[speakerId].errorCode = what;
                            errorToSend = PlaybackConstants.MediaError.MEDIA_ERROR_UNKNOWN;
                        }
                        // Only an active, non-HLS vTuner zone takes the retry path. Every other
                        // case, including a zone whose active flag was cleared by an earlier
                        // retry, goes to the reporting branch below.
                        if (informationZoneMapping[speakerId].active && informationZoneMapping[speakerId].inputFormat != PlaybackConstants.InputFormat.INPUT_FORMAT_HLS
                                && (informationZoneMapping[speakerId].musicService == PlayerTypes.MusicService.VTUNER_AUTOMATED_TEST
                                || informationZoneMapping[speakerId].musicService == PlayerTypes.MusicService.VTUNER_PODCAST || informationZoneMapping[speakerId].musicService == PlayerTypes.MusicService.VTUNER_RADIO)) {
                            if (PlayFiController.core().isSourceAvailable()) {
                                // The zone is marked inactive before the retry is scheduled. A
                                // second error during the wait then falls to the reporting branch
                                // instead of queueing another retry.
                                informationZoneMapping[speakerId].active = false;
                                setSourceFlag(false, PlayFiController.core().zoneFor(speakerId));
                                // Retry the station after a short delay.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The wait runs on its own thread, so playbackLock is
                                        // released while it sleeps. If the thread is interrupted,
                                        // the stream restarts at once.
                                        try {
                                            Thread.sleep(5000L);
                                        } catch (final InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // currentItem and musicService are read when the delay
                                        // ends, so the restart uses whatever item the zone holds
                                        // after the 5000 ms wait.
                                        startFromUrl(informationZoneMapping[speakerId].currentItem.getSongURI(), informationZoneMapping[speakerId].currentItem.getSongName(),
                                                informationZoneMapping[speakerId].currentItem.getAlbumName(), informationZoneMapping[speakerId].currentItem.getAlbumName(), informationZoneMapping[speakerId].currentItem.getAlbumArtURI(),
                                                informationZoneMapping[speakerId].musicService, PlayFiController.core().zoneFor(speakerId));
                                    }
                                }).start();
                            } else {
                                // With no source available, the error is reported only while the
                                // zone's queue holds items. An empty queue returns false without a
                                // report.
                                if (informationZoneMapping[speakerId].queue.size() > 0) {
                                    reportError(errorToSend, speakerId);
                                    PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - onError() - end" + " of synchronized mOnPreparedOnErrorLock 1");
                                    return true;
                                }
                            }
                        } else {
                            if (informationZoneMapping[speakerId].queue.size() > 0) {
                                // NO_ROUTE_TO_HOST is not reported to listeners on this path, but
                                // the error still counts as handled and true is returned.
                                if (what != PlaybackConstants.MediaError.MEDIA_ERROR_NO_ROUTE_TO_HOST.getCode()) {
                                    reportError(errorToSend, speakerId);
                                }
                                PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - onError() - end" + " of synchronized mOnPreparedOnErrorLock 2");
                                return true;
                            }
                        }
                        // Reached after a retry is scheduled, and when the queue is empty. In both
                        // cases nothing is reported and false is returned.
                        PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - onError() - end" + " of synchronized mOnPreparedOnErrorLock 3");
                        return false;
                    }
                }
            });
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - initializeNativeStreamer() - about to call setOnStreamSuccessListener()...");
            informationZoneMapping[speakerId].recorder.setOnStreamSuccessListener(new MediaRecorderGst.OnStreamSuccessListener() {
                @Override
                public void onStreamSuccess(final int speakerId, final MediaRecorderGst recorder, final int bytesSent) {
                    // Metadata is published once per pending acknowledgement, and awaitingAck is
                    // then cleared so later chunks don't publish it again.
                    if (informationZoneMapping[speakerId].awaitingAck) {
                        publishMetadata(speakerId, true);
                        informationZoneMapping[speakerId].awaitingAck = false;
                    }
                    PlayerLog.warn("sdk.singleton " + PlayFiController.core().zoneFor(speakerId), "PlayFiPlayerSingleton - MediaRecorderGst - onStreamSuccess()...  " + "about to send"
                            + " an ACK.. bytes sent == " + bytesSent + ", totalbytes == " + informationZoneMapping[speakerId].totalBytes);
                    PlayerLog.warn("sdk.commandsenderreceiver", "PlayFiPlayerSingleton - MediaRecorderGst - onStreamSuccess() (about to send an ack)...  bytes sent == " + bytesSent
                            + ", totalbytes == " + informationZoneMapping[speakerId].totalBytes);
                    ZoneLayout aZone = PlayFiController.core().zoneFor(speakerId);
                    // The log lines above print totalBytes as it was before this chunk is added.
                    informationZoneMapping[speakerId].totalBytes += bytesSent;
                    PlayerLog.warn("sdk.singleton " + PlayFiController.core().zoneFor(speakerId), "PlayFiPlayerSingleton - MediaRecorderGst - onStreamSuccess()...  about to call" + " helper ");
                    // stream acknowledgement with the number of bytes sent
                    PlayFiController.core().sendCommand(speakerId, 8762399, bytesSent);
                    PlayerLog.warn("sdk.singleton " + PlayFiController.core().zoneFor(speakerId), "PlayFiPlayerSingleton - MediaRecorderGst - onStreamSuccess()...  helper just" + " returned ");
                    // State is cleared only after the ack is sent. The finished flag is cleared
                    // only when setAudioContentSource returns true, so a failed switch leaves the
                    // zone finished.
                    setPrepared(false, aZone);
                    setPaused(false, aZone);
                    onStreamAcknowledged(aZone);
                    if (isFinished(aZone)) {
                        if (setAudioContentSource(informationZoneMapping[speakerId].listener, PlayFiController.core().zoneFor(speakerId), false)) {
                            setFinished(false, aZone);
                        }
                    }
                }
            });
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - initializeNativeStreamer() - about to call setOnCompletionListener()...");
            informationZoneMapping[speakerId].recorder.setOnCompletionListener(new MediaRecorderGst.OnCompletionListener() {

                @Override
                public void onCompletion(final int speakerId, final MediaRecorderGst recorder) {
                    PlayerLog.warn("sdk.singleton", "PlayFiPlayerSingleton - MediaRecorderGst - onCompletion()...");
                    // The gapless flag stays true from completion until the next onPrepared sets
                    // it back to false.
                    PlaybackController.getInstance().setGapless(true, speakerId);
                }
            });
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - initializeNativeStreamer() - about to call setOnGotTagsListener()...");
            informationZoneMapping[speakerId].recorder.setOnGotTagsListener(new MediaRecorderGst.OnGotTagsListener() {

                @Override
                public void onGotTags(final int speakerId, final String tagString, final String tagInt) {
                    PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - MediaRecorderGst - onGotTags()...");
                }
            });
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - initializeNativeStreamer() - about to call setOnGotIcecastTagsListener()...");
            informationZoneMapping[speakerId].recorder.setOnGotIcecastTagsListener(new MediaRecorderGst.OnGotIcecastTagsListener() {
                @Override
                public void onGotIcecastTags(final int tagSpeakerId, final String text, final String songspot, final String taid, final String tpid, final String cartCutId) {
                    PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - MediaRecorderGst - onGotIcecastTags()...");
                    PlayerLog.error("sdk.singleton", "PlayFiPlayerSingleton - zoneId- " + speakerId + ", text- " + text + ", songspot- " + songspot + ", TAID- " + taid + ", TPID-" + tpid + ", cartCutId- " + cartCutId);
                    // Tags are looked up by tagSpeakerId. With no callback registered for that
                    // zone, they are only logged and then dropped.
                    if (informationZoneMapping[tagSpeakerId].callback != null) {
                        ZoneLayout aZone = PlayFiController.core().zoneFor(tagSpeakerId);
                        informationZoneMapping[tagSpeakerId].callback.onTags(aZone, text, songspot, taid, tpid, cartCutId);
                    }
                }
            });
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - initializeNativeStreamer() - about to call setOnPreparedListener()...");
            informationZoneMapping[speakerId].recorder.setOnPreparedListener(new MediaRecorderGst.OnPreparedListener() {

                @Override
                public void onPrepared(final int speakerId, final MediaRecorderGst recorder) {
                    PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - start() - in 'onPrepared()'... abouttosetdontsendmorechunksto false");
                    synchronized (playbackLock) {
                        // Byte count, timer and position are reset before the track changed
                        // command, so the new track's acknowledgements start counting from zero.
                        informationZoneMapping[speakerId].totalBytes = 0;
                        stopTimer(PlayFiController.core().zoneFor(speakerId));
                        setPosition(0L, PlayFiController.core().zoneFor(speakerId));
                        informationZoneMapping[speakerId].position = 0;
                        PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - start() - in 'onPrepared()'... start() returned... about to send a track_changed command");
                        setPrepared(false, PlayFiController.core().zoneFor(speakerId));
                        setPaused(false, PlayFiController.core().zoneFor(speakerId));
                        setBuffering(false, PlayFiController.core().zoneFor(speakerId));
                        // track changed
                        PlayFiController.core().sendCommand(speakerId, 3782699);
                        PlaybackController.getInstance().setGapless(false, speakerId);
                        PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - onPrepared() -  end of synchronized mOnPreparedOnErrorLock");
                    }
                }
            });
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - initializeNativeStreamer() - setOnPreparedListener() returned...");
        }
    }

    /**
     * Configures the zone's recorder for the given input format and returns whether the format is
     * supported. For an unsupported format nothing is sent to the recorder and false is returned.
     */
    private boolean configureOutputHost(final String link, final PlaybackConstants.InputFormat type, final ZoneLayout aZone) {
        final int speakerId = PlayFiController.core().indexOf(aZone);
        int format = 0;
        int encoder = 0;
        int ofFrameSize = 0;
        int sampleRate = informationZoneMapping[speakerId].sampleRate;
        boolean isSupported = false; // Whether this input format can be streamed
        switch (type) {

            case INPUT_FORMAT_ASF_WMAV1:
            case INPUT_FORMAT_ASF_WMAV2:
            case INPUT_FORMAT_ASF_WMAV3:
            case INPUT_FORMAT_M4A_ALAC:
            case INPUT_FORMAT_AIFF:
                format = informationZoneMapping[speakerId].rate;
                isSupported = true;
                ofFrameSize = 512;
                encoder = 10;
                // HIGH quality changes the encoder value only for ALAC and AIFF. The WMA formats
                // keep 10.
                if (getStateListener(aZone) == PlaybackConstants.AudioQuality.HIGH) {
                    if (type == PlaybackConstants.InputFormat.INPUT_FORMAT_M4A_ALAC || type == PlaybackConstants.InputFormat.INPUT_FORMAT_AIFF) {
                        isSupported = true;
                        ofFrameSize = 512;
                        encoder = 1;
                    }
                }
                break;
            case INPUT_FORMAT_RTMP:
            case INPUT_FORMAT_HLS_SXM:
            case INPUT_FORMAT_HLS:
            case INPUT_FORMAT_DASH:
                // Stream formats send 0 for both format and sampleRate in place of the zone's
                // values, with a frame size of 256.
                sampleRate = 0;
                isSupported = true;
                format = 0;
                ofFrameSize = 256;
                encoder = 1;
                break;
            case INPUT_FORMAT_MP3:
            case INPUT_FORMAT_PCM:
            case INPUT_FORMAT_AAC:
            case INPUT_FORMAT_HIGH_RESOLUTION_AAC:
            case INPUT_FORMAT_FLAC:
            case INPUT_FORMAT_WAV:
            case INPUT_FORMAT_M4A:
                format = informationZoneMapping[speakerId].rate;
                isSupported = true;
                ofFrameSize = 512;
                encoder = 1;
                break;
            default:
                break;
        }

        // If opusEncodingComplexity was explicitly set, override the default complexity with the explicitly set value
        final int opusEncodingComplexity = getOpusEncodingComplexity();
        // -1 means no explicit complexity. Once setOpusEncodingComplexity has been called the
        // stored value lies in 1 to 10, so from then on it replaces the per-format encoder value.
        if (opusEncodingComplexity != -1) {
            PlayerLog.debug("sdk.singleton", "PlayFiPlayerSingleton - opusEncodingComplexity: " + opusEncodingComplexity);
            encoder = opusEncodingComplexity;
        }

        if (isSupported) {
            final int fileEncodingParam = configureBuffer(aZone);
            // Only with buffer parameter 4 is the frame size scaled down for low rates: 8000 gives
            // 128, 16000 gives 256, and any other rate keeps the value chosen above. Stream
            // formats pass format 0, so they are never changed here.
            if (fileEncodingParam == 4) {
                if (format == 8000) {
                    ofFrameSize = 128;
                } else if (format == 16000) {
                    ofFrameSize = 256;
                }
            }
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - going to set to [" + ofFrameSize + "].. " + "start()" + " - about to call setOutputHost()... trackURI==" + link + ", file encode param==" + fileEncodingParam
                    + ", type == " + type + " ipAddress == " + informationZoneMapping[speakerId].ipAddress);
            // Raw PCM carries no format header, so rate, depth, layout, signedness and endianness
            // are handed to the recorder before setOutputHost.
            if (type == PlaybackConstants.InputFormat.INPUT_FORMAT_PCM) {
                informationZoneMapping[speakerId].recorder.setPCMInfo(speakerId, informationZoneMapping[speakerId].rate, informationZoneMapping[speakerId].bitDepth, informationZoneMapping[speakerId].sampleRate,
                        informationZoneMapping[speakerId].bufferFrames, informationZoneMapping[speakerId].pcmSigned, informationZoneMapping[speakerId].pcmBigEndian);
            }

            final PlayerTypes.MusicService contentSource = getAudioContentSource(aZone);
            // True for any of the four iHeartRadio services, and passed through to setOutputHost.
            final boolean isIHeartRadioSource =
                    contentSource == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO || contentSource == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK
                            || contentSource == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO || contentSource == PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST;

            // The destination is the zone's ipAddress with port 10110 appended.
            informationZoneMapping[speakerId].recorder
                    .setOutputHost(speakerId, link, informationZoneMapping[speakerId].ipAddress + ":10110", type.getCode(), fileEncodingParam, format, encoder, ofFrameSize,
                            informationZoneMapping[speakerId].jitterMs, 512, informationZoneMapping[speakerId].gain, informationZoneMapping[speakerId].delay, isIHeartRadioSource, sampleRate);
            PlayerLog.info("sdk.singleton", "PlayFiPlayerSingleton - start() - setOutputHost() just returned");
        }
        return isSupported;
    }

    /**
     * Set the encoding complexity to be used for encoding Opus. Values are clamped to the range 1 to 10.
     *
     * @param opusEncodingComplexity The complexity to be used when Opus encoding.
     */
    void setOpusEncodingComplexity(final int opusEncodingComplexity) {
        PlayerLog.debug("sdk.singleton", "PlayFiPlayerSingleton - setOpusEncodingComplexity: " + opusEncodingComplexity);
        int adjustedOpusEncodingComplexity = opusEncodingComplexity;
        if (adjustedOpusEncodingComplexity > 10) {
            adjustedOpusEncodingComplexity = 10;
        } else if (adjustedOpusEncodingComplexity < 1) {
            adjustedOpusEncodingComplexity = 1;
        }
        currentIndex2 = adjustedOpusEncodingComplexity;
    }

    /**
     * Returns the value stored by setOpusEncodingComplexity, which configureOutputHost compares
     * against -1.
     */
    int getOpusEncodingComplexity() {
        return currentIndex2;
    }
}
