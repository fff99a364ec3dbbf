package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Interface for registering a Service Player in PlayFi Audio Player.
 */
@Deprecated
public interface LegacyServicePlayer extends MediaUrlChecker, PlaybackListener2 {
    /**
     * Plays a {@link PlayerTypes.MusicService MusicService} on the {@link SpeakerEnums.ZoneLayout ZoneLayout}.
     *
     * @param service
     *            The {@link PlayerTypes.MusicService MusicService} to play
     * @param layout
     *            The {@link SpeakerEnums.ZoneLayout ZoneLayout} to play the media on
     * @return Whether the play request was executed successfully
     */
    public boolean play(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout);

    /**
     * Play a MusicService on zone(s). If <shuffle> is true, shuffle the playback queue.
     *
     * @param service     The {@link PlayerTypes.MusicService MusicService} to play
     * @param layout      The {@link SpeakerEnums.ZoneLayout ZoneLayout} to play the media on
     * @param shuffleMode Whether to shuffle the playback queue
     * @return Whether the play request was executed successfully
     */
    boolean playWithOptions(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout, boolean shuffleMode);

    /**
     * Sets the playback state of the specified {@link SpeakerEnums.ZoneLayout ZoneLayout}.
     *
     * @param source
     *        The {@link PlayerTypes.MusicService MusicService} to play
     * @param shuffle
     *        Whether to shuffle the playback queue
     * @param layout
     *        The {@link SpeakerEnums.ZoneLayout ZoneLayout} to play the media on
     * @return
     *        Whether the playback state was successfully updated
     */
    boolean setPlaybackState(PlayerTypes.MusicService source, boolean shuffle, SpeakerEnums.ZoneLayout layout);

    /**
     * Pause playback on zone(s).
     */
    void pause();

    /**
     * Resumes playback.
     */
    void resume();

    /**
     * True if the PlayFi player is currently playing a song.
     *
     * @return True if playing.
     */
    boolean isPlaying();

    /**
     * Gets the {@link RepeatMode RepeatMode}
     * @return {@link RepeatMode RepeatMode} the mode/state.
     */
    RepeatMode getSession();

    boolean canPlay(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout);

    boolean playNext(PlayerTypes.MusicService service, boolean isPlay, SpeakerEnums.ZoneLayout layout);

    boolean isShuffleEnabled();

    void toggleShuffle();

    void toggleRepeat();
}
