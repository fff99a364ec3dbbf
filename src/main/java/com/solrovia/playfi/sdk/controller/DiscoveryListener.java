package com.solrovia.playfi.sdk.controller;

/**
 * Listener of the update and restart messages the speakers send.
 */
public interface DiscoveryListener {

    /**
     * A device answered an update recovery request.
     */
    void onRecoveryStatus(String deviceId, String status);

    /**
     * New update status is on its way.
     */
    void onUpdateRequest();

    /**
     * A device reported its update status.
     */
    void onUpdateStatus(String deviceId, String status);

    /**
     * A device is restarting after a restart request.
     */
    void onRebootResponse(String deviceId);
}
