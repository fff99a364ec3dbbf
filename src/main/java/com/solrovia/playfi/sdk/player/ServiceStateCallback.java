package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * This {@link ServiceStateCallback ServiceStateCallback} interface provides callback events to play/enqueue services.
 * These callbacks are associated with the playback listener {@link PlaybackListener2 PlaybackListener2}.
 */
@Deprecated
public interface ServiceStateCallback extends PlaybackListener2 {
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

    boolean playNext(PlayerTypes.MusicService source, boolean isPlay, SpeakerEnums.ZoneLayout layout);

    boolean restart(PlayerTypes.MusicService source, boolean isPlay, SpeakerEnums.ZoneLayout layout);

    boolean playWithOptions(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout, boolean useDelegate);
}
