package com.solrovia.playfi.sdk.playback;

import com.solrovia.playfi.sdk.player.OpenChannel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for QQ Music songs: they can be played, skipped forward and back and
 * sought in.
 */
class DefaultChannel extends OpenChannel {

    private static final DefaultChannel INSTANCE = new DefaultChannel();

    static DefaultChannel getInstance() {
        return INSTANCE;
    }

    private DefaultChannel() {
        super(PlayerTypes.MusicService.QQMUSIC_MEDIA);
    }
}
