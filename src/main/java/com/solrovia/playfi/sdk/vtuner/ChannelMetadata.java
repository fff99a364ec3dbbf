package com.solrovia.playfi.sdk.vtuner;

import com.solrovia.playfi.sdk.player.PlayerCapabilities;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * A PlayerCapabilities implementation which gives the abilities and music service
 * type of the vTuner radio player.
 */
class ChannelMetadata implements PlayerCapabilities {

    static synchronized ChannelMetadata getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * A live station can be stopped and reloaded (next), not sought or skipped back.
     */
    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.VTUNER_RADIO;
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
        private static final ChannelMetadata instance = new ChannelMetadata();
    }
}
