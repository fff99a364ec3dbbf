package com.solrovia.playfi.amazon.ui.nowplaying;

import android.graphics.Bitmap;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;

/**
 * The art and length of the track the Amazon now playing screens show.
 */
final class AlbumArtLoader {

    private AlbumArtLoader() {
    }

    /** The zone's album art; null while there is none. */
    static Bitmap getAlbumArt(boolean nullIsSuccess, SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().getAlbumArt(nullIsSuccess, zone);
    }

    /** The length of the zone's track in seconds; 0 when nothing is loaded. */
    static long getTrackDuration(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().getDuration(zone);
    }
}
