package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Use this interface to receive playback state changes from the PlayFi player.
 * For more info about these events see {@link PlaybackConstants.PlaybackEvent PlaybackEvent}.
 */
public interface EventListener {

    /**
     * A playback state update  has occurred
     *
     * @param layout        The {@link SpeakerEnums.ZoneLayout zoneLayout} which the event occurred on
     * @param musicService  The {@link PlayerTypes.MusicService musicService} which the event occurred on
     * @param playbackEvent The {@link PlaybackConstants.PlaybackEvent PlaybackEvent} that occurred
     */
    void onEvent(SpeakerEnums.ZoneLayout layout, PlayerTypes.MusicService musicService, PlaybackConstants.PlaybackEvent playbackEvent);
}
