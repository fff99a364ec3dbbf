/*
 * Tells the player how Rhapsody queue playback behaves, as a fixed set of answers with no state:
 * the service is RHAPSODY_TRACK, and play, next, previous, seeking and availability are all
 * reported true.
 */
package com.solrovia.playfi.sdk.rhapsody;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for Rhapsody tracks: a queue of seekable tracks with play, next and
 * previous.
 */
class AppServices implements Channel {

    /**
     * With no state to keep, this one instance from getInstance can serve any caller.
     */
    private static final AppServices INSTANCE = new AppServices();

    static AppServices getInstance() {
        return INSTANCE;
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.RHAPSODY_TRACK;
    }

    @Override
    public boolean isPlayEnabled() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    /**
     * Unlike DmcaInfo's station answers, a queue can step back and seek.
     */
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
