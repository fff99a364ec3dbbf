package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Interface for receiving playback state changes from the Player.
 */
@Deprecated
public interface PlaybackSourceListener extends PlaybackListener2 {

    /**
     * Play an instance of MusicContent on zone(s). This Device has a PlaybackSource
     * which belongs to the music service that initiated playback.
     *
     * @param device
     *        Device with PlaybackSource that is used for playback priority.
     * @param layout
     *        ZoneLayout specifying which zones to play on.
     * @return True if playback request was executed successfully.
     */
    public boolean playFromSource(Device device, SpeakerEnums.ZoneLayout layout);

    /**
     * Play an instance of MusicContent on zone(s). If <shuffle> is true, shuffle the playback queue.
     *
     * @param musicService
     *        Music service to play.
     * @param layout
     *        ZoneLayout specifying which zones to play on.
     * @param shuffleMode
     *        Boolean specifying whether the playback queue should be shuffled.
     * @return True if playback request was executed successfully.
     */
    public boolean playWithOptions(PlayerTypes.MusicService musicService, SpeakerEnums.ZoneLayout layout, boolean shuffleMode);

    /**
     * Returns true if current track being played is the one associated with the layout
     *
     * @param layout
     *        {@link SpeakerEnums.ZoneLayout ZoneLayout} to check for
     * @return Whether the given layout is playing now.
     */
    public boolean isCurrent(SpeakerEnums.ZoneLayout layout);

    /**
     * Returns whether there is a next track for the service
     */
    public boolean hasNext();

    /**
     * Configure repeat mode
     *
     * @param repeat
     *        Boolean representing true (repeat all) or false (stop).
     */
    public void setRepeat(boolean repeat);

    boolean canSkip(Device device, SpeakerEnums.ZoneLayout layout);

    boolean playNext(PlayerTypes.MusicService musicService, boolean isPlay, SpeakerEnums.ZoneLayout layout);

    boolean prepareRestart(SpeakerEnums.ZoneLayout layout);
}
