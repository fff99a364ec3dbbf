package com.solrovia.playfi.sdk.controller;

/**
 * Listener of the speaker levels of a rear channel setup.
 */
public interface Command {

    void onLevelChanged(RearInfo setup, String deviceId);
}
