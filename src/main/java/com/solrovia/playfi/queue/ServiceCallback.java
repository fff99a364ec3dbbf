package com.solrovia.playfi.queue;

import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * The service a {@link PlayQueue} plays for: it loads one item on a zone and reports the zone's
 * playback state.
 */
public interface ServiceCallback {

    /** Starts the item on the zone. */
    PlayQueueResult playItem(MediaItem item, SpeakerEnums.ZoneLayout zone);

    /** Stops playback on the zone. */
    void stop(SpeakerEnums.ZoneLayout zone);

    /** Elapsed playback time of the zone's current item. */
    int getElapsedTime(SpeakerEnums.ZoneLayout zone);

    /** Whether the zone is playing or ready to play. */
    boolean isActive(SpeakerEnums.ZoneLayout zone);

    /** Whether what the zone plays comes from this service. */
    boolean isCurrentService(SpeakerEnums.ZoneLayout zone);

    /** Whether the zone's playback is stopped. */
    boolean isStopped(SpeakerEnums.ZoneLayout zone);
}
