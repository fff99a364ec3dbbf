package com.solrovia.playfi.sdk.tunein;

import com.solrovia.playfi.sdk.player.PlayerCapabilities;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

/**
 * This class implements functionality that is specific to Podcast/On-demand content.
 */
class TuneInPodcastProvider implements PlayerCapabilities {

    /**
     * Returns an instance of the TuneIn podcast music service provider.
     *
     * @return {@link TuneInPodcastProvider} instance.
     */
    static synchronized TuneInPodcastProvider getInstance() {
        // The holder class is initialised on the first call, so the single instance is created
        // lazily and only once by the JVM.
        return PodcastProviderHolder.INSTANCE;
    }

    private static class PodcastProviderHolder {

        private static final TuneInPodcastProvider INSTANCE = new TuneInPodcastProvider();
    }

    @Override
    public MusicService getMusicService() {
        return MusicService.TUNEIN_PODCAST;
    }

    @Override
    public boolean isTrackSeekable() {
        return true;
    }

    @Override
    public boolean isPlayEnabled() {
        return true;
    }

    @Override
    public boolean isRepeatEnabled() {
        return true;
    }

    @Override
    public boolean isShuffleEnabled() {
        return true;
    }

    /**
     * On-demand items allow seek, pause, repeat and shuffle and are not live.
     */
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
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
