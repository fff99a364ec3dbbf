/*
 * Per-zone bridge between the controller's event listener interface and the player singleton.
 * Every callback carries an integer zone index. Most callbacks turn it into a ZoneLayout through
 * the PlayFiController and forward to PlayerSingleton; a few pass the raw index straight through.
 * A second group of flags, such as mute, repeat, shuffle, lock and the stream data handshake
 * flags, is kept only in this class, in boolean arrays indexed directly by that integer. One
 * shared instance, built on the first getInstance call, serves all zones.
 */
package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PlayFiEventListener;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

public class PlaybackController implements PlayFiEventListener {
    /**
     * Fetched once in the constructor; every forwarding method goes through it.
     */
    private PlayerSingleton playbackService;

    /**
     * Each array has one slot per ZoneLayout value and is indexed by the raw integer, so an index
     * outside zero to the layout count minus one throws ArrayIndexOutOfBoundsException. None of
     * these flags is passed on to the player singleton.
     */
    private boolean[] mutedStates;
    private boolean[] repeatStates;
    private boolean[] shuffleStates;
    private boolean[] lockStates;
    private boolean[] pairingFailedStates;
    private boolean[] dataReadyStates;
    private boolean[] dataRequestBlockedStates;
    private boolean[] allDataSentStates;
    private boolean[] trackChangedSentStates;
    private boolean[] secondChunkSentStates;

    /**
     * Returns the shared instance of the {@link PlaybackController}.
     *
     * @return {@link PlaybackController} The shared instance
     */
    static PlaybackController getInstance() {
        // Holder is initialised on the first call, so the controller and its singleton lookup are
        // created then. JVM class initialisation ensures this happens once, even with concurrent
        // callers.
        return Holder.INSTANCE;
    }

    private PlaybackController() {
        // Runs only through Holder, so this singleton lookup happens once.
        this.playbackService = PlayerSingleton.getInstance();
        // One slot each per zone id the controller gives (ZONE_0..3, the redistribution and rear
        // channel zones).
        int zones = SpeakerEnums.ZoneLayout.values().length;
        mutedStates = new boolean[zones];
        repeatStates = new boolean[zones];
        shuffleStates = new boolean[zones];
        lockStates = new boolean[zones];
        pairingFailedStates = new boolean[zones];
        dataReadyStates = new boolean[zones];
        dataRequestBlockedStates = new boolean[zones];
        allDataSentStates = new boolean[zones];
        trackChangedSentStates = new boolean[zones];
        secondChunkSentStates = new boolean[zones];
    }

    private SpeakerEnums.ZoneLayout getTrackInfo(int index) {
        // Only forwarded calls use this mapping; the local arrays use the integer itself.
        return PlayFiController.getInstance().getZoneFromId(index);
    }

    @Override
    public void setPrepared(boolean isPrepared, int index) {
        // Prepared, paused and buffering state live in the singleton per ZoneLayout, not in the
        // local arrays.
        playbackService.setPrepared(isPrepared, getTrackInfo(index));
    }

    @Override
    public boolean isPrepared(int index) {
        return playbackService.isPrepared(getTrackInfo(index));
    }

    @Override
    public void setPaused(boolean isPaused, int index) {
        playbackService.setPaused(isPaused, getTrackInfo(index));
    }

    @Override
    public boolean isPaused(int index) {
        return playbackService.isPaused(getTrackInfo(index));
    }

    @Override
    public void setBuffering(boolean isBuffering, int index) {
        playbackService.setBuffering(isBuffering, getTrackInfo(index));
    }

    @Override
    public boolean isBuffering(int index) {
        return playbackService.isBuffering(getTrackInfo(index));
    }

    @Override
    public void setMuted(boolean isMuted, int index) {
        // Stored locally only; no mute call reaches the player singleton from here.
        mutedStates[index] = isMuted;
    }

    @Override
    public boolean isMuted(int index) {
        return mutedStates[index];
    }

    @Override
    public synchronized void setSourceFlag(boolean isErrorState, int index) {
        // The synchronized methods lock this shared controller. They run one at a time against
        // each other, but not against the unsynchronized methods.
        playbackService.setSourceFlag(isErrorState, getTrackInfo(index));
    }

    /**
     * Not part of the listener interface; it writes the same data-sent flag that isDataSent reads.
     */
    public void setGapless(boolean isNone, int index) {
        playbackService.setDataSent(isNone, getTrackInfo(index));
    }

    @Override
    public boolean isDataSent(int index) {
        return playbackService.isDataSent(getTrackInfo(index));
    }

