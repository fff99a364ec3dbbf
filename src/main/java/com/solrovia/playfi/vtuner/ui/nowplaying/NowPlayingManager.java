package com.solrovia.playfi.vtuner.ui.nowplaying;

import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * The zone vTuner's Now Playing screens act on.
 */
class NowPlayingManager {

    private NowPlayingManager() {
    }

    static SpeakerEnums.ZoneLayout getCurrentMedia() {
        return PlayFiController.getInstance().getZone();
    }
}
