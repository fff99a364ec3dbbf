package com.solrovia.playfi.sdk.googleplaymusic;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.OpenChannel;
import com.solrovia.playfi.sdk.player.PlayerAdapter;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * The player's Google Play Music delegate (its PlayerAdapter slot), handing each request to the
 * client singleton, and what the player offers for Google Play Music tracks.
 */
class GooglePlayPlayer extends OpenChannel implements PlayerAdapter {

    private static class InstanceHolder {
        private static final GooglePlayPlayer INSTANCE = new GooglePlayPlayer();
    }

    private final GooglePlayMusicSingleton client = GooglePlayMusicSingleton.getInstance();

    private GooglePlayPlayer() {
        super(PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA);
    }

    static GooglePlayPlayer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /** Another source took the zone: the queue and current track are dropped. */
    @Override
    public void stop() {
        client.clearState();
    }

    /** Previous: true steps back a track, false starts the current one again. */
    @Override
    public boolean play(boolean fromStart, ZoneLayout zone) {
        return client.playPrevious(fromStart, zone);
    }

    @Override
    public boolean playNext(boolean isPlay, ZoneLayout zone) {
        return client.playNext(isPlay, zone);
    }

    @Override
    public boolean playWithOptions(PlayerTypes.MusicService service, ZoneLayout zone, boolean useDelegate) {
        return client.playFromSource(service, zone, useDelegate);
    }

    /** After a reconnect: the current track again. */
    @Override
    public boolean restart(boolean isPlay, ZoneLayout zone) {
        return client.playPrevious(isPlay, zone);
    }
}
