package com.solrovia.playfi.sdk.core;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for the phone's own music: local media can be played, skipped forward
 * and back and sought in.
 */
class QueueModule implements Channel {

    private static final QueueModule INSTANCE = new QueueModule();

    static QueueModule getInstance() {
        return INSTANCE;
    }

    private QueueModule() {
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.LOCAL_MEDIA;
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
