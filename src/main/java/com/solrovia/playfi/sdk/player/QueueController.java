package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * An implementation of this interface will be notified when the registered service requests that track path information
 * be enqueued on Devices.
 */
@Deprecated
public interface QueueController {

    /**
     * Enqueue a track
     *
     * @param layout
     *           layout to enqueue on
     * @return
     *           whether track was successfully enqueued
     */
    boolean enqueue(SpeakerEnums.ZoneLayout layout);

    /**
     * Enqueue a multiple track
     *
     *@param musicService
     *           service to enqueue
     * @param layout
     *           layout to enqueue on
     * @param atFrontOfQueue
     *           whether track should be added to the front of the queue
     * @return  whether track was successfully enqueued
     */    boolean enqueueWithOptions(PlayerTypes.MusicService musicService, SpeakerEnums.ZoneLayout layout, boolean atFrontOfQueue);

    /**
     * Flush preloaded tracks from queue.
     */
    void clearQueue();

    /**
     * Remove the track from queue for the given layout.
     *
     * @param layout
     *           layout to remove from
     * @return
     *           Whether the track was successfully removed
     */
    boolean remove(SpeakerEnums.ZoneLayout layout);

    /**
     * Skip to the next track
     */
    void skip();

    /**
     * Returns whether or not the given layout currently has a track in the queue.
     *
     * @param layout
     *           layout to check for
     * @return  whether given layout currently has a track in queue
     */
    boolean contains(SpeakerEnums.ZoneLayout layout);

    boolean play(SpeakerEnums.ZoneLayout layout);

    boolean playNext(SpeakerEnums.ZoneLayout layout);

    boolean playWithOptions(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout, boolean useDelegate);

    boolean restart(SpeakerEnums.ZoneLayout layout);
}
