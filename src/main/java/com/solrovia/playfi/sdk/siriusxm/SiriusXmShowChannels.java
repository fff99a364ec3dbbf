/*
 * Describes, as a Channel, what the player allows while an on-demand SiriusXM episode plays: play
 * and seeking enabled, next and previous disabled, and always available. It differs from
 * SiriusXmLiveChannels only in its service value and in allowing seeking.
 */
package com.solrovia.playfi.sdk.siriusxm;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for on-demand SiriusXM episodes: play and seek; no skipping.
 */
class SiriusXmShowChannels implements Channel {

    private static final SiriusXmShowChannels INSTANCE = new SiriusXmShowChannels();

    static SiriusXmShowChannels getInstance() {
        return INSTANCE;
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.SIRIUSXM_EPISODE;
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
        // Allows seeking within an episode, where the live channel class returns false.
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
