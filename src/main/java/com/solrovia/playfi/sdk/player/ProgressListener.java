package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * This listener will be invoked on a periodic basis during playback with track-specific data.
 */
public interface ProgressListener {

    /**
     * Event fired on a periodic basis during music playback in supported services.
     *
     * @param layout         The {@link SpeakerEnums.ZoneLayout zoneLayout} which the event occurred on
     * @param musicService   The {@link PlayerTypes.MusicService musicService} which the event occurred on
     * @param currentTime    The current time (in milliseconds)
     * @param durationTime   The total time (in milliseconds)
     */
    void onProgress(SpeakerEnums.ZoneLayout layout, PlayerTypes.MusicService musicService, long currentTime, long durationTime);

}
