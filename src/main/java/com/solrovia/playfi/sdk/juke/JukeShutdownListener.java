package com.solrovia.playfi.sdk.juke;

/**
 * Told when the Juke layer is released.
 */
public interface JukeShutdownListener {
    void onShutdown();
}
