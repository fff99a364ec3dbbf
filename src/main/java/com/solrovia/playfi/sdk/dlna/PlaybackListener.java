package com.solrovia.playfi.sdk.dlna;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * Listener registered with the DLNA engine for playback events.
 */
public interface PlaybackListener {
    /**
     * Receives the zone, the music service and the media error for a playback event reported by
     * the DLNA engine.
     */
    void onPlaybackRequested(SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService service, PlaybackConstants.MediaError error);
}
