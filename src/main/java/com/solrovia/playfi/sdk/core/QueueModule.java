package com.solrovia.playfi.sdk.core;

import com.solrovia.playfi.sdk.player.OpenChannel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for the phone's own music: local media can be played, skipped forward
 * and back and sought in.
 */
class QueueModule extends OpenChannel {

    private static final QueueModule INSTANCE = new QueueModule();

    static QueueModule getInstance() {
        return INSTANCE;
    }

    private QueueModule() {
        super(PlayerTypes.MusicService.LOCAL_MEDIA);
    }
}
