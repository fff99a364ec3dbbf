package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * This interface is used to manage data/controls/updates of a music player.
 */
@Deprecated
public interface ZoneSourcePlaybackControl extends PlaybackListener2 {


    /**
     * Initializes the object.
     */
    void initialize();

    /**
     * Determines if a zone is active.
     *
     * @param zone <b>ZoneLayout:</b> The zone to check.
     * @return <b>boolean:</b> True if the zone is active.
     */
    boolean isZoneActive(SpeakerEnums.ZoneLayout zone);

    /**
     * Start an audio stream.
     *
     * @param mediaService MusicService of requested track.
     * @param zone         <b>ZoneLayout:</b> Zone of requested track.
     * @return the playback status.
     */
    boolean play(PlayerTypes.MusicService mediaService, SpeakerEnums.ZoneLayout zone);

    /**
     * Starts a Track Stream from a MusicService.
     *
     * @param service <b>MusicService:</b> MusicService hosting the Track Stream.
     * @param zone    <b>ZoneLayout:</b> Zone where the Track Stream should be started.
     * @param force   <b>boolean:</b> True to force the player to start.
     * @return <b>boolean:</b> True if it started.
     */
    boolean playWithOptions(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout zone, boolean force);

    /**
     * Changes the state of the zone.
     *
     * @param value    <b>boolean:</b> Whether to start or stop.
     * @param service <b>MusicService:</b> The service associated with the zone.
     * @param forZone  <b>ZoneLayout:</b> The zone to change.
     * @return <b>boolean:</b> True if the operation is valid.
     */
    boolean setPlaybackState(PlayerTypes.MusicService service, boolean value, SpeakerEnums.ZoneLayout forZone);

    /**
     * Shuts down the object. It has to be initialized again before use.
     */
    void close();

    /**
     * @return <b>boolean:</b> True if the player is ready.
     */
    boolean isReady();


    /**
     * @return <b>RepeatMode:</b> The repeat mode.
     */
    RepeatMode getStatus();


}
