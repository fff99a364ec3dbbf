package com.solrovia.playfi.sdk.iheartradio;

import com.solrovia.playfi.sdk.player.PlayerCapabilities;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * Implementation of PlayerCapabilities for IHeartRadio Custom Radio.
 */
class CustomRadioPlayerSource implements PlayerCapabilities {

    /**
     * Gets the singleton instance of the class. Instantiates a new one if it doesn't exist yet.
     * @return The singleton instance of the class.
     */
    synchronized static CustomRadioPlayerSource getInstance() {
        // The JVM initializes InstanceHolder once, on the first call here, so every caller gets
        // the same instance.
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holds the singleton instance, created lazily on first access.
     */
    private static class InstanceHolder {
        private static final CustomRadioPlayerSource INSTANCE = new CustomRadioPlayerSource();
    }

    /**
     * Custom radio offers pause and next only. Seek, previous, shuffle and repeat all report
     * false.
     */
    @Override
    public boolean isTrackSeekable() {
        return false;
    }

    @Override
    public boolean isPlayEnabled() {
        return true;
    }

    @Override
    public boolean isPreviousEnabled() {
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
    public boolean isRepeatEnabled() {
        return false;
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO;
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