    @Override
    public synchronized void setZonePlaying(boolean isPlaying, int index) {
        playbackService.setZonePlaying(isPlaying, getTrackInfo(index));
    }

    @Override
    public boolean isZonePlaying(int index) {
        return playbackService.isZonePlaying(getTrackInfo(index));
    }

    @Override
    public void setRepeat(boolean isRepeat, int index) {
        // Local only: toggleRepeat forwards to the singleton instead, so a toggle there does not
        // change what isRepeat returns.
        repeatStates[index] = isRepeat;
    }

    @Override
    public boolean isRepeat(int index) {
        return repeatStates[index];
    }

    @Override
    public void setShuffle(boolean isShuffle, int index) {
        // As with repeat, toggleShuffle does not touch this array.
        shuffleStates[index] = isShuffle;
    }

    @Override
    public boolean isShuffle(int index) {
        return shuffleStates[index];
    }

    @Override
    public void setLocked(boolean isLocked, int index) {
        lockStates[index] = isLocked;
    }

    public boolean isLocked(int index) {
        // Public but outside the listener interface; it reads the local array that setLocked
        // writes.
        return lockStates[index];
    }

    @Override
    public synchronized void sendNextChunk(int index) {
        playbackService.sendNextChunk(getTrackInfo(index));
    }

    @Override
    public synchronized void sendNextChunkFromQueue(int index) {
        // Same call as sendNextChunk; the queue and non-queue paths are not told apart here.
        playbackService.sendNextChunk(getTrackInfo(index));
    }

    @Override
    public String getCodecName(int index) {
        // Defaults to flac for any format not matched below, including null. For example, an M4A
        // or an AAC track both give aac, and an MP3 track gives mp3.
        String codecName = "flac";
        AlbumColumns.AudioFormat fi = playbackService.getAudioCodec(getTrackInfo(index));
        if (AlbumColumns.AudioFormat.MP3 == fi) {
            codecName = "mp3";
        } else if (AlbumColumns.AudioFormat.M4A == fi) {
            codecName = "aac";
        } else if (AlbumColumns.AudioFormat.AAC == fi) {
            codecName = "aac";
        } else if (AlbumColumns.AudioFormat.OPUS == fi) {
            codecName = "opus";
        } else if (AlbumColumns.AudioFormat.WAV == fi) {
            codecName = "opus";
        }
        return codecName;
    }

    @Override
    public MediaItem getCurrentSong(int index) {
        return playbackService.getCurrentSong(getTrackInfo(index));
    }

    @Override
    public void setStreamUrl(String streamingUrl, int index) {
        playbackService.setStreamUrl(streamingUrl, getTrackInfo(index));
    }

    @Override
    public void refreshZoneState(int index) {
        playbackService.refreshZoneState(getTrackInfo(index));
    }

    @Override
    public boolean isPlayingOrPaused(int index) {
        SpeakerEnums.ZoneLayout zoneLayout = getTrackInfo(index);
        // True if the zone is playing or paused. The paused check uses isSystemStatePaused, not isPaused.
        return playbackService.isPlaying(zoneLayout) || playbackService.isSystemStatePaused(zoneLayout);
    }

    @Override
    public boolean hasMedia(int index) {
        // Reads the previous content source, whereas isPlayFiPlaybackActive and
        // isExternalPlaybackActive read the current one.
        return playbackService.getPreviousAudioContentSource(getTrackInfo(index)) != PlayerTypes.MusicService.NO_MEDIA;
    }

    @Override
    public boolean restartPlayQueue(int index, boolean showZoneDialog) {
        return playbackService.restartPlayQueue(getTrackInfo(index), showZoneDialog);
    }

    @Override
    public boolean isStreaming(int index) {
        return playbackService.isStreaming(getTrackInfo(index));
    }

    @Override
    public boolean nextTrackRequest(int index, boolean isUserInitiated, boolean checkAndGetLicense, boolean checkForNewVersion) {
        // The singleton takes isUserInitiated before the zone, unlike this listener signature.
        return playbackService.nextTrackRequest(isUserInitiated, getTrackInfo(index), checkAndGetLicense, checkForNewVersion);
    }

    @Override
    public boolean previousTrackRequest(int index, boolean isUserInitiated) {
        // Here the zone comes first, the reverse of the nextTrackRequest call above.
        return playbackService.previousTrackRequest(getTrackInfo(index), isUserInitiated);
    }

    @Override
    public void toggleShuffle(int index) {
        playbackService.toggleShuffle(getTrackInfo(index));
    }

    @Override
    public void toggleRepeat(int index) {
        playbackService.toggleRepeat(getTrackInfo(index));
    }

