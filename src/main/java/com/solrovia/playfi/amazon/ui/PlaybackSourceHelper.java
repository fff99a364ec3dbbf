package com.solrovia.playfi.amazon.ui;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * What a zone plays, as the Amazon screens ask it: the service of its active or prepared track, and
 * whether that is an Amazon track or station.
 */
final class PlaybackSourceHelper {

    private PlaybackSourceHelper() {
    }

    /** The service the zone plays; null when nothing is active or prepared there. */
    static PlayerTypes.MusicService getMusicService(SpeakerEnums.ZoneLayout zone) {
        PlayerManager player = PlayerManager.getInstance();
        return player.isActive(zone) || player.isPrepared(zone) ? player.getMediaType(zone) : null;
    }

    static boolean isAmazonTrackPlaying(SpeakerEnums.ZoneLayout zone) {
        return getMusicService(zone) == PlayerTypes.MusicService.AMAZON_TRACK;
    }

    static boolean isAmazonRadioPlaying(SpeakerEnums.ZoneLayout zone) {
        return getMusicService(zone) == PlayerTypes.MusicService.AMAZON_RADIO;
    }
}
