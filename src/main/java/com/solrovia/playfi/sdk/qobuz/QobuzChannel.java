package com.solrovia.playfi.sdk.qobuz;

import com.solrovia.playfi.sdk.player.OpenChannel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for Qobuz tracks: a queue of seekable tracks with play, next and
 * previous.
 */
class QobuzChannel extends OpenChannel {

    private static class InstanceHolder {
        private static final QobuzChannel INSTANCE = new QobuzChannel();
    }

    static QobuzChannel getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private QobuzChannel() {
        super(PlayerTypes.MusicService.QOBUZ_TRACK);
    }
}
