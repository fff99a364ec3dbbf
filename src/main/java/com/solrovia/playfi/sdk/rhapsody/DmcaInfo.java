package com.solrovia.playfi.sdk.rhapsody;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for a Rhapsody station: play and next (within the skip limit), no going
 * back and no seeking, as radio licensing has it.
 */
class DmcaInfo implements Channel {

    private static final DmcaInfo INSTANCE = new DmcaInfo();

    static DmcaInfo getInstance() {
        return INSTANCE;
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.RHAPSODY_RADIO;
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
