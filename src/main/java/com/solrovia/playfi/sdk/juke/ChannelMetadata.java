package com.solrovia.playfi.sdk.juke;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for Juke tracks: they can be played, skipped forward and back and
 * sought in.
 */
class ChannelMetadata implements Channel {

    private static final ChannelMetadata INSTANCE = new ChannelMetadata();

    static ChannelMetadata getInstance() {
        return INSTANCE;
    }

    private ChannelMetadata() {
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.JUKE_TRACK;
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
