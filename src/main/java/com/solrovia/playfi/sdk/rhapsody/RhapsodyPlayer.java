/*
 * Adapts the SessionCallback interface to the Rhapsody core. One lazily built instance forwards
 * each callback to the object returned by RhapsodySingleton.getInstance(), the same call
 * RhapsodyService makes. The instance keeps nothing beyond that reference, so any shuffle or
 * repeat state it reads or flips is whatever the core holds. RhapsodyService methods such as
 * setRepeat, isPlaying and reset act on that same core state.
 */
package com.solrovia.playfi.sdk.rhapsody;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.SessionCallback;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * The player's Rhapsody delegate (SessionCallback): every call goes to the shared core.
 */
class RhapsodyPlayer implements SessionCallback {
    private final RhapsodySingleton core;

    private RhapsodyPlayer(){
        core = RhapsodySingleton.getInstance();
    }

    static RhapsodyPlayer getInstance() {
        return RhapsodyPlayerHolder.INSTANCE;
    }

    /**
     * The JVM initialises this holder class once, on the first getInstance call, so exactly one
     * RhapsodyPlayer is built even when first calls race.
     */
    private static class RhapsodyPlayerHolder {
        private static final RhapsodyPlayer INSTANCE = new RhapsodyPlayer();
    }

    @Override
    public boolean canPlay(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout zone) {
        return core.prepare(service, zone);
    }

    @Override
    public boolean prepareNext(PlayerTypes.MusicService service, boolean isPlay, SpeakerEnums.ZoneLayout zone) {
        return core.prepareNext(isPlay, zone);
    }

    @Override
    public boolean setPlaybackState(PlayerTypes.MusicService service, boolean retry, SpeakerEnums.ZoneLayout zone) {
        return core.playPrevious(retry, zone);
    }

    @Override
    public boolean playWithOptions(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout zone, boolean retry) {
        return core.start(service, zone, retry);
    }

    @Override
    public boolean requiresSourceChange(SpeakerEnums.ZoneLayout zone) {
        return core.isSessionExpired(zone);
    }

    @Override
    public void onStopped() {
        core.close();
    }

    @Override
    public boolean onStateChanged(PlayerTypes.MusicService service, boolean shuffle, SpeakerEnums.ZoneLayout zone) {
        return core.onStateChanged(service, shuffle, zone);
    }

    @Override
    public boolean onStateUpdated(PlayerTypes.MusicService service, boolean shuffle, SpeakerEnums.ZoneLayout zone) {
        // Reaches core.playNext just as playNext below does, passing the shuffle flag in the
        // position where playNext passes isPlay.
        return core.playNext(shuffle, zone);
    }

    @Override
    public boolean playNext(PlayerTypes.MusicService service, boolean isPlay, SpeakerEnums.ZoneLayout zone) {
        return core.playNext(isPlay, zone);
    }

    @Override
    public void onCompleted() {
        core.stopAndClear();
    }

    @Override
    public void toggleShuffle() {
        // Reads the core's shuffle flag and writes its negation as two separate calls;
        // RhapsodyService.setRepeat writes this same flag directly.
        core.setShuffle(!core.isShuffle());
    }

    @Override
    public void toggleRepeat() {
        // RhapsodyService.reset makes this same core call.
        core.cycleRepeatMode();
    }

    @Override
    public boolean isShuffleEnabled() {
        return core.isShuffle();
    }

    @Override
    public RepeatMode getRepeatMode() {
        return core.getRepeatMode();
    }
}
