package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Interface for receiving play back state changes from the PlayFi player.
 */
public interface PlaybackListener2 {
    /**
     * A playback state change occurred while playing external streaming content
     *
     * @param service   The music service the state changed for
     * @param state     The state of playback when the state changed
     * @param layout    The layout the state changed for
     */
    boolean onStateChanged(PlayerTypes.MusicService service, boolean state, SpeakerEnums.ZoneLayout layout);

    /**
     * Called when all current streams have been stopped
     */
    void onStopped();

    /**
     * A playback state update occurred while playing external streaming content.
     *
     * @param musicService  The music service the state changed for
     * @param state         The updated state of the playback when the state changed
     * @param layout        The layout the state changed for
     * @return              Whether the state was updated
     */
    boolean onStateUpdated(PlayerTypes.MusicService musicService, boolean state, SpeakerEnums.ZoneLayout layout);

    /**
     * Indicates that the current stream has recently completed
     */
    void onCompleted();
}
