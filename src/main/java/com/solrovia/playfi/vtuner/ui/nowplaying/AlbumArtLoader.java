package com.solrovia.playfi.vtuner.ui.nowplaying;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;

/**
 * The player as vTuner's Now Playing screens use it: commands, state, and a zone's duration,
 * position and seeking in seconds.
 */
class AlbumArtLoader {

    private AlbumArtLoader() {
    }

    static Object dispatch(int command, Object[] arguments) {
        return PlayerManager.getInstance().dispatchCommand(command, arguments);
    }

    static boolean isPlaying(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().isPlaying(zone);
    }

    static boolean isPaused(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().isPaused(zone);
    }

    static int getDuration(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().getPlayDuration(zone);
    }

    static int getPosition(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().getCurrentPosition(zone);
    }

    /** The player seeks through setVolume. */
    static void seekTo(int seconds, SpeakerEnums.ZoneLayout zone) {
        PlayerManager.getInstance().setVolume(seconds, zone);
    }
}
