package com.solrovia.playfi.amazon.ui.nowplaying;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * The zone the Amazon now playing screens act on: the app's active zone.
 */
final class NowPlayingManager {

    private NowPlayingManager() {
    }

    static SpeakerEnums.ZoneLayout getCurrentZone() {
        return ApplicationSingleton.getInstance().getActiveZone();
    }
}
