package com.solrovia.playfi.qobuz.ui.refresh;

/**
 * Told when a play task has finished, with whether playback started.
 */
public interface PlaybackCallback {

    void onPlayResult(boolean success);
}
