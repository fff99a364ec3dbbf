package com.solrovia.playfi.sdk.setup;

/**
 * The Wi-Fi band of a network: 2.4 GHz or 5 GHz.
 */
public enum Band {
    GHZ_2_4,
    GHZ_5
}
