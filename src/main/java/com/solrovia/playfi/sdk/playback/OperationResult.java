package com.solrovia.playfi.sdk.playback;

/**
 * The outcome of a QQ Music call.
 */
public enum OperationResult {
    SUCCESS,
    QQMUSIC_UNAVAILABLE,
    INTERNAL_ERROR,
    CONNECTION_TIMEOUT,
    QQMUSIC_DATABASE_OPEARATION_FAILED
}
