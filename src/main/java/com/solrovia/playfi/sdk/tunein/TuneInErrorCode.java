package com.solrovia.playfi.sdk.tunein;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * This enum is used for listing all the error codes that can come from the TuneIn SDK
 */

public enum TuneInErrorCode {
    /**
     * The transport codes (6, 7, 28, 35, 55, 56) follow libcurl's numbering. handleError folds
     * them all into OPERATION_TIMED_OUT.
     */
    OPERATION_TIMED_OUT(28),

    SSL_ERROR(35),

    //Android specific error code
    PLAYFI_QOBUZ_DATABASE_OPEARATION_FAILED(100),     //PlayFi-TuneIn: Database operation failed

    //TUNEIN REQUEST ERROR CODE
    PLAYFI_TUNEIN_REQ_ERROR_OK(200),           //!< Server OK HTTP ERROR CODE #200.
    PLAYFI_TUNEIN_REQ_ERROR_BAD_REQ(400),     //!< Bad request HTTP ERROR CODE #400.
    PLAYFI_TUNEIN_REQ_ERROR_UNAUTH(401),      //!< Not authorized HTTP ERROR CODE #401.
    PLAYFI_TUNEIN_REQ_ERROR_FAILED(402),      //!< Request failed HTTP ERROR CODE #402.
    PLAYFI_TUNEIN_REQ_ERROR_NOT_FIND(404),    //!< Not found HTTP ERROR CODE #404.
    PLAYFI_TUNEIN_REQ_ERROR_SERV_ERR(500),    //!< Server Error HTTP ERROR CODE #500


    //TUNEIN RESULTANT STRING
    PLAYFI_RESULTANT_OBJECT_NULL(-102),
    PLAYFI_RESULTANT_STRING_NULL(-101),


    //TUNEIN SERVER
    PLAYFI_TUNEIN_CLASS_NOT_FOUND(-100),       //!< Java class not found
    PLAYFI_TUNEIN_DATA_NULL_FOUND(-99),        //!< Data received from java is null
    PLAYFI_TUNEIN_INVALID_REQUEST(-98),        //!< Invalid Request
    PLAYFI_TUNEIN_JSON_ERROR(-97),             //!< Response String is not in Json format.
    PLAYFI_TUNEIN_RESPONSE_ERROR(-96),         //!< Received response is null or not valid.
    PLAYFI_TUNEIN_OUTOF_MEMORY(-95),           //!< Out of memory.
    PLAYFI_TUNEIN_INVALID_PARAMS(-94),         //!< Invalid parameters passed.
    PLAYFI_TUNEIN_RESULTANT_STRING_NULL(-93),  //!< Converted Resultant string is null.
    PLAYFI_TUNEIN_RESULTANT_OBJECT_NULL(-92),  //!< Resultant object is null.
    PLAYFI_TUNEIN_CHECK_API_CALLING_SEQUENCE(-91), //!< APIs were called in the wrong sequence.

    PLAYFI_TUNEIN_SUCCESS(0), //!< Success

    //Curl error codes
    CURL_COULDNT_RESOLVE_HOST(6),
    CURL_COULDNT_CONNECT(7),
    CURL_SEND_ERROR(55),
    CURL_RECV_ERROR(56),

    //TuneIn playback error
    PLAYBACK_ERROR(1001);


    /**
     * Codes must stay unique: a repeated code overwrites the earlier entry here, and fromCode
     * would then return only the last constant with that code.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, TuneInErrorCode> codeMap;

    static {
        codeMap = new HashMap<>();
        for (TuneInErrorCode errorCode : TuneInErrorCode.values()) {
            codeMap.put(errorCode.getCode(), errorCode);
        }
    }

    private final int code;

    TuneInErrorCode(int code) {
        this.code = code;
    }

    /**
     * An unmapped code throws IllegalArgumentException rather than returning null.
     */
    protected static TuneInErrorCode fromCode(int code) {
        TuneInErrorCode errorCode = codeMap.get(code);
        if (errorCode != null) {
            return errorCode;
        }
        throw new IllegalArgumentException("Unknown enum value : " + code);
    }

    int getCode() {
        return code;
    }
}
