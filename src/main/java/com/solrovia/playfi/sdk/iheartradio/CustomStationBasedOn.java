/*
 * Names the three kinds a custom station can be based on.
 */
package com.solrovia.playfi.sdk.iheartradio;

public enum CustomStationBasedOn {
    CUSTOM_ARTIST,
    CUSTOM_TRACK,
    CUSTOM_LIVE
}
