package com.solrovia.playfi.sdk.vtuner;

import com.solrovia.playfi.sdk.player.PlayerCapabilities;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * A PlayerCapabilities implementation which gives the abilities and music service
 * type of the Vtuner Podcast player.
 */
class PodcastPlayer implements PlayerCapabilities {


    /**
     * The single shared instance, also listed in VtunerFacade.getPlayers.
     */
    static synchronized PodcastPlayer getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Podcasts can pause, stop, seek and group. Skipping next or previous is not supported.
     */
    @Override
    public boolean isPlayEnabled() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.VTUNER_PODCAST;
    }

    @Override
    public boolean isTrackSeekable() {
        return true;
    }

    @Override
    public boolean supportsSourceInfo() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return false;
    }

    @Override
    public boolean isPreviousEnabled() {
        return false;
    }

    /**
     * An episode is neither shuffled nor repeated, and the player sets no artwork flag for it.
     */
    @Override
    public boolean isShuffleEnabled() {
        return false;
    }

    @Override
    public boolean isRepeatEnabled() {
        return false;
    }

    @Override
    public boolean supportsArtwork() {
        return false;
    }

    private static class InstanceHolder {
        private static final PodcastPlayer instance = new PodcastPlayer();
    }
}
