package com.solrovia.playfi.sdk.dropbox;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlaybackReporter;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * Dropbox's delegate with the player: what the player asks of Dropbox when a zone plays its
 * files (previous, next, restart, stop) is handed to DropboxPlayer.
 */
class ChannelMetadata implements PlaybackReporter {

    private static final ChannelMetadata INSTANCE = new ChannelMetadata();

    private final DropboxPlayer player = DropboxPlayer.getInstance();

    static ChannelMetadata getInstance() {
        return INSTANCE;
    }

    private ChannelMetadata() {
    }

    /** Another source took the zone: the track list is dropped. */
    @Override
    public void stop() {
        player.setTracks(null);
        player.setCurrentTrack(null);
        player.setPosition(-1);
    }

    @Override
    public boolean play(boolean previous, SpeakerEnums.ZoneLayout zone) {
        return player.playCurrent(previous, zone);
    }

    @Override
    public boolean playNext(boolean isPlay, SpeakerEnums.ZoneLayout zone) {
        return player.playNext(isPlay, zone);
    }

    @Override
    public boolean playWithOptions(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout zone, boolean forcePlay) {
        return player.playFromListOrCurrent(service, zone, forcePlay);
    }

    @Override
    public boolean restart(boolean isPlay, SpeakerEnums.ZoneLayout zone) {
        return player.playOrStop(isPlay, zone);
    }
}
