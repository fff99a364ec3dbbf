package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Playback control for a single zone.
 */
@Deprecated
public interface ZonePlaybackControl {

    /**
     * Initializes the object.
     */
    void initialize();

    /**
     * Resets a zone.
     *
     * @param zone the zone to reset.
     */
    void resetZone(SpeakerEnums.ZoneLayout zone);

    /**
     * Determines if the device can play on the zone.
     *
     * @param service Device to check.
     * @param zone    <b>ZoneLayout:</b> Zone to check.
     * @return True if it can play.
     */
    boolean canPlay(Device service, SpeakerEnums.ZoneLayout zone);

    /**
     * Starts or resumes playback on a zone.
     * @param mediaService <b>MusicService:</b> MusicService of the track request.
     * @param playableZone <b>ZoneLayout:</b> Player zone to play.
     * @param playWhenReady <b>boolean:</b> Whether the player should play once started.
     * @return <b>boolean:</b> True if the zone was started successfully, false otherwise.
     */
    boolean playWithOptions(PlayerTypes.MusicService mediaService, SpeakerEnums.ZoneLayout playableZone, boolean playWhenReady);

    /**
     * @param apeZone <b>ZoneLayout:</b> Zone to query.
     * @return <b>int:</b> Volume of the zone.
     */
    int getVolume(SpeakerEnums.ZoneLayout apeZone);

    /**
     * Determines if the requested zone is playable.
     *
     * @param zone <b>ZoneLayout:</b> Zone to check.
     * @return <b>boolean:</b> True if the zone is playable.
     */
    boolean isPlayable(SpeakerEnums.ZoneLayout zone);

    int getDuration(SpeakerEnums.ZoneLayout zone);
}
