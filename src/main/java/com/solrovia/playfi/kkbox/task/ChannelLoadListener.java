package com.solrovia.playfi.kkbox.task;

/**
 * Notified when a {@link ChannelLoadTask} has finished.
 */
public interface ChannelLoadListener {
    /**
     * Called by ChannelLoadTask after its result broadcast, whether the channel started or not.
     */
    void onComplete();
}
