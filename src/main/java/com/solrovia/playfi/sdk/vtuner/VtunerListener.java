package com.solrovia.playfi.sdk.vtuner;

/**
 * Told once when vTuner playback has stopped (set through VtunerFacade.setProvider), to release
 * what the screens hold.
 */
public interface VtunerListener {
    void release();
}
