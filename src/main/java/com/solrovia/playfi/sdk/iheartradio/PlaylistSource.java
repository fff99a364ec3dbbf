/*
 * Describes the controls available for playlist playback. Seeking, play, repeat, shuffle, next,
 * previous and artwork are all supported, and the source always reports itself available. Only
 * source info is off. A single shared instance is built lazily by the holder class on the first
 * getInstance call.
 */
package com.solrovia.playfi.sdk.iheartradio;

import com.solrovia.playfi.sdk.player.PlayerCapabilities;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

public class PlaylistSource implements PlayerCapabilities {

    /**
     * The holder class is loaded only when getInstance first touches it, which creates the one
     * instance then.
     */
    private static class PlaylistHolder {
        private static final PlaylistSource instance = new PlaylistSource();
    }

    static synchronized PlaylistSource getInstance() {
        return PlaylistHolder.instance;
    }

    @Override
    public boolean isShuffleEnabled() {
        return true;
    }

    @Override
    public boolean supportsArtwork() {
        return true;
    }

    @Override
    public MusicService getMusicService() {
        return MusicService.IHEARTRADIO_PLAYLIST;
    }

    @Override
    public boolean isTrackSeekable() {
        return true;
    }

    @Override
    public boolean isPlayEnabled() {
        return true;
    }

    @Override
    public boolean isRepeatEnabled() {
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
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean supportsSourceInfo() {
        return false;
    }
}
