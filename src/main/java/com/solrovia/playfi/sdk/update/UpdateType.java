package com.solrovia.playfi.sdk.update;

/**
 * What a speaker's firmware needs compared with the firmware the app carries.
 */
public enum UpdateType {
    NO_UPDATE,
    UPDATE,
    MANDATORY_UPDATE,
    RECOVERY_UPDATE,
    NO_LONGER_SUPPORTED
}
