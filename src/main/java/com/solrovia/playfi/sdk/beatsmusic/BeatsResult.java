package com.solrovia.playfi.sdk.beatsmusic;

/**
 * The outcome of a Beats call: SUCCESS, or what went wrong.
 */
public enum BeatsResult {
    SUCCESS,
    PLAYFI_BEATS_INVALID_CREDENTIAL,
    PLAYFI_BEATS_NOT_LOGGED_IN,
    PLAYFI_BEATS_NO_STREAMING_RIGHTS,
    PLAYFI_BEATS_NOT_FOUND,
    PLAYFI_BEATS_REQUEST_FAILED,
    PLAYFI_BEATS_NETWORK_ERROR,
    PLAYFI_BEATS_DATABASE_OPEARATION_FAILED
}
