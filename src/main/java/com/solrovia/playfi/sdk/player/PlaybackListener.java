package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Told each time a zone's audio content source is set.
 */
public interface PlaybackListener {

    void onAudioContentSourceChanged(SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService previousSource,
                                     PlayerTypes.MusicService currentSource);
}
