package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Delegate that gives feedback to audio engines.
 */
@Deprecated
public interface PlaybackEventListener extends MediaUrlChecker, PlaybackListener2 {

    /**
     * Resets a zone.
     * @param zone the zone to reset.
     */
    void resetZone(SpeakerEnums.ZoneLayout zone);

    /**
     * Starts playback on a zone.
     * @param service MusicService.
     * @param apeZone <b>ZoneLayout:</b> Zone to start.
     * @param playWhenReady <b>boolean:</b> Whether the loaded track should be started.
     *
     * @return <b>boolean:</b> True if it started.
     */
    boolean playWithOptions(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout apeZone, boolean playWhenReady);

    /**
     * Determines if a zone is ready.
     *
     * @param apeZone ZoneLayout to check.
     * @return <b>boolean:</b> True if the zone is ready.
     */
    boolean isZoneReady(SpeakerEnums.ZoneLayout apeZone);

    boolean play(SpeakerEnums.ZoneLayout apeZone);

    boolean playNext(SpeakerEnums.ZoneLayout apeZone);

    boolean playNext(PlayerTypes.MusicService service, boolean isPlay, SpeakerEnums.ZoneLayout apeZone);
}
