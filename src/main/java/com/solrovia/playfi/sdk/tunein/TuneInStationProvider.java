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
    public MusicService getServiceType() {
        return MusicService.TUNEIN_STATION;
    }

    /**
     * Stations allow shuffle but not seek, pause or repeat, and isLiveStream still returns false.
     */
    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public boolean isPausable() {
        return false;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public boolean isShuffleable() {
        return true;
    }

    @Override
    public boolean isLiveStream() {
        return false;
    }

    @Override
    public boolean isRecordable() {
        return false;
    }
}
