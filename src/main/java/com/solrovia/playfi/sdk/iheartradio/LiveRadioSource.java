package com.solrovia.playfi.sdk.iheartradio;

import com.solrovia.playfi.sdk.player.PlayerCapabilities;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

/**
 * A live stream can be played and skipped, but not seeked, repeated, shuffled or favorited.
 */
class LiveRadioSource implements PlayerCapabilities {

    private static class LiveRadioHolder {
        private static final LiveRadioSource instance = new LiveRadioSource();
    }

    /**
     * The holder class creates the single instance on the first call.
     */
    static synchronized LiveRadioSource getInstance() {
        return LiveRadioHolder.instance;
    }

    @Override
    public MusicService getSourceType() {
        return MusicService.IHEARTRADIO_LIVE_RADIO;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public boolean isPlayable() {
        return true;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    @Override
    public boolean isShuffleable() {
        return false;
    }

    @Override
    public boolean isFavoritable() {
        return false;
    }
}
