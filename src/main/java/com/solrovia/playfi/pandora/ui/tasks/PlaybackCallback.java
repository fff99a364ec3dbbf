package com.solrovia.playfi.pandora.ui.tasks;

/**
 * PlaybackCallback is notified when a playback task has completed.
 */

public interface PlaybackCallback {

    /**
     * Called only when a session is active, after the result broadcast.
     */
    void onComplete();
}
