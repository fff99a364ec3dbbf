package com.solrovia.playfi.sdk.playback;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for QQ Music songs: they can be played, skipped forward and back and
 * sought in.
 */
class DefaultChannel implements Channel {

    private static final DefaultChannel INSTANCE = new DefaultChannel();

    static DefaultChannel getInstance() {
        return INSTANCE;
    }

    private DefaultChannel() {
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.QQMUSIC_MEDIA;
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
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
