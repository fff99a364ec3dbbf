package com.solrovia.playfi.sdk.vtuner;

import com.solrovia.playfi.sdk.player.PlayerCapabilities;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * A PlayerCapabilities implementation which gives the abilities and music service
 * type of the vTuner automated stream test.
 */
class Channel implements PlayerCapabilities {

    static synchronized Channel getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The stream test plays each station of its list in turn; next moves on to the following one.
     */
    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.VTUNER_AUTOMATED_TEST;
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

    @Override
    public boolean isShuffleEnabled() {
        return false;
    }

    @Override
    public boolean isRepeatEnabled() {
        return false;
    }

    @Override
    public boolean supportsSourceInfo() {
        return true;
    }

    @Override
    public boolean supportsArtwork() {
        return false;
    }

    private static class InstanceHolder {
        private static final Channel instance = new Channel();
    }
}
