package com.solrovia.playfi.sdk.controller;

/**
 * Listener of a multi-room session.
 */
public interface SessionListener {

    /**
     * @param masterVolumeAvailabilityReason why the master volume is or is not available
     */
    void onSessionUpdated(String masterVolumeAvailabilityReason);
}
