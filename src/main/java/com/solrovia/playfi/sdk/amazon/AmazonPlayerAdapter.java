/*
 * Maps the player's callback and channel interfaces for the Amazon track service onto one
 * PlayFiAmazonSingleton backend. The playback callbacks hand each call to a backend method and
 * return its result. getMusicService and the is...Enabled, isTrackSeekable and isAvailable queries
 * return constants instead. One instance is shared process-wide through a lazy holder class, and
 * it binds to the backend once, when it is created.
 */
package com.solrovia.playfi.sdk.amazon;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.ProgressCallback;
import com.solrovia.playfi.sdk.player.PlaybackConstants.StreamFormat;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

/**
 * Process-wide adapter that forwards each player callback of the Amazon slot (ProgressCallback) to
 * the PlayFiAmazonSingleton backend, and tells what the player offers for Amazon tracks.
 */
class AmazonPlayerAdapter implements ProgressCallback, Channel {
    /**
     * Resolved once in the constructor and final, so every callback goes to the same backend
     * object for the adapter's lifetime.
     */
    private final PlayFiAmazonSingleton playerBackend;

    // enforce thread-safe singleton pattern implementation
    private static class InstanceHolder {
        /**
         * The JVM initializes InstanceHolder on first access from getInstance, so the adapter, and
         * the backend lookup in its constructor, is created lazily and exactly once, with
         * class-initialization locking giving thread safety without synchronized.
         */
        private final static AmazonPlayerAdapter INSTANCE = new AmazonPlayerAdapter();
    }

    /**
     * Private constructor to ensure only the holder class can access the instance of this class
     */
    private AmazonPlayerAdapter() {
        playerBackend = PlayFiAmazonSingleton.getInstance();
    }

    /**
     * Method used to get instance of <code>AmazonPlayerAdapter</code>
     * @return instance of <code>AmazonPlayerAdapter</code>
     */
    static AmazonPlayerAdapter getInstance(){
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void onStopped() {
        playerBackend.stopPlaybackReporting();
    }

    @Override
    public boolean onStateChanged(MusicService service, boolean playPrevious, ZoneLayout zoneLayout) {
        // The zone layout is not passed on; this method and prepareNext both call canAdvance,
        // passing playPrevious and repeat respectively as its flag.
        return playerBackend.canAdvance(service,playPrevious);
    }

    @Override
    public boolean onStateUpdated(MusicService service, boolean shouldPause, ZoneLayout zoneLayout) {
        return playerBackend.playNext(service, shouldPause, zoneLayout);
    }

    @Override
    public boolean canPlay(MusicService service, ZoneLayout zoneLayout) {
        return playerBackend.canGoBack(service);
    }

    @Override
    public boolean setPlaybackState(MusicService service, boolean shouldAdvance, ZoneLayout zoneLayout) {
        // The service argument is dropped; shouldAdvance and the zone layout go to
        // playPreviousTrack.
        return playerBackend.playPreviousTrack(shouldAdvance, zoneLayout);
    }

    @Override
    public boolean prepareNext(MusicService service, boolean repeat, ZoneLayout zoneLayout) {
        return playerBackend.canAdvance(service, repeat);
    }

    @Override
    public boolean playNext(MusicService service, boolean shouldPause, ZoneLayout zoneLayout) {
        return playerBackend.playNext(service, shouldPause, zoneLayout);
    }

    @Override
    public void onCompleted() {
        playerBackend.cleanupPlayback();
    }

    @Override
    public StreamFormat checkType(String trackUri, ZoneLayout zoneLayout) {
        return playerBackend.getStreamType(trackUri);
    }

    @Override
    public boolean playWithOptions(MusicService service, ZoneLayout zoneLayout, boolean shouldAdvance) {
        return playerBackend.playPrevious(service, zoneLayout, shouldAdvance);
    }

    @Override
    public void toggleShuffle() {
        playerBackend.toggleShuffle();
    }

    @Override
    public void toggleRepeat() {
        playerBackend.cycleRepeatMode();
    }

    @Override
    public boolean isShuffleEnabled() {
        return playerBackend.canShuffle();
    }

    @Override
    public RepeatMode getRepeatMode() {
        return playerBackend.getRepeatMode();
    }

    @Override
    public MusicService getMusicService() {
        // Fixed value: this adapter reports only the Amazon track service.
        return MusicService.AMAZON_TRACK;
    }

    @Override
    public boolean isPlayEnabled() {
        // This and the capability queries below it always return true and never consult the
        // backend.
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    @Override
    public boolean isTrackSeekable() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
