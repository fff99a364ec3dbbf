/*
 * Tells the player which controls apply to Juke radio. One shared instance answers fixed values:
 * play and next are on, previous and seeking are off, and it always reports itself available.
 */
package com.solrovia.playfi.sdk.juke;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for a Juke radio station: it can be played and skipped forward only.
 */
class JukeChannel implements Channel {

    /**
     * Created once when the class loads, and the private constructor allows no other, so every
     * caller gets this same object.
     */
    private static final JukeChannel INSTANCE = new JukeChannel();

    static JukeChannel getInstance() {
        return INSTANCE;
    }

    private JukeChannel() {
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.JUKE_RADIO;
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
