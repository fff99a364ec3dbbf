/*
 * Adapts the LegacyServicePlayerExt interface onto JukeSingleton: each override forwards to it and
 * returns its result unchanged, keeping no state beyond that one reference. Several overrides
 * share a target: play and canPlay call canResume, onStateUpdated and playNext call gotoNext, and
 * onStateChanged and prepareNext call allowPlayback. The single controller is created by the
 * nested holder class the first time getInstance runs.
 */
package com.solrovia.playfi.sdk.juke;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.LegacyServicePlayerExt;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * PlayerController implementation that uses the Juke service to control playback
 */
@SuppressWarnings("SameReturnValue")
class JukePlayerController implements LegacyServicePlayerExt {
    /**
     * Set once in the constructor, so every method acts on the same JukeSingleton instance.
     */
    private final JukeSingleton jukeManager;

    private JukePlayerController() {
        jukeManager = JukeSingleton.getInstance();
    }

    static JukePlayerController getInstance() {
        return JukePlayerController.SingletonHolder.INSTANCE;
    }

    @Override
    public boolean play(PlayerTypes.MusicService serviceType, SpeakerEnums.ZoneLayout zoneLayout) {
        return jukeManager.canResume(serviceType, zoneLayout);
    }

    @Override
    public boolean setPlaybackState(PlayerTypes.MusicService serviceType, boolean offset, SpeakerEnums.ZoneLayout zoneLayout) {
        // serviceType is ignored; offset is passed as gotoPrevious's first argument.
        return jukeManager.gotoPrevious(offset, zoneLayout);
    }

    @Override
    public boolean playWithOptions(PlayerTypes.MusicService serviceType, SpeakerEnums.ZoneLayout zoneLayout, boolean isPlayTrigger) {
        return jukeManager.restorePlayback(serviceType, zoneLayout, isPlayTrigger);
    }

    @Override
    public void pause() {
        // Reads the shuffle flag and writes its negation, so two calls in a row restore the
        // original setting; toggleShuffle does the same.
        jukeManager.setShuffle(!jukeManager.isShuffle());
    }

    @Override
    public void resume() {
        // Advances the repeat mode by one step, the same call toggleRepeat makes; getSession reads
        // the resulting mode.
        jukeManager.cycleRepeatMode();
    }

    @Override
    public boolean isPlaying() {
        // Returns the shuffle flag, the same value isShuffleEnabled gives.
        return jukeManager.isShuffle();
    }

    @Override
    public RepeatMode getSession() {
        return jukeManager.getRepeatMode();
    }

    @Override
    public void onStopped() {
        jukeManager.release();
    }

    @Override
    public boolean onStateChanged(PlayerTypes.MusicService serviceType, boolean direction, SpeakerEnums.ZoneLayout zoneLayout) {
        return jukeManager.allowPlayback(serviceType, direction, zoneLayout);
    }

    @Override
    public boolean onStateUpdated(PlayerTypes.MusicService serviceType, boolean direction, SpeakerEnums.ZoneLayout zoneLayout) {
        return jukeManager.gotoNext(direction, zoneLayout);
    }

    @Override
    public void onCompleted() {
        jukeManager.cancel();
    }

    @Override
    public boolean canPlay(PlayerTypes.MusicService serviceType, SpeakerEnums.ZoneLayout zoneLayout) {
        return jukeManager.canResume(serviceType, zoneLayout);
    }

    @Override
    public boolean playNext(PlayerTypes.MusicService serviceType, boolean isPlay, SpeakerEnums.ZoneLayout zoneLayout) {
        return jukeManager.gotoNext(isPlay, zoneLayout);
    }

    @Override
    public boolean prepareNext(PlayerTypes.MusicService serviceType, boolean isPlay, SpeakerEnums.ZoneLayout zoneLayout) {
        return jukeManager.allowPlayback(serviceType, isPlay, zoneLayout);
    }

    @Override
    public boolean isShuffleEnabled() {
        return jukeManager.isShuffle();
    }

    @Override
    public void toggleShuffle() {
        jukeManager.setShuffle(!jukeManager.isShuffle());
    }

    @Override
    public void toggleRepeat() {
        jukeManager.cycleRepeatMode();
    }

    /**
     * The JVM initializes this class only when getInstance first reads INSTANCE, and class
     * initialization runs once, so exactly one controller is built.
     */
    private static class SingletonHolder {
        private static final JukePlayerController INSTANCE = new JukePlayerController();
    }
}
