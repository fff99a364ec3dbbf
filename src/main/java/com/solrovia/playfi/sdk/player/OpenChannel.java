package com.solrovia.playfi.sdk.player;

/**
 * A service whose tracks the player can always play, skip forward and back and seek in.
 */
public class OpenChannel implements Channel {

    private final PlayerTypes.MusicService service;

    protected OpenChannel(PlayerTypes.MusicService service) {
        this.service = service;
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return service;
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
