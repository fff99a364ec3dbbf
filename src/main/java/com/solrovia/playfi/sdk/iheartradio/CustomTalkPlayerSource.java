package com.solrovia.playfi.sdk.iheartradio;

import com.solrovia.playfi.sdk.player.PlayerCapabilities;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * Implementation of PlayerCapabilities for IHeartRadio Custom Talk.
 */
class CustomTalkPlayerSource implements PlayerCapabilities {

    /**
     * Gets the singleton instance of the class. Instantiates a new one if it doesn't exist yet.
     * @return The singleton instance of the class.
     */
    synchronized static CustomTalkPlayerSource getInstance() {
        // This uses the same holder pattern as the radio source. InstanceHolder is initialized
        // once, on the first call, so all callers share one instance.
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holds the singleton instance, created lazily on first access.
     */
    private static class InstanceHolder {
        private static final CustomTalkPlayerSource INSTANCE = new CustomTalkPlayerSource();
    }

    /**
     * Unlike custom radio, custom talk allows seek and previous as well as pause and next. Shuffle
     * and repeat stay false.
     */
    @Override
    public boolean isTrackSeekable() {
        return true;
    }

    @Override
    public boolean isPlayEnabled() {
        return true;
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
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
    public boolean isRepeatEnabled() {
        return false;
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean supportsSourceInfo() {
        return false;
    }

    @Override
    public boolean supportsArtwork() {
        return false;
    }
}
