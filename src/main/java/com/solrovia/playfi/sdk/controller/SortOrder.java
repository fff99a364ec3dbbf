package com.solrovia.playfi.sdk.controller;

/**
 * Order (and selection) of a device list.
 */
public enum SortOrder {
    DEFAULT,
    ALPHABETICAL,
    CONNECTED_TO_ZONE
}
