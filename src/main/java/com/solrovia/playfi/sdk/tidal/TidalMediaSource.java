package com.solrovia.playfi.sdk.tidal;

import com.solrovia.playfi.sdk.player.PlayerCapabilities;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * Playback capabilities for TIDAL. Every transport control is reported as supported, and all
 * callers share one instance.
 */
class TidalMediaSource implements PlayerCapabilities {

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
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeek() {
        return true;
    }

    @Override
    public boolean canSkipNext() {
        return true;
    }

    @Override
    public boolean canSkipPrevious() {
        return true;
    }

    @Override
    public boolean canShuffle() {
        return true;
    }

    @Override
    public boolean canRepeat() {
        return true;
    }
}
