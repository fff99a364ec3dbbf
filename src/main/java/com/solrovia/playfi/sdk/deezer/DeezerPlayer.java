/*
 * Singleton adapter that forwards the player interface onto the shared DeezerPlayerManager
 * singleton and keeps no state of its own. Several callbacks land on differently named manager
 * calls. pause, onStopped and onCompleted all reset the manager. prepareNext and onStateChanged
 * both ask canContinue. playNext and onStateUpdated both advance the queue.
 */
package com.solrovia.playfi.sdk.deezer;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.LegacyServicePlayerAlt;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * The player's way into Deezer playback (registered per zone with command 3917402): next,
 * previous, restart, shuffle and repeat of the Deezer queue or radio, handed to DeezerPlayerManager.
 */
class DeezerPlayer implements LegacyServicePlayerAlt {
    private final DeezerPlayerManager manager = DeezerPlayerManager.getInstance();

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final DeezerPlayer INSTANCE = new DeezerPlayer();
    }

    static DeezerPlayer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /** Starts the source again from the start of its queue. */
    @Override
    public boolean play(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout) {
        return manager.resumePlayback(service, layout, true);
    }

    /** Restarts the source: from the queue's start (true) or at the current track (false). */
    @Override
    public boolean playWithOptions(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout, boolean shuffle) {
        return manager.resumePlayback(service, layout, shuffle);
    }

    /** Previous (true) or the current track again (false). */
    @Override
    public boolean setPlaybackState(PlayerTypes.MusicService source, boolean shuffle, SpeakerEnums.ZoneLayout layout) {
        return manager.playPrevious(source, shuffle, layout);
    }

    @Override
    public void pause() {
        manager.resetState();
    }

    @Override
    public void resume() {
        // Always resumes as DEEZER_TRACK on the manager's stored zone, at the current track
        // because of false.
        manager.resumePlayback(PlayerTypes.MusicService.DEEZER_TRACK, manager.getZone(), false);
    }

    @Override
    public boolean isPlaying() {
        // Counts as playing whenever the manager has a current track, whether or not audio is
        // flowing.
        return manager.getCurrentTrack() != null;
    }

    @Override
    public RepeatMode getSession() {
        return manager.getRepeatMode();
    }

    @Override
    public boolean canPlay(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout) {
        // canPlay answers whether the service has a previous track, not whether playback can
        // start.
        return manager.hasPrevious(service);
    }

    @Override
    public boolean playNext(PlayerTypes.MusicService service, boolean isPlay, SpeakerEnums.ZoneLayout layout) {
        return manager.playNext(service, isPlay, layout);
    }

    @Override
    public boolean prepareNext(PlayerTypes.MusicService service, boolean isPlay, SpeakerEnums.ZoneLayout layout) {
        return manager.canContinue(service, isPlay);
    }

    @Override
    public boolean isShuffleEnabled() {
        return manager.isShuffle();
    }

    @Override
    public void toggleShuffle() {
        // Reads the manager's shuffle flag and writes its opposite in two separate calls.
        manager.setShuffle(!manager.isShuffle());
    }

    @Override
    public void toggleRepeat() {
        manager.cycleRepeatMode();
    }

    @Override
    public boolean onStateChanged(PlayerTypes.MusicService service, boolean state, SpeakerEnums.ZoneLayout layout) {
        return manager.canContinue(service, state);
    }

    @Override
    public void onStopped() {
        manager.resetState();
    }

    @Override
    public boolean onStateUpdated(PlayerTypes.MusicService musicService, boolean state, SpeakerEnums.ZoneLayout layout) {
        return manager.playNext(musicService, state, layout);
    }

    @Override
    public void onCompleted() {
        manager.resetState();
    }
}
