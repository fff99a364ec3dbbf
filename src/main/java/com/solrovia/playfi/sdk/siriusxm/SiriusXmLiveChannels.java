/*
 * Describes, as a Channel, what the player allows while a live SiriusXM channel plays. Play is
 * always enabled and the channel always available; next, previous and seeking are always disabled.
 * The one stateless instance is kept in INSTANCE and returned by getInstance.
 */
package com.solrovia.playfi.sdk.siriusxm;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for live SiriusXM channels: play only; no skipping or seeking.
 */
class SiriusXmLiveChannels implements Channel {

    private static final SiriusXmLiveChannels INSTANCE = new SiriusXmLiveChannels();

    static SiriusXmLiveChannels getInstance() {
        return INSTANCE;
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        // SIRIUSXM_RADIO sets it apart from SiriusXmShowChannels, which reports SIRIUSXM_EPISODE.
        return PlayerTypes.MusicService.SIRIUSXM_RADIO;
    }

    @Override
    public boolean isPlayEnabled() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return false;
    }

    @Override
    public boolean isPreviousEnabled() {
        return false;
    }

    @Override
    public boolean isTrackSeekable() {
        // Live channels can't be sought; the episode counterpart returns true here.
        return false;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
