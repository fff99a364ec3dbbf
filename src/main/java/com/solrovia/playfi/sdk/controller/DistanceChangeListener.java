package com.solrovia.playfi.sdk.controller;

/**
 * Listener of the speaker distances of a rear channel setup.
 */
public interface DistanceChangeListener {

    void onDistanceChanged(RearInfo setup, String deviceId);
}
