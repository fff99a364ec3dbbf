package com.solrovia.playfi.sdk.googleplaymusic;

/**
 * Outcome of a Google Play Music request.
 */
public enum GooglePlayErrorType {
    SUCCESS,
    LOGIN_FAILED,
    INVALID_SECOND_FACTOR,
    NO_REGISTERED_DEVICES_ID,
    AUTHERROR_RELOGIN,
    CONNECTION_TIMEOUT
}
