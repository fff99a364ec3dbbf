package com.solrovia.playfi.sdk.setup;

/**
 * State of the phone's own test of a hidden network.
 */
public enum SetupStatus {
    NOT_TESTING,
    CONNECTING,
    SUCCESS,
    FAILURE
}
