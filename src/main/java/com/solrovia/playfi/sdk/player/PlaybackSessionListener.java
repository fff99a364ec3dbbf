package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Methods to handle multiple zone play and queuing functionality.
 */
@Deprecated
public interface PlaybackSessionListener {
    /**
     * Enqueue more songs to the same album or if GD then to the next track
     * @param layout
     *        The Zone the content should be played on
     * @return
     *        If the content was successfully ready for enqueue
     */
    boolean enqueue(SpeakerEnums.ZoneLayout layout);
    /**
     * Enqueue MusicService on a Zone
     * @param musicService
     *        Service to be enqueued
     * @param layout
     *        Zone the MusicService should be enqueued in
     * @param atFront
     *        Whether it should be set on the front of the queue
     * @return
     *        Whether the MusicService was enqueued
     */
    boolean enqueueWithOptions(PlayerTypes.MusicService musicService, SpeakerEnums.ZoneLayout layout, boolean atFront);
    /**
     * Skip Playback to the next set of tracks for the service
     */
    void skip();
    /**
     * Pauses playback in all Speakers
     */
    void pause();
    /**
     * Resumes playback in all Speakers
     */
    void resume();
    /**
     * Ends playback for all zones in the Layout
     */
    void stop();
    /**
     * Returns True if all PlayFi Speakers are playing a music service
     *
     * @return the current playback state
     */
    boolean isPlaying();
    /**
     * Configure whether a MusicService should repeat upon completing or not
     * @param repeat
     *        Whether the Service should repeat or not
     * @param layout
     *        The Zone to apply the setting to
     * @return
     *        whether or not setting repeating was successful
     */
    boolean setShuffle(boolean repeat, SpeakerEnums.ZoneLayout layout);

    /**
     * Get the Current session
     * @return the current session
     */
    RepeatMode getSession();

    boolean play(SpeakerEnums.ZoneLayout layout);

    boolean playNext(boolean isPlay, SpeakerEnums.ZoneLayout layout);

    boolean playWithOptions(PlayerTypes.MusicService musicService, SpeakerEnums.ZoneLayout layout, boolean useDelegate);

    boolean isShuffleEnabled();

    void toggleShuffle();

    void toggleRepeat();
}
