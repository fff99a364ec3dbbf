package com.solrovia.playfi.sdk.kkbox;

/**
 * The outcome of a KKBox call.
 */
public enum ErrorCode {
    SUCCESS,
    CONNECTION_TIMEOUT,
    UNKNOWN_NETWORK_EXCEPTION,
    UNKNOWN_ERROR,
    ACCOUNT_DOES_NOT_EXIST,
    WRONG_PASSWORD,
    NON_SERVICE_AREA,
    SERVER_BUSY,
    EXCEPTION_HANDLING_LOGIN_FAILED
}
