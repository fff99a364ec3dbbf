package com.solrovia.playfi.sdk.controller;

/**
 * Listener of the results of commands sent to a group of devices (rear channel setups, sessions).
 */
public interface DeviceGroup {

    /**
     * @param result the result of the command
     * @param deviceId the device the result comes from, or the value the command concerned
     */
    void onCommandResult(CommandResult result, String deviceId);
}
