package com.solrovia.playfi.sdk.dropbox;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What the player offers for Dropbox files: they can be played, skipped forward and back and
 * sought in.
 */
class DropboxChannel implements Channel {

    private static final DropboxChannel INSTANCE = new DropboxChannel();

    static DropboxChannel getInstance() {
        return INSTANCE;
    }

    private DropboxChannel() {
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.DROPBOX_MEDIA;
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
