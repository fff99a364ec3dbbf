package com.solrovia.playfi.sdk.iheartradio;

import com.solrovia.playfi.sdk.player.PlayerCapabilities;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

/**
 * A playlist supports every capability: seek, repeat, shuffle, skip and favorite.
 */
public class PlaylistSource implements PlayerCapabilities {

    private static class PlaylistHolder {
        private static final PlaylistSource instance = new PlaylistSource();
    }

    /**
     * The holder class creates the single instance on the first call.
     */
    static synchronized PlaylistSource getInstance() {
        return PlaylistHolder.instance;
    }

    @Override
    public boolean isShuffleable() {
        return true;
    }

    @Override
    public boolean isFavoritable() {
        return true;
    }

    @Override
    public MusicService getSourceType() {
        return MusicService.IHEARTRADIO_PLAYLIST;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public boolean isPlayable() {
        return true;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }
}
