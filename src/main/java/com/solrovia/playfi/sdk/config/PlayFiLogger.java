package com.solrovia.playfi.sdk.config;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for Pandora stations: they can be played and skipped forward, not back
 * and not sought in.
 */
class PlayFiLogger implements Channel {

    private static final PlayFiLogger INSTANCE = new PlayFiLogger();

    static PlayFiLogger getInstance() {
        return INSTANCE;
    }

    private PlayFiLogger() {
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.PANDORA_MEDIA;
    }

    @Override
    public boolean isPlayEnabled() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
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
