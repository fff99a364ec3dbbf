/*
 * Describes the controls available for live radio playback. Play and next are enabled and the
 * source always reports itself available. Seeking, repeat, shuffle, previous, artwork and source
 * info are all off. A single shared instance is built lazily by the holder class on the first
 * getInstance call.
 */
package com.solrovia.playfi.sdk.iheartradio;

import com.solrovia.playfi.sdk.player.PlayerCapabilities;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

class LiveRadioSource implements PlayerCapabilities {

    /**
     * The holder class is loaded only when getInstance first touches it, which creates the one
     * instance then.
     */
    private static class LiveRadioHolder {
        private static final LiveRadioSource instance = new LiveRadioSource();
    }

    static synchronized LiveRadioSource getInstance() {
        return LiveRadioHolder.instance;
    }

    @Override
    public MusicService getMusicService() {
        return MusicService.IHEARTRADIO_LIVE_RADIO;
    }

    @Override
    public boolean isTrackSeekable() {
        return false;
    }

    @Override
    public boolean isPlayEnabled() {
        return true;
    }

    @Override
    public boolean isRepeatEnabled() {
        return false;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean isShuffleEnabled() {
        return false;
    }

    @Override
    public boolean supportsArtwork() {
        return false;
    }

    @Override
    public boolean isPreviousEnabled() {
        return false;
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
