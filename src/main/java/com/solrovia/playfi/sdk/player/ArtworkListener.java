package com.solrovia.playfi.sdk.player;

import android.graphics.Bitmap;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * This callback will be called whenever an updated album art bitmap has been found for a {@link SpeakerEnums.ZoneLayout ZoneLayout}.
 */
public interface ArtworkListener {
    /**
     * This is an event fired by the underlying SDK when the artwork for a particular music service + playback instance is ready
     * for use / retrieval.
     *
     * @param layout        The {@link SpeakerEnums.ZoneLayout zoneLayout} which the event occurred on
     * @param musicService  The {@link PlayerTypes.MusicService musicService} which the event occurred on
     * @param bitmap        The {@link Bitmap bitmap} of the current track's album artwork
     * @param loadedFromUrl Whether the {@link Bitmap bitmap} was loaded from a URL
     */
    void onArtworkReady(SpeakerEnums.ZoneLayout layout, PlayerTypes.MusicService musicService, Bitmap bitmap, boolean loadedFromUrl);
}
