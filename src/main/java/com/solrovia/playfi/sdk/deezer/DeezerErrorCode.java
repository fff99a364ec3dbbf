package com.solrovia.playfi.sdk.deezer;

/**
 * Outcome codes of Deezer calls: transport (LIBCURLE_*), request and answer errors, and the
 * service's own rules. getValue() is the code the Deezer web API uses for the error where it has one.
 */
public enum DeezerErrorCode {
    PLAYFI_DEEZER_SUCCESS(0),
    PLAYFI_DEEZER_EXCEPTION(-1),
    PLAYFI_DEEZER_INVALID_CREDENTIAL(-2),
    PLAYFI_DEEZER_INVALID_PARAMS(-3),
    PLAYFI_DEEZER_INVALID_REQUEST(-4),
    PLAYFI_DEEZER_JSON_ERROR(-5),
    PLAYFI_DEEZER_PARAMETER_ERROR(-6),
    PLAYFI_DEEZER_RESPONSE_ERROR(-7),
    PLAYFI_DEEZER_REQ_ERROR_FAILED(-8),
    PLAYFI_DEEZER_REQ_ERROR_NOT_MODIFIED(-9),
    PLAYFI_DEEZER_REQ_ERROR_BAD_REQ(-10),
    PLAYFI_DEEZER_REQ_ERROR_EMPTY_REPLY_FROM_SERVER(-11),
    PLAYFI_DEEZER_ARTIST_NO_RADIO(-12),
    PLAYFI_DEEZER_HOURLY_SKIP_LIMIT_REACHED(-13),
    PLAYFI_DEEZER_QUERY_INVALID_ERROR(600),
    PLAYFI_DEEZER_TOKEN_INVALID_ERROR(300),
    PLAYFI_DEEZER_DATA_NOT_FOUND_ERROR(800),
    LIBCURLE_COULDNT_RESOLVE_HOST(6),
    LIBCURLE_OPERATION_TIMEDOUT(28),
    LIBCURLE_SSL_CONNECT_ERROR(35);

    private final int value;

    DeezerErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
