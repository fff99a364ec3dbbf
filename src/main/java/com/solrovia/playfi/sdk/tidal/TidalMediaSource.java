/*
 * Reports a fixed set of player capabilities for the TIDAL music service through one shared
 * instance. Every capability check returns true and no state is kept, so the answers never change
 * while the app runs.
 */
package com.solrovia.playfi.sdk.tidal;

import com.solrovia.playfi.sdk.player.PlayerCapabilities;
import com.solrovia.playfi.sdk.player.PlayerTypes;

class TidalMediaSource implements PlayerCapabilities {

    /**
     * The holder class is loaded only on the first getInstance call, so the instance is created
     * lazily and exactly once by class initialization.
     */
    private static class InstanceHolder {
        private static final TidalMediaSource INSTANCE = new TidalMediaSource();
    }

    static synchronized TidalMediaSource getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.TIDAL_MEDIA;
    }

    @Override
    public boolean isPlayEnabled() {
        return true;
    }

    @Override
    public boolean isTrackSeekable() {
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
    public boolean isShuffleEnabled() {
        return true;
    }

    @Override
    public boolean isRepeatEnabled() {
        return true;
    }

    @Override
    public boolean supportsSourceInfo() {
        return true;
    }

    @Override
    public boolean supportsArtwork() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
