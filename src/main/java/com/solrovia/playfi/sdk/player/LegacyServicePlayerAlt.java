package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Interface for registering an alternate Service Player in PlayFi Audio Player.
 * These methods require both the MusicService and the Zone to play the media on.
 */
@Deprecated
public interface LegacyServicePlayerAlt extends PlaybackListener2 {

    /**
     * Plays a {@link PlayerTypes.MusicService MusicService} on the {@link SpeakerEnums.ZoneLayout ZoneLayout}.
     *
     * @param service The {@link PlayerTypes.MusicService MusicService} to play
     * @param layout The {@link SpeakerEnums.ZoneLayout ZoneLayouts} to play the media on.
     * @return whether the Alt play request was executed successfully
     */
    boolean play(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout);

    /**
     * This makes the same request as play, with the flag choosing whether the playback queue is
     * shuffled. It returns whether the request was executed.
     */
    boolean playWithOptions(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout, boolean shuffle);

    /**
     * The shuffle flag comes before the layout here, unlike playWithOptions where it comes last.
     * It returns whether the playback state was updated.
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

    boolean prepareNext(PlayerTypes.MusicService service, boolean isPlay, SpeakerEnums.ZoneLayout layout);

    boolean isShuffleEnabled();

    void toggleShuffle();

    void toggleRepeat();
}
