/*
 * Static pass-throughs to the PlayerManager singleton for a zone's music service, whether it plays
 * and whether it is stopped. The private constructor prevents instances.
 */
package com.solrovia.playfi.tunein.ui;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What a zone is playing, as TuneIn's screens ask it.
 */
public class PlaybackSourceHelper {

    private PlaybackSourceHelper() {
    }

    public static PlayerTypes.MusicService getMusicService(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().getMediaType(zone);
    }

    public static boolean isPlaying(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().isPlaying(zone);
    }

    public static boolean isStopped(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().isStopped(zone);
    }
}
