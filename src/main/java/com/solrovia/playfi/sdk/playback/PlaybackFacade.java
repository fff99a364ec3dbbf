package com.solrovia.playfi.sdk.playback;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.ArtworkCallback;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * Package-private adapter, QQ Music's delegate with the player (ArtworkCallback), that holds no state of its own. Every call is forwarded
 * to the shared QQMusicSingleton, so its effects are visible to every other user of that
 * singleton.
 */
class PlaybackFacade implements ArtworkCallback {
    private QQMusicSingleton qqMusic;

    private PlaybackFacade() {
        qqMusic = QQMusicSingleton.getInstance();
    }

    static PlaybackFacade getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public boolean playNext(SpeakerEnums.ZoneLayout zoneLayout) {
        return qqMusic.playNext(zoneLayout);
    }

    @Override
    public boolean play(boolean starting, SpeakerEnums.ZoneLayout zone) {
        return qqMusic.skip(starting, zone);
    }

    @Override
    public void stop() {
        qqMusic.reset();
    }

    public void reset() {
        qqMusic.cancelTask();
    }

    @Override
    public boolean playWithOptions(PlayerTypes.MusicService MusicService, SpeakerEnums.ZoneLayout zone, boolean isPartySupported) {
        return qqMusic.resumeIfNeeded(MusicService, zone, isPartySupported);
    }

    @Override
    public void toggleShuffle() {
        qqMusic.setShuffle(!qqMusic.isShuffle());
    }

    @Override
    public void toggleRepeat() {
        qqMusic.cycleRepeatMode();
    }

    @Override
    public boolean isShuffleEnabled() {
        return qqMusic.isShuffle();
    }

    @Override
    public RepeatMode getRepeatMode() {
        return qqMusic.getRepeatMode();
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call. JVM class initialization
     * guarantees it is created once across threads.
     */
    private static class InstanceHolder {
        private static final PlaybackFacade instance = new PlaybackFacade();
    }
}
