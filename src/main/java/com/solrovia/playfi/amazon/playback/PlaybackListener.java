package com.solrovia.playfi.amazon.playback;

/**
 * The tasks call this from onResult whether the load succeeded or failed.
 */
public interface PlaybackListener {
    /**
     * Triggered when a task is complete.
     */
    void onComplete();
}
