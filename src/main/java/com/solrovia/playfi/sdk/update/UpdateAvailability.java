package com.solrovia.playfi.sdk.update;

/**
 * Whether the speakers of a surround setup can be updated.
 */
public enum UpdateAvailability {
    NO_UPDATE,
    UPDATE,
    UPDATE_NOT_SUPPORTED
}
