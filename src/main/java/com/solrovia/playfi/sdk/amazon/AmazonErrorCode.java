package com.solrovia.playfi.sdk.amazon;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the integer codes reported by the native layer. The values fall into groups: zero and small
 * positive network codes, HTTP-style 200–500 codes, and negative SDK codes.
 */
public enum AmazonErrorCode {
    // internal error code
    UNKNOWN_ERROR(-1),

    // network error codes
    SUCCESS(0),

    /* couldn't resolve host name */
    COULD_NOT_RESOLVE_HOST(6),

    /* couldn't connect */
    CONNECTION_FAILED(7),

    /* the timeout time was reached */
    OPERATION_TIMED_OUT(28),

    /* something was wrong when connecting with SSL */
    SSL_ERROR(35),

    // server request error codes

    // Success
    AMAZON_REQ_ERROR_OK(200),

    // Bad request
    AMAZON_REQ_ERROR_BAD_REQ(400),

    // Unauthorized
    AMAZON_REQ_ERROR_UN_AUTH(401),

    // Request failed
    AMAZON_REQ_ERROR_FAILED(402),

    // Forbidden
    AMAZON_REQ_ERROR_FORBIDDEN(403),

    // Requested entity not found
    AMAZON_REQ_ERROR_NOT_FIND(404),

    // Wrong request HTTP method
    AMAZON_REQ_METHOD_NOT_ALLOWED(405),

    // Internal server error
    AMAZON_REQ_ERROR_SERVER_ERR(500),


    // SDK error code

    // browse request failed
    PLAYFI_AMAZON_BROWSE_REQUEST_FAILED(-1),
    // invalid login credential
    PLAYFI_AMAZON_INVALID_CREDENTIAL(-101),
    // request with invalid input
    PLAYFI_AMAZON_INVALID_PARAMS(-102),
    // out of memory
    PLAYFI_AMAZON_OUT_OF_MEMORY(-103),
    // a basic error code indicates a response error
    PLAYFI_AMAZON_RESPONSE_ERROR(-104),
    // JSON error, indicating malformatted response
    PLAYFI_AMAZON_JSON_ERROR(-105),
    // invalid request
    PLAYFI_AMAZON_INVALID_REQUEST(-106),
    // invalid nation
    PLAYFI_AMAZON_INVALID_NATION(-107),
    // not logged in
    PLAYFI_AMAZON_NOT_LOGGED_IN(-108),
    // not initialized yet
    PLAYFI_AMAZON_NOT_INIT(-109),
    // java class is not found
    PLAYFI_AMAZON_JAVA_CLASS_NOT_FOUND(-110),
    // authentication required
    PLAYFI_AMAZON_AUTHENTICATION_REQUIRED(-111),
    // track has expired and cannot be played
    PLAYFI_AMAZON_TRACK_EXPIRED(-112),
    // server is unavailable
    PLAYFI_AMAZON_SERVER_UNAVAILABLE(-113),
    // error code returned when base url has been changed
    PLAYFI_AMAZON_BASEURL_CHANGED(-114);

    private final int value;

    /**
     * Filled in the static block because an enum constructor may not touch the enum's own static
     * fields.
     */
    private static final Map<Integer, AmazonErrorCode> codesByValue = new HashMap<>();

    static
    {
        // Constants are visited in declaration order and a later put replaces an earlier one. Two
        // constants share -1, so the map keeps PLAYFI_AMAZON_BROWSE_REQUEST_FAILED for that value.
        for (AmazonErrorCode errorCode : AmazonErrorCode.values())
            codesByValue.put(errorCode.getValue(), errorCode);
    }

    AmazonErrorCode(int value) {
        this.value = value;
    }
    static AmazonErrorCode fromValue(int value) {
        // Values not in the map fall back to UNKNOWN_ERROR. Because of the shared key,
        // fromValue(-1) returns PLAYFI_AMAZON_BROWSE_REQUEST_FAILED rather than UNKNOWN_ERROR.
        return (codesByValue.get(value) != null) ? codesByValue.get(value) : UNKNOWN_ERROR;
    }

    int getValue() {
        return value;
    }
}
