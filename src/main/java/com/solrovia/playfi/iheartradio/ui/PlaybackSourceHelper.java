package com.solrovia.playfi.iheartradio.ui;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What a zone is playing, as iHeartRadio's activity asks it.
 */
public class PlaybackSourceHelper {

    private PlaybackSourceHelper() {
    }

    public static PlayerTypes.MusicService getMediaType(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().getMediaType(zone);
    }
}
