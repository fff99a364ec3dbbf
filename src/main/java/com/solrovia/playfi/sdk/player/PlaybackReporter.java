/*
 * Declares what a zone's Dropbox player must answer: stop, play from the start or not, skip
 * forward, restart, and start with a given service. It has no shuffle or repeat calls.
 */
package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * The Dropbox player a zone holds, registered through PlayerManager.invokeCommand.
 */
public interface PlaybackReporter {

    void stop();

    boolean play(boolean fromStart, SpeakerEnums.ZoneLayout zone);

    boolean playNext(boolean isPlay, SpeakerEnums.ZoneLayout zone);

    boolean playWithOptions(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout zone, boolean useDelegate);

    boolean restart(boolean isPlay, SpeakerEnums.ZoneLayout zone);
}
