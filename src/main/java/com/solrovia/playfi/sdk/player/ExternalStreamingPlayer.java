package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * The external streaming player a zone holds, registered through PlayerManager.invokeCommand.
 */
public interface ExternalStreamingPlayer extends PlaybackListener2 {

    boolean canPlay(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout zone);

    boolean playNext(PlayerTypes.MusicService service, boolean isPlay, SpeakerEnums.ZoneLayout zone);

    boolean prepareNext(PlayerTypes.MusicService service, boolean isPlay, SpeakerEnums.ZoneLayout zone);

    boolean playWithOptions(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout, boolean useDelegate);

    /** Previous: the track before (true) or the current track again (false). */
    boolean setPlaybackState(PlayerTypes.MusicService service, boolean previous, SpeakerEnums.ZoneLayout zone);
}
