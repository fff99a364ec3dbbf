package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PlayFiEventListener;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Adapts the controller's index-based callbacks to the player singleton, which is keyed by zone
 * layout. Muted, repeat, shuffle and lock flags are kept here instead, one slot per index.
 */
public class PlaybackController implements PlayFiEventListener {
    private PlayerSingleton playbackService;

    private boolean[] mutedStates;
    private boolean[] repeatStates;
    private boolean[] shuffleStates;
    private boolean[] lockStates;

    /**
     * Returns the shared instance of the {@link PlaybackController}.
     *
     * @return {@link PlaybackController} The shared instance
     */
    static PlaybackController newInstance() {
        // Always returns the one shared instance, created when Holder is first used.
        return Holder.INSTANCE;
    }

    private PlaybackController() {
        this.playbackService = PlayerSingleton.getInstance();
        // Four slots each, so the local flag methods accept index 0 to 3 only. Any other index
        // throws ArrayIndexOutOfBoundsException.
        mutedStates = new boolean[4];
        repeatStates = new boolean[4];
        shuffleStates = new boolean[4];
        lockStates = new boolean[4];
    }

    /**
     * Maps an index to its zone layout through the controller singleton. Every forwarding method
     * goes through here.
     */
    private SpeakerEnums.ZoneLayout getTrackInfo(int index) {
        return PlayFiController.getInstance().zoneForIndex(index);
    }

    @Override
    public void setPrepared(boolean isPrepared, int index) {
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
        // Local flag only. The player singleton's own mute, reset by StreamingService, is
        // separate.
        mutedStates[index] = isMuted;
    }

    @Override
    public boolean isMuted(int index) {
        return mutedStates[index];
    }

    @Override
    public synchronized void setSourceFlag(boolean isErrorState, int index) {
        playbackService.setSourceFlag(isErrorState, getTrackInfo(index));
    }

    /**
     * Not an interface override. It sets the singleton's data-sent flag for the zone.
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
        repeatStates[index] = isRepeat;
    }

    @Override
    public boolean isRepeat(int index) {
        return repeatStates[index];
    }

    @Override
    public void setShuffle(boolean isShuffle, int index) {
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
        return lockStates[index];
    }

    /**
     * Synchronized on this controller, so chunk sends from both methods do not overlap through
     * this object.
     */
    @Override
    public synchronized void sendNextChunk(int index) {
        playbackService.sendNextChunk(getTrackInfo(index));
    }

    @Override
    public synchronized void sendNextChunkFromQueue(int index) {
        playbackService.sendNextChunk(getTrackInfo(index));
    }

    @Override
    public String getCodecName(int index) {
        // Any format not listed below, including null, yields "flac". M4A and AAC both give "aac".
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
        // True if the zone is playing or paused. The paused check uses isPaused2, not isPaused.
        return playbackService.isPlaying(zoneLayout) || playbackService.isPaused2(zoneLayout);
    }

    @Override
    public boolean hasMedia(int index) {
        // A zone has media unless its previous content source is NO_MEDIA.
        return playbackService.getPreviousAudioContentSource(getTrackInfo(index)) != AudioContent.MediaSource.NO_MEDIA;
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
        return playbackService.nextTrackRequest(isUserInitiated, getTrackInfo(index), checkAndGetLicense, checkForNewVersion);
    }

    @Override
    public boolean previousTrackRequest(int index, boolean isUserInitiated) {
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
        // Passes the raw index, not the zone layout. markDirty and the notify methods do the same.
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
        // The timer is stopped before the position is zeroed, so the reset position is not
        // advanced afterwards.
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
        // Zero or a negative count gives an empty string instead of a number. For example, 3 gives
        // "3" and 0 gives "".
        return masterCount > 0 ? masterCount + "" : "";
    }

    @Override
    public String getActiveCountText(int masterIndex) {
        int activeCount = playbackService.getActiveCount(masterIndex);
        return activeCount > 0 ? activeCount + "" : "";
    }

    // Lazily created shared instance
    private static class Holder {
        /**
         * Built by JVM class initialization on first access to Holder, which runs once even with
         * concurrent callers.
         */
        private static final PlaybackController INSTANCE = new PlaybackController();
    }
}