    @Override
    public void onBufferUnderrun(int index) {
        // Like markDirty and the notify methods, this passes the raw index instead of a
        // ZoneLayout.
        playbackService.onBufferUnderrun(index);
    }

    @Override
    public void restartPlayback(int index) {
        playbackService.restartPlayback(getTrackInfo(index));
    }

    @Override
    public void setElapsedSeconds(int elapsedSeconds, int index) {
        playbackService.setElapsedSeconds(elapsedSeconds, getTrackInfo(index));
    }

    @Override
    public void markDirty(int index) {
        playbackService.markDirty(index);
    }

    @Override
    public void stopAndResetPosition(int index) {
        // The timer is stopped before the position is set to zero, so the zone is left at 0 with
        // no clock running.
        playbackService.stopTimer(getTrackInfo(index));
        playbackService.setPosition(0L, getTrackInfo(index));
    }

    @Override
    public void suspendUpdates(int index) {
        playbackService.suspendUpdates(getTrackInfo(index));
    }

    @Override
    public void resumeUpdates(int index) {
        playbackService.resumeUpdates(getTrackInfo(index));
    }

    @Override
    public void setZoneKeepAlive(boolean keepAlive, int index) {
        playbackService.setZoneKeepAlive(keepAlive, getTrackInfo(index));
    }

    @Override
    public void notifyResumed(int index) {
        playbackService.notifyResumed(index);
    }

    @Override
    public void notifyPaused(int index) {
        playbackService.notifyPaused(index);
    }

    @Override
    public void notifyPlayStarted(int index) {
        playbackService.notifyPlayStarted(index);
    }

    @Override
    public void notifyExternalPause(int index) {
        playbackService.notifyExternalPause(index);
    }

    @Override
    public String getMasterCountText(int masterIndex) {
        int masterCount = playbackService.getMasterCount(masterIndex);
        // A count of 3 gives the text 3; zero or a negative count gives an empty string.
        return masterCount > 0 ? masterCount + "" : "";
    }

    @Override
    public String getActiveCountText(int masterIndex) {
        int activeCount = playbackService.getActiveCount(masterIndex);
        return activeCount > 0 ? activeCount + "" : "";
    }

    @Override
    public void onPauseRequested(int index) {
        // The speaker paused on its own; the position clock holds until it resumes.
        playbackService.setStreaming(false, getTrackInfo(index));
        playbackService.suspendUpdates(getTrackInfo(index));
        // Device state is applied last, after streaming is cleared and position updates are
        // suspended.
        playbackService.applySystemState(AlbumColumns.PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE, true, getTrackInfo(index));
    }

    @Override
    public boolean isPlayFiPlaybackActive(int index) {
        PlayerTypes.MusicService source = playbackService.getAudioContentSource(getTrackInfo(index));
        // Active unless there is no media or the media comes from external streaming, which
        // isExternalPlaybackActive reports instead.
        return source != PlayerTypes.MusicService.NO_MEDIA && source != PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA;
    }

    @Override
    public boolean isExternalPlaybackActive(int index) {
        return playbackService.getAudioContentSource(getTrackInfo(index)) == PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA;
    }

    @Override
    public void startExternalPlayback(int index, boolean resume) {
        // Starting external playback maps onto the singleton's tryPlay, with resume passed as its
        // first argument.
        playbackService.tryPlay(resume, getTrackInfo(index));
    }

    @Override
    public boolean isSkipAllowed(int index) {
        // Skipping is allowed exactly when the singleton says the zone can be stopped, asked with
        // true as the second argument.
        return playbackService.canStopForZone(getTrackInfo(index), true);
    }

    @Override
    public void setPairingFailed(boolean pairingFailed, int index) {
        pairingFailedStates[index] = pairingFailed;
    }

    @Override
    public boolean isHandlingTrackDataRequest(int index) {
        // The track-data-request and stream-data busy flags are held by the singleton, unlike the
        // data-ready and blocked flags kept here.
        return playbackService.getCurrentlyHandlingATrackDataRequest(getTrackInfo(index));
    }

    @Override
    public void setHandlingTrackDataRequest(boolean handling, int index) {
        playbackService.setCurrentlyHandlingATrackDataRequest(handling, getTrackInfo(index));
    }

    /**
     * The engine has produced all of the track's data; the same flag setGapless sets.
     */
    @Override
    public boolean getTranscodingCompleted(int index) {
        return playbackService.isDataSent(getTrackInfo(index));
    }

    @Override
    public void setTranscodingCompleted(boolean completed, int index) {
        playbackService.setDataSent(completed, getTrackInfo(index));
    }

    @Override
    public boolean isDataReady(int index) {
        return dataReadyStates[index];
    }

