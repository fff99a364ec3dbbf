package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.RepeatMode;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * This {@link ServiceCallback} interface provides callback events to play/enqueue services.
 * These callbacks are associated with the playback listener {@link PlaybackListener2 PlaybackListener2}.
 */
public interface ServiceCallback extends MediaUrlChecker, PlaybackListener2 {

    /**
     * Plays a {@link PlayerTypes.MusicService MusicService} on the {@link SpeakerEnums.ZoneLayout ZoneLayout}.
     *
     * @param service
     *        The {@link PlayerTypes.MusicService MusicService} to play
     * @param layout
     *        The {@link SpeakerEnums.ZoneLayout ZoneLayout} to play the media on
     *
     * @return {@code true} If the call succeeded, {@code false} otherwise
     */
    boolean play(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout);

    /**
     * Sets the playback state of the specified {@link SpeakerEnums.ZoneLayout ZoneLayout}.
     *
     * @param source
     *        The {@link PlayerTypes.MusicService MusicService} to play
     * @param shuffle
     *        Whether to shuffle the playback queue
     * @param layout
     *        The {@link SpeakerEnums.ZoneLayout ZoneLayout} to play the media on
     *
     * @return {@code true} If the call succeeded, {@code false} otherwise
     */
    boolean setPlaybackState(PlayerTypes.MusicService source, boolean shuffle, SpeakerEnums.ZoneLayout layout);

    boolean canPlay(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout);

    boolean playNext(PlayerTypes.MusicService service, boolean isPlay, SpeakerEnums.ZoneLayout layout);

    boolean playWithOptions(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout, boolean useDelegate);

    boolean prepareNext(PlayerTypes.MusicService service, boolean isPlay, SpeakerEnums.ZoneLayout layout);

    boolean restart(PlayerTypes.MusicService service, boolean isPlay, SpeakerEnums.ZoneLayout layout);

    RepeatMode getRepeatMode();

    boolean isShuffleEnabled();

    void toggleShuffle();

    void toggleRepeat();
}
