package com.solrovia.playfi.sdk.qobuz;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for Qobuz tracks: a queue of seekable tracks with play, next and
 * previous.
 */
class QobuzChannel implements Channel {

    private static class InstanceHolder {
        private static final QobuzChannel INSTANCE = new QobuzChannel();
    }

    static QobuzChannel getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.QOBUZ_TRACK;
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
