/*
 * Callback interface with one no-argument method that is called for playback events.
 */
package com.solrovia.playfi.sdk.tidal;

public interface PlaybackListener {
    void onPlaybackEvent();
}
