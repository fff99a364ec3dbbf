package com.solrovia.playfi.sdk.juke;

import com.solrovia.playfi.sdk.player.OpenChannel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for Juke tracks: they can be played, skipped forward and back and
 * sought in.
 */
class ChannelMetadata extends OpenChannel {

    private static final ChannelMetadata INSTANCE = new ChannelMetadata();

    static ChannelMetadata getInstance() {
        return INSTANCE;
    }

    private ChannelMetadata() {
        super(PlayerTypes.MusicService.JUKE_TRACK);
    }
}
