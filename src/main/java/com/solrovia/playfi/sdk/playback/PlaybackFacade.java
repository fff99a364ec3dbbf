package com.solrovia.playfi.sdk.playback;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlaybackControl;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * Package-private PlaybackControl adapter that holds no state of its own. Every call is forwarded
 * to the shared QQMusicSingleton, so its effects are visible to every other user of that
 * singleton.
 */
class PlaybackFacade implements PlaybackControl {
    private QQMusicSingleton qqMusic;

    private PlaybackFacade() {
        qqMusic = QQMusicSingleton.getInstance();
    }

    static PlaybackFacade getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public boolean isZoneActive(SpeakerEnums.ZoneLayout zoneLayout) {
        return qqMusic.isZoneActive(zoneLayout);
    }

    @Override
    public boolean startZone(boolean starting, SpeakerEnums.ZoneLayout zone) {
        return qqMusic.startZone(starting, zone);
    }

    @Override
    public void initialize() {
        qqMusic.reset();
    }

    @Override
    public void reset() {
        qqMusic.cancelTask();
    }

    @Override
    public boolean canPlayType(PlayerTypes.MusicService MusicService, SpeakerEnums.ZoneLayout zone, boolean isPartySupported) {
        return qqMusic.canPlayType(MusicService, zone, isPartySupported);
    }

    @Override
    public void stop() {
        qqMusic.setShuffle(!qqMusic.isShuffle());
    }

    @Override
    public void close() {
        qqMusic.cycleRepeatMode();
    }

    @Override
    public boolean isReady() {
        return qqMusic.isShuffle();
    }

    @Override
    public RepeatMode getStatus() {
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
