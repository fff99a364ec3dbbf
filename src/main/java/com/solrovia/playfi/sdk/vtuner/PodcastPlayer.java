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
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canStop() {
        return true;
    }

    @Override
    public PlayerTypes.MusicService getMusicService() {
        return PlayerTypes.MusicService.VTUNER_PODCAST;
    }

    @Override
    public boolean canSeek() {
        return true;
    }

    @Override
    public boolean canGroup() {
        return true;
    }

    @Override
    public boolean canSkipNext() {
        return false;
    }

    @Override
    public boolean canSkipPrevious() {
        return false;
    }

    private static class InstanceHolder {
        private static final PodcastPlayer instance = new PodcastPlayer();
    }
}
