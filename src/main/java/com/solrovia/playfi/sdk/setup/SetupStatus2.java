package com.solrovia.playfi.sdk.setup;

/**
 * Step of one new speaker's setup: the phone joins the speaker's own network, checks its setup
 * page, sends it the home network, then moves on.
 */
public enum SetupStatus2 {
    WAITING_TO_CONNECT,
    CONNECTING_TO_DEVICE,
    CONNECTED_TO_DEVICE,
    SENDING_WIFI_DATA,
    COMPLETED,
    FAILURE
}
