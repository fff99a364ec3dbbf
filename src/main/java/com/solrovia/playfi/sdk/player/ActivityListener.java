/*
 * Declares what a zone's DLNA player must answer: stop, step back or forward, start with a given
 * service, and read or switch shuffle and repeat.
 */
package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * The DLNA player a zone holds, registered through PlayerManager.invokeCommand.
 */
public interface ActivityListener {

    void stop();

    boolean playPrevious(boolean stepBack, SpeakerEnums.ZoneLayout zone);

    boolean playNext(SpeakerEnums.ZoneLayout zone);

    boolean playWithOptions(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout zone, boolean useDelegate);

    RepeatMode getRepeatMode();

    boolean isShuffleEnabled();

    /**
     * Returns nothing; the new state is read back through isShuffleEnabled or getRepeatMode.
     */
    void toggleShuffle();

    void toggleRepeat();
}
