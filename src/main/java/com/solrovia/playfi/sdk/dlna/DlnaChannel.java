package com.solrovia.playfi.sdk.dlna;

import com.solrovia.playfi.sdk.player.OpenChannel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for a media server's tracks: they can be played, skipped forward and
 * back and sought in.
 */
class DlnaChannel extends OpenChannel {

    private static final DlnaChannel INSTANCE = new DlnaChannel();

    static DlnaChannel getInstance() {
        return INSTANCE;
    }

    private DlnaChannel() {
        super(PlayerTypes.MusicService.DLNA_MEDIA);
    }
}
