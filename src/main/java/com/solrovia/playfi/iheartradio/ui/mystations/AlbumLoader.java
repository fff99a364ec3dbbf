package com.solrovia.playfi.iheartradio.ui.mystations;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What a zone is playing, as the My Stations list asks it to mark the playing station.
 */
class AlbumLoader {

    private AlbumLoader() {
    }

    static boolean isPlaying(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().isPlaying(zone);
    }

    static boolean isPaused(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().isPaused(zone);
    }

    static PlayerTypes.MusicService getMusicService(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().getMediaType(zone);
    }
}
