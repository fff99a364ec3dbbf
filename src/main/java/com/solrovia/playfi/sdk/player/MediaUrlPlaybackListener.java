package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * This interface is used to manage data/controls/updates of a music player.
 */
public interface MediaUrlPlaybackListener extends MediaUrlChecker, PlaybackListener2 {

    /**
     * Start an audio stream.
     *
     * @param mediaService MusicService of requested track.
     * @param zone <b>ZoneLayout:</b> Zone of requested track.
     *
     * @return <b>boolean:</b> Playback status.
     */
    boolean play(PlayerTypes.MusicService mediaService, SpeakerEnums.ZoneLayout zone);

    /**
     * Starts a Track Stream from a MusicService.
     *
     * @param service <b>MusicService:</b> MusicService hosting the Track Stream.
     * @param zone <b>ZoneLayout:</b> Zone where the Track Stream should be started.
     * @param force <b>boolean:</b> True to force the player to start.
     *
     * @return <b>boolean:</b> True if it started.
     */
    boolean playWithOptions(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout zone, boolean force);

    /**
     * Changes the state of the zone.
     *
     * @param value <b>boolean:</b> Whether to start or stop.
     * @param service <b>MusicService:</b> The service associated with the zone.
     * @param forZone <b>ZoneLayout:</b> The zone to change.
     *
     * @return <b>boolean:</b> True if the operation is valid.
     */
    boolean setPlaybackState(PlayerTypes.MusicService service, boolean value, SpeakerEnums.ZoneLayout forZone);

}
