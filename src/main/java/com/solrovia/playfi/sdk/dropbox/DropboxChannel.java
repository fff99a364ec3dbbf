package com.solrovia.playfi.sdk.dropbox;

import com.solrovia.playfi.sdk.player.OpenChannel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for Dropbox files: they can be played, skipped forward and back and
 * sought in.
 */
class DropboxChannel extends OpenChannel {

    private static final DropboxChannel INSTANCE = new DropboxChannel();

    static DropboxChannel getInstance() {
        return INSTANCE;
    }

    private DropboxChannel() {
        super(PlayerTypes.MusicService.DROPBOX_MEDIA);
    }
}
