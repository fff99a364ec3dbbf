package com.solrovia.playfi.sdk.qobuz;

/**
 * Told on the main thread when the Qobuz session has been released.
 */
public interface QobuzStateListener {

    void onReleased();
}
