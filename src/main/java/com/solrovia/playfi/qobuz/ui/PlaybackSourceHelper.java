package com.solrovia.playfi.qobuz.ui;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What a zone plays, as the Qobuz screens ask it: whether it is stopped, playing or paused, and
 * from which service.
 */
final class PlaybackSourceHelper {

    private PlaybackSourceHelper() {
    }

    static boolean isIdle(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().isStopped(zone);
    }

    static boolean isActive(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().isPlaying(zone) || PlayerManager.getInstance().isPaused(zone);
    }

    static PlayerTypes.MusicService getMusicService(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().getMusicService(zone);
    }
}
