package com.solrovia.playfi.sdk.dlna;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for a media server's tracks: they can be played, skipped forward and
 * back and sought in.
 */
class DlnaChannel implements Channel {

    private static final DlnaChannel INSTANCE = new DlnaChannel();

    static DlnaChannel getInstance() {
        return INSTANCE;
    }

    private DlnaChannel() {
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.DLNA_MEDIA;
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
