/*
 * Answers the player's channel questions for Amazon stations with constant values, so the answers
 * never depend on a session or a track. The holder class builds the one shared instance on the
 * first getInstance call.
 */
package com.solrovia.playfi.sdk.amazon;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for Amazon stations: play and next (a skip); no previous, no seek.
 */
class AmazonQueueManager implements Channel {

    /**
     * Class initialization of the holder runs once, even across threads, so no lock is needed.
     */
    private static class InstanceHolder {
        private static final AmazonQueueManager INSTANCE = new AmazonQueueManager();
    }

    static AmazonQueueManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.AMAZON_RADIO;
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
