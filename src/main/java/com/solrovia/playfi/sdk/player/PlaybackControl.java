package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * This interface is used to manage data/controls/updates of a music player.
 */
@Deprecated
public interface PlaybackControl {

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
     * Determines if the service can play on the zone.
     *
     * @param service     <b>MusicService:</b> The service which wishes to play.
     * @param zone        <b>ZoneLayout:</b> Desired zone for playback.
     * @param needsPlayer <b>boolean:</b> If true, the client needs a player.
     * @return <b>boolean:</b> True if the service can play.
     */
    boolean canPlayType(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout zone, boolean needsPlayer);

    /**
     * Starts the zone.
     *
     * @param recurse <b>boolean:</b> Whether the operation should continue recursively.
     * @param zone    <b>ZoneLayout:</b> The zone to start.
     * @return <b>boolean:</b> True if it started.
     */
    boolean startZone(boolean recurse, SpeakerEnums.ZoneLayout zone);

    /**
     * Resets all zones.
     */
    void reset();

    /**
     * Stops all zones.
     */
    void stop();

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
