package com.solrovia.playfi.sdk.kkbox;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for KKBox songs: they can be played and skipped forward and back, not
 * sought in.
 */
class CreativeArtSize implements Channel {

    private static final CreativeArtSize INSTANCE = new CreativeArtSize();

    static CreativeArtSize getInstance() {
        return INSTANCE;
    }

    private CreativeArtSize() {
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.KKBOX_MEDIA;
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
        return true;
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
