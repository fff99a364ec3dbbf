/*
 * Declares, without implementing, the per-zone playback state and actions a player must offer:
 * flag getters and setters, streaming chunk steps, track navigation, notifications and metadata
 * lookups. Every method takes an int that picks the zone, so one implementation can serve several
 * zones at once; the two count texts are the only ones given a master index instead.
 */
package com.solrovia.playfi.sdk.controller;

/**
 * The player side of the controller: the controller's connection threads ask it about and tell
 * it of the playback of a zone, which they name by its index.
 */
public interface PlayFiEventListener {

    /**
     * Fourteen setters here have a getter for the same flag and index; setSourceFlag, setLocked,
     * setStreamUrl, setElapsedSeconds, setZoneKeepAlive, setPairingFailed, setSecondChunkSent and
     * setIpAddress have none, so their values can't be read back through this interface.
     */
    void setPrepared(boolean isPrepared, int index);

    boolean isPrepared(int index);

    void setPaused(boolean isPaused, int index);

    boolean isPaused(int index);

    void setBuffering(boolean isBuffering, int index);

    boolean isBuffering(int index);

    void setMuted(boolean isMuted, int index);

    boolean isMuted(int index);

    void setSourceFlag(boolean isErrorState, int index);

    boolean isDataSent(int index);

    void setZonePlaying(boolean isPlaying, int index);

    boolean isZonePlaying(int index);

    void setRepeat(boolean isRepeat, int index);

    boolean isRepeat(int index);

    void setShuffle(boolean isShuffle, int index);

    boolean isShuffle(int index);

    void setLocked(boolean isLocked, int index);

    void sendNextChunk(int index);

    void sendNextChunkFromQueue(int index);

    String getCodecName(int index);

    MediaItem getCurrentSong(int index);

    void setStreamUrl(String streamingUrl, int index);

    void refreshZoneState(int index);

    boolean isPlayingOrPaused(int index);

    boolean hasMedia(int index);

    boolean restartPlayQueue(int index, boolean showZoneDialog);

    boolean isStreaming(int index);

    /**
     * A forward request carries three flags while previousTrackRequest carries only the
     * user-initiated one; both return a boolean to the caller.
     */
    boolean nextTrackRequest(int index, boolean isUserInitiated, boolean checkAndGetLicense, boolean checkForNewVersion);

    boolean previousTrackRequest(int index, boolean isUserInitiated);

    void toggleShuffle(int index);

    void toggleRepeat(int index);

    void onBufferUnderrun(int index);

    void restartPlayback(int index);

    void setElapsedSeconds(int elapsedSeconds, int index);

    void markDirty(int index);

    void stopAndResetPosition(int index);

    void suspendUpdates(int index);

    void resumeUpdates(int index);

    void setZoneKeepAlive(boolean keepAlive, int index);

    void notifyResumed(int index);

    void notifyPaused(int index);

    void notifyPlayStarted(int index);

    void notifyExternalPause(int index);

    /**
     * Takes the index of a master zone rather than a plain zone index, as getActiveCountText does,
     * and returns a string.
     */
    String getMasterCountText(int masterIndex);

    String getActiveCountText(int masterIndex);

    void onPauseRequested(int index);

    boolean isPlayFiPlaybackActive(int index);

    boolean isExternalPlaybackActive(int index);

    void startExternalPlayback(int index, boolean resume);

    boolean isSkipAllowed(int index);

    void setPairingFailed(boolean pairingFailed, int index);

    boolean isHandlingTrackDataRequest(int index);

    void setHandlingTrackDataRequest(boolean handling, int index);

    boolean getTranscodingCompleted(int index);

    void setTranscodingCompleted(boolean completed, int index);

    boolean isDataReady(int index);

    void setDataReady(boolean ready, int index);

    boolean isDataRequestBlocked(int index);

    void setDataRequestBlocked(boolean blocked, int index);

    boolean getAlreadySentAllTheData(int index);

    void setAlreadySentAllTheData(boolean sentAll, int index);

    boolean getJustSentTrackChangedCommandSoDontStreamDataOrSendAckUntilARequestIsReceived(int index);

    void setJustSentTrackChangedCommandSoDontStreamDataOrSendAckUntilARequestIsReceived(boolean justSent, int index);

    boolean isInStreamDataCall(int index);

    void setInStreamDataCall(boolean inCall, int index);

    /**
     * No setter for this flag is declared here, unlike isInStreamDataCall just above it.
     */
    boolean isInSeekToCall(int index);

    /**
     * The first chunk is sent in one call, while the second is prepared and marked sent through
     * two further calls.
     */
    void sendFirstChunk(int index);

    void setSecondChunkSent(boolean sent, int index);

    void prepareSecondChunk(int index);

    void onStreamingStarted(int index);

    void onStreamingPaused(int index);

    void onTrackChangedSent(int index);

    void resetTrackState(int index);

    void setIpAddress(String ipAddress, int index);

    /**
     * Album art, album name and metadata are each read by index as plain strings; getCurrentSong
     * gives the whole MediaItem for a zone instead.
     */
    String getAlbumArtUri(int index);

    String getAlbumName(int index);

    String getMetadataString(int index);
}