    @Override
    public void setDataReady(boolean ready, int index) {
        dataReadyStates[index] = ready;
    }

    @Override
    public boolean isDataRequestBlocked(int index) {
        return dataRequestBlockedStates[index];
    }

    @Override
    public void setDataRequestBlocked(boolean blocked, int index) {
        dataRequestBlockedStates[index] = blocked;
    }

    @Override
    public boolean getAlreadySentAllTheData(int index) {
        return allDataSentStates[index];
    }

    @Override
    public void setAlreadySentAllTheData(boolean sentAll, int index) {
        allDataSentStates[index] = sentAll;
    }

    @Override
    public boolean getJustSentTrackChangedCommandSoDontStreamDataOrSendAckUntilARequestIsReceived(int index) {
        return trackChangedSentStates[index];
    }

    @Override
    public void setJustSentTrackChangedCommandSoDontStreamDataOrSendAckUntilARequestIsReceived(boolean justSent, int index) {
        trackChangedSentStates[index] = justSent;
    }

    @Override
    public boolean isInStreamDataCall(int index) {
        return playbackService.getCurrentlyBusyInStreamData(getTrackInfo(index));
    }

    @Override
    public void setInStreamDataCall(boolean inCall, int index) {
        playbackService.setCurrentlyBusyInStreamData(inCall, getTrackInfo(index));
    }

    @Override
    public boolean isInSeekToCall(int index) {
        return playbackService.getCurrentlyBusyInSeekTo(getTrackInfo(index));
    }

    /**
     * The first chunk of a track goes out: from here on the track's data is ready to be asked for.
     */
    @Override
    public void sendFirstChunk(int index) {
        dataReadyStates[index] = true;
        playbackService.sendNextChunk(getTrackInfo(index));
    }

    @Override
    public void setSecondChunkSent(boolean sent, int index) {
        secondChunkSentStates[index] = sent;
    }

    @Override
    public void prepareSecondChunk(int index) {
        // The first chunk has been taken, so the stream's data is flowing.
        dataReadyStates[index] = true;
    }

    @Override
    public void onStreamingStarted(int index) {
        // Sets the streaming flag, then the zone's playing flag, then the streaming device state.
        // Position updates suspended by a pause are not resumed here; that needs resumeUpdates.
        playbackService.setStreaming(true, getTrackInfo(index));
        playbackService.setZonePlaying(true, getTrackInfo(index));
        playbackService.applySystemState(AlbumColumns.PlayfiDeviceState.PAIRED_CURRENTLY_STREAMING_STATE, true, getTrackInfo(index));
    }

    @Override
    public void onStreamingPaused(int index) {
        // Same three steps as onPauseRequested.
        playbackService.setStreaming(false, getTrackInfo(index));
        playbackService.suspendUpdates(getTrackInfo(index));
        playbackService.applySystemState(AlbumColumns.PlayfiDeviceState.PAIRED_STREAMING_PAUSED_STATE, true, getTrackInfo(index));
    }

    @Override
    public void onTrackChangedSent(int index) {
        // Only the streaming flag is cleared; the playing flag, updates and device state stay as
        // they were.
        playbackService.setStreaming(false, getTrackInfo(index));
    }

    @Override
    public void resetTrackState(int index) {
        // Clears four of the local per-track flags. The track-changed flag and the mute, repeat,
        // shuffle, lock and pairing flags survive a reset.
        allDataSentStates[index] = false;
        dataReadyStates[index] = false;
        dataRequestBlockedStates[index] = false;
        secondChunkSentStates[index] = false;
    }

    @Override
    public void setIpAddress(String ipAddress, int index) {
        // The listener's IP address becomes the singleton's output address for that zone.
        playbackService.setOutputAddress(ipAddress, getTrackInfo(index));
    }

    @Override
    public String getAlbumArtUri(int index) {
        MediaItem song = playbackService.getCurrentSong(getTrackInfo(index));
        // Never null: a missing song or a missing field both give an empty string.
        return song != null && song.getAlbumArtURI() != null ? song.getAlbumArtURI() : "";
    }

    @Override
    public String getAlbumName(int index) {
        MediaItem song = playbackService.getCurrentSong(getTrackInfo(index));
        return song != null && song.getAlbumName() != null ? song.getAlbumName() : "";
    }

    /**
     * The speaker is told how to decode the stream: the codec name of the zone's track.
     */
    @Override
    public String getMetadataString(int index) {
        return getCodecName(index);
    }

    // Lazily created shared instance
    private static class Holder {
        private static final PlaybackController INSTANCE = new PlaybackController();
    }
}
