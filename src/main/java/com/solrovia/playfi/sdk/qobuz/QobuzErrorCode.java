package com.solrovia.playfi.sdk.qobuz;

/**
 * Result codes of the Qobuz SDK: transport (libcurl) failures, request failures by their server
 * code, and the SDK's own checks.
 */
public enum QobuzErrorCode {
    PLAYFI_QOBUZ_SUCCESS(0),
    LIBCURLE_OPERATION_TIMEDOUT(-28),
    LIBCURLE_COULDNT_RESOLVE_HOST(-6),
    LIBCURLE_SSL_CONNECT_ERROR(-35),
    PLAYFI_QOBUZ_OPERATION_FAILED(-1),
    PLAYFI_QOBUZ_REQ_ERROR_BAD_REQ(400),
    PLAYFI_QOBUZ_REQ_ERROR_UNAUTH(401),
    PLAYFI_QOBUZ_REQ_ERROR_NOT_FIND(404),
    PLAYFI_QOBUZ_REQ_ERROR_SERV_ERR(500),
    PLAYFI_QOBUZ_REQ_ERROR_EMPTY_REPLY_FROM_SERVER(-52),
    PLAYFI_QOBUZ_REQ_ERROR_FAILED(-2),
    PLAYFI_QOBUZ_INVALID_PARAMS(-3),
    PLAYFI_QOBUZ_INVALID_REQUEST(-4),
    PLAYFI_QOBUZ_INVALID_CREDENTIAL(-5),
    PLAYFI_QOBUZ_PLAYBACK_RESTRICTION(-7),
    PLAYFI_QOBUZ_DATA_NULL_FOUND(-8),
    PLAYFI_QOBUZ_DATABASE_OPEARATION_FAILED(-9);

    private final int code;

    QobuzErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The code of a request error; a code the SDK does not know counts as a failed request. */
    public static QobuzErrorCode fromCode(int code) {
        for (QobuzErrorCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return PLAYFI_QOBUZ_REQ_ERROR_FAILED;
    }
}
