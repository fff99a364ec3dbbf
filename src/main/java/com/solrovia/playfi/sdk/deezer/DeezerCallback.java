package com.solrovia.playfi.sdk.deezer;

/**
 * Told when the track list it asked to follow has been replaced by a new playback.
 */
public interface DeezerCallback {
    void onComplete();
}
