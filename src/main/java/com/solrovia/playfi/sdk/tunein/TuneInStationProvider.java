package com.solrovia.playfi.sdk.tunein;

import com.solrovia.playfi.sdk.player.PlayerCapabilities;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

/**
 * This class implements functionality that is specific to Station content.
 */
class TuneInStationProvider implements PlayerCapabilities {

    /**
     * Returns an instance of the TuneIn station music service provider.
     *
     * @return {@link TuneInStationProvider} instance.
     */
    static synchronized TuneInStationProvider getInstance() {
        // Same lazy holder pattern as the podcast provider, with one shared instance.
        return StationProviderHolder.INSTANCE;
    }

    private static class StationProviderHolder {

        private static final TuneInStationProvider INSTANCE = new TuneInStationProvider();
    }

    @Override
    public MusicService getMusicService() {
        return MusicService.TUNEIN_STATION;
    }

    /**
     * Stations allow shuffle but not seek, pause or repeat, and supportsSourceInfo still returns false.
     */
    @Override
    public boolean isTrackSeekable() {
        return false;
    }

    @Override
    public boolean isPlayEnabled() {
        return false;
    }

    @Override
    public boolean isRepeatEnabled() {
        return false;
    }

    @Override
    public boolean isShuffleEnabled() {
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

    /**
     * Next runs TuneInManager.playNext (a station reloads, an episode skips forward); only an
     * episode skips back.
     */
    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean isPreviousEnabled() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
