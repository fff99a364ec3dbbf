package com.solrovia.playfi.sdk.spotify;

import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.util.Collections;
import java.util.List;

/**
 * Spotify Connect: the Spotify app streams to the speakers itself, so the player only passes the
 * speaker's play, pause and skip controls on; a Spotify track can't be sought from here.
 */
public final class SpotifyManager {
    private static final SpotifyManager INSTANCE = new SpotifyManager();

    private final List<Channel> capabilities = Collections.<Channel>singletonList(new Channel() {
        @Override
        public PlayerTypes.MusicService getMusicService() {
            return PlayerTypes.MusicService.SPOTIFY_MEDIA;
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
            return true;
        }

        @Override
        public boolean isTrackSeekable() {
            return false;
        }

        @Override
        public boolean isAvailable() {
            return true;
        }
    });

    private SpotifyManager() {
    }

    public static SpotifyManager getInstance() {
        return INSTANCE;
    }

    public List<Channel> getCapabilities() {
        return capabilities;
    }
}
