package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Receives errors that occur during music playback on external services.
 */
public interface ErrorListener {
      /**
      * This is an event fired by the underlying SDK when an error occurs. Any update necessary when errors take
      * place through playback should take place in this method, e.g., logging specific error codes.
      *
      * @param layout         The {@link SpeakerEnums.ZoneLayout zoneLayout} which the event occurred on
      * @param musicService   The {@link PlayerTypes.MusicService musicService} which the event occurred on
      * @param playbackError  The {@link PlaybackConstants.MediaError mediaError} which was on playback
      */
      void onError(SpeakerEnums.ZoneLayout layout, PlayerTypes.MusicService musicService, PlaybackConstants.MediaError playbackError);
}
