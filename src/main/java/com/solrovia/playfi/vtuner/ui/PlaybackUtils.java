package com.solrovia.playfi.vtuner.ui;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What a zone is playing, as vTuner's screens ask it.
 */
public class PlaybackUtils {

    private PlaybackUtils() {
    }

    public static PlayerTypes.MusicService getMusicService(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().getMediaType(zone);
    }

    /** Whether the zone is playing. */
    public static boolean isVTunerSource(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().isPlaying(zone);
    }

    /** Whether the zone is stopped. */
    public static boolean isPlayingNonStandard(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().isStopped(zone);
    }
}
