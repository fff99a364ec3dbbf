/*
 * A single shared Channel through which the player asks what it may do with Beats tracks: play is
 * on and the service always reports available, while next, previous and seeking are all off. Code
 * in this package gets the one instance from getInstance.
 */
package com.solrovia.playfi.sdk.beatsmusic;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for Beats tracks: play only (playback is driven from the Beats screen).
 */
class BeatsModule implements Channel {

    private static final BeatsModule INSTANCE = new BeatsModule();

    static BeatsModule getInstance() {
        return INSTANCE;
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.BEATS_MEDIA;
    }

    @Override
    public boolean isPlayEnabled() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return false;
    }

    @Override
    public boolean isPreviousEnabled() {
        return false;
    }

    @Override
    public boolean isTrackSeekable() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
