package com.solrovia.playfi.sdk.tidal;

import java.util.HashMap;
import java.util.Map;

/**
 * Error codes which signify the progress/completion of an operation.
 */
public enum TidalErrorCode {
    /**
     * The operation completed successfully. Corresponds to error code 0.
     */
    SUCCESS(0),
    /**
     * The operation could not resolve host address. Corresponds to error code 6.
     */
    COULDNT_RESOLVE_HOST(6),
    /**
     * Network connection timed out. Corresponds to error code 28.
     */
    NETWORK_TIMEOUT(28),
    /**
     * Network connection not available. Corresponds to error code 35.
     */
    TIDAL_NETWORK_NOT_AVAILABLE(35),
    /**
     * WiFi connection not available. Corresponds to error code 56.
     */
    TIDAL_WIFI_NOT_AVAILABLE(56),
    /**
     * The TIDAL server has successfully completed the requested operation. Corresponds to error code 200.
     */
    TIDAL_REQ_ERROR_OK(200),
    /**
     * TIDAL request error bad request. Corresponds to error code 400.
     */
    TIDAL_REQ_ERROR_BAD_REQ(400),
    /**
     * TIDAL request error auth. Corresponds to error code 401.
     */
    TIDAL_REQ_ERROR_UNAUTH(401),
    /**
     * TIDAL request error failed. Corresponds to error code 402.
     */
    TIDAL_REQ_ERROR_FAILED(402),
    /**
     * TIDAL request error not find. Corresponds to error code 404.
     */
    TIDAL_REQ_ERROR_NOT_FIND(404),
    /**
     * TIDAL request error method not find. Corresponds to error code 405.
     */
    TIDAL_REQ_METHOD_NOT_FIND(405),
    /**
     * TIDAL request error precondition failed. Corresponds to error code 412.
     */
    TIDAL_REQ_PRECONDITION_FAILED(412),
    /**
     * TIDAL request error server error. Corresponds to error code 500.
     */
    TIDAL_REQ_ERROR_SERV_ERR(500),
    /**
     * Problem occured reading from or writing to its database resources. Corresponds to error code -91.
     */
    PLAYFI_TIDAL_DATABASE_OPEARATION_FAILED(-91),
    /**
     * A general non-TIDAL error occurred during the operation. Corresponds to error code -1.
     */
    PLAYFI_TIDAL_OPERATION_FAILED(-1),
    /**
     * The country code was not available. Corresponds to error code -101.
     */
    PLAYFI_TIDAL_COUNTRY_CODE_MISSING(-101),
    /**
     * The resultant string was null. Corresponds to error code -102.
     */
    PLAYFI_TIDAL_RESULTANT_STRING_NULL(-102),
    /**
     * Non-Tidal, PlayFi specific. Invalid credentials were given during a login operation. Corresponds to error code -103.
     */
    PLAYFI_TIDAL_INVALID_CREDENTIAL(-103),
    /**
     * Non-Tidal, PlayFi specific. Invalid parameters were given. Corresponds to error code -104.
     */
    PLAYFI_TIDAL_INVALID_PARAMS(-104),
    /**
     * Out of memory or could not allocate memory. Corresponds to error code -105.
     */
    PLAYFI_TIDAL_OUTOF_MEMORY(-105),
    /**
     * There was a problem with the results return by the TIDAL server. Corresponds to error code -106.
     */
    PLAYFI_TIDAL_RESPONSE_ERROR(-106),
    /**
     * A JSON error occurred. Corresponds to error code -107.
     */
    PLAYFI_TIDAL_JSON_ERROR(-107),
    /**
     * Invalid request. Corresponds to error code -108.
     */
    PLAYFI_TIDAL_INVALID_REQUEST(-108),
    /**
     * Invalid nation. Corresponds to error code -109.
     */
    PLAYFI_TIDAL_INVALID_NATION(-109),
    /**
     * The given credentials have not been logged in. Corresponds to error code -110.
     */
    PLAYFI_TIDAL_NOT_LOGGEDIN(-110),
    /**
     * Not initialized. Corresponds to error code -111.
     */
    PLAYFI_TIDAL_NOT_INIT(-111),
    /**
     * Could not find a Java class. Corresponds to error code -112.
     */
    PLAYFI_TIDAL_JAVA_CLASS_NOT_FOUND(-112),

    /**
     * User does not exist.
     */
    PLAYFI_TIDAL_USER_DOES_NOT_EXIST(-113),

    /**
     * TIDAL incorrect password
     */
    PLAYFI_TIDAL_INCORRECT_PASSWORD(-114),

    /**
     * Session id invalid
     */
    PLAYFI_TIDAL_INVALID_SESSION(-116),

    /**
     * An unknown error with the TIDAL server occurred. Corresponds to error code 999.
     */
    PLAYFI_TIDAL_UNKNOWN_ERROR(999),
    /**
     * Paging error. Corresponds to error code 1001.
     */
    PLAYFI_TIDAL_PAGING_ERROR(1001),
    /**
     * Bad request. Corresponds to error code 1002.
     */
    PLAYFI_TIDAL_BAD_REQUEST(1002),
    /**
     * The HTTP action is not supported for the specified resource. Corresponds to error code 1003.
     */
    PLAYFI_TIDAL_METHOD_NOT_ALLOWED(1003),
    /**
     * URI syntax is invalid. Corresponds to error code 1004.
     */
    PLAYFI_TIDAL_INVALID_URI_SYNTAX(1004),
    /**
     * Missing required parameter. Corresponds to error code 1005.
     */
    PLAYFI_TIDAL_MISSING_PARAMETER(1005),
    /**
     * Could not find entity. Corresponds to error code 2001.
     */
    PLAYFI_TIDAL_ENTITY_NOT_FOUND(2001),
    /**
     * Resource was not found. Corresponds to error code -2002.
     */
    PLAYFI_TIDAL_RESOURCE_NOT_FOUND(-2002),
    /**
     * Username or password is incorrect. Corresponds to error code 3001.
     */
    PLAYFI_TIDAL_USERNAME_OR_PASSWORD_INCORRECT(3001),
    /**
     * Login failed invalid username. Corresponds to error code 3002.
     */
    PLAYFI_TIDAL_SPID_USERNAME_NOT_FOUND(3002),
    /**
     * Facebook user not found. Corresponds to error code 3004.
     */
    PLAYFI_TIDAL_FACEBOOK_USER_NOT_FOUND(3004),
    /**
     * The requested user account is suspended. Corresponds to error code 3006.
     */
    PLAYFI_TIDAL_ACCOUNT_SUSPENDED(3006),
    /**
     * TIDAL token is invalid. Corresponds to error code 3009.
     */
    PLAYFI_TIDAL_INVALID_AUTH_TOKEN(3009),
    /**
     * TIDAL authorization code is invalid. Corresponds to error code 3010.
     */
    PLAYFI_TIDAL_INVALID_AUTH_CODE(3010),
    /**
     * User has no playtime left. Corresponds to error code 4001.
     */
    PLAYFI_TIDAL_USER_HAS_NO_PLAYTIME_LEFT(4001),
    /**
     * Track is available to premium users only. Corresponds to error code 4002.
     */
    PLAYFI_TIDAL_TRACK_IS_PREMIUM_ONLY(4002),
    /**
     * Track is not valid. Corresponds to error code 4005.
     */
    PLAYFI_TIDAL_TRACK_IS_NOT_VALID(4005),
    /**
     * User is currently playing on another client. Corresponds to error code 4006.
     */
    PLAYFI_TIDAL_USER_PLAYING_ON_ANOTHER_CLIENT(4006),
    /**
     * Track is not available in user's geolocation. Corresponds to error code 4007.
     */
    PLAYFI_TIDAL_TRACK_IS_NOT_AVAILABLE_IN_GEO_LOCATION(4007),
    /**
     * User subscription is not valid for the client. Corresponds to error code 5001.
     */
    PLAYFI_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_CLIENT(5001),
    /**
     * User subscription is not valid. Corresponds to error code 5002.
     */
    PLAYFI_TIDAL_NOT_VALID_SUBSCRIPTION(5002),
    /**
     * User subscription is not valid for the requested quality. Corresponds to error code 5003.
     */
    PLAYFI_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_SOUND_QUALITY(5003),
    /**
     * Logged out, session id is not valid. Corresponds to error code 6001.
     */
    PLAYFI_TIDAL_LOGGED_OUT_SESSIONID_NOT_VALID(6001),
    /**
     * Session token invalid. Corresponds to error code 6002.
     */
    PLAYFI_TIDAL_NOT_AUTHORIZED_SESSION_TOKEN_NOT_VALID(6002),
    /**
     * TIDAL token is missing. Corresponds to error code 6003.
     */
    PLAYFI_TIDAL_MISSING_TOKEN(6003),
    /**
     * TIDAL token is invalid. Corresponds to error code 6004.
     */
    PLAYFI_TIDAL_INVALID_TOKEN(6004),
    /**
     * TIDAL session id is missing. Corresponds to error code 6005.
     */
    PLAYFI_TIDAL_MISSING_SESSIONID(6005),
    /**
     * Session not exists. Corresponds to error code 6006.
     */
    PLAYFI_TIDAL_INVALID_SESSIONID(6006),
    /**
     * Session is too short. Corresponds to error code 6007.
     */
    PLAYFI_TIDAL_SESSIONID_TOO_SHORT(6007),
    /**
     * Playlist is not owned by the user. Cannot write to it. Corresponds to error code 7001.
     */
    PLAYFI_TIDAL_USER_NOT_OWNER_OF_PLAYLIST(7001),
    /**
     * The playlist was modified concurrently. Corresponds to error code 7002.
     */
    PLAYFI_TIDAL_CONCURRETN_PLAYLIST_MODIFICATION(7002),
    /**
     * Playlist has reached the maximum allowed tracks. Corresponds to error code 7003.
     */
    PLAYFI_TIDAL_PLAYLIST_REACHED_MAX_ALLOWED_TRACKS(7003),
    /**
     * User reached maximum reached favorites limit. Corresponds to error code 7004.
     */
    PLAYFI_TIDAL_USER_HAS_TOO_MANY_FAVORITES(7004),
    /**
     * Could not add track to favorites. Corresponds to error code 7005.
     */
    PLAYFI_TIDAL_TRACK_NOT_FOUND_WHEN_ADDING_AS_FAVORITE(7005),
    /**
     * Could not add album to favorites. Corresponds to error code 7006.
     */
    PLAYFI_TIDAL_ALBUM_NOT_FOUND_WHEN_ADDING_AS_FAVORITE(7006),
    /**
     * Could not add artist track to favorites. Corresponds to error code 7007.
     */
    PLAYFI_ARTIST_TRACK_NOT_FOUND_WHEN_ADDING_AS_FAVORITE(7007),
    /**
     * The maximum number of allowed auth clients was reached. Corresponds to error code 8001.
     */
    PLAYFI_TIDAL_REACHED_MAX_COUNT_OF_AUTH_CLIENTS(8001),
    /**
     * Not allowed to disconnect from facebook. Corresponds to error code 9001.
     */
    PLAYFI_TIDAL_NOT_ALLOWED_TO_DISCONNECT_FROM_FB(9001),
    /**
     * Invalid email. Corresponds to error code 9002.
     */
    PLAYFI_TIDAL_EMAIL_INVALID(9002),
    /**
     * Old password does not match current password. Corresponds to error code 9003.
     */
    PLAYFI_TIDAL_OLD_PASS_NOT_MATCH(9003),
    /**
     * New password does not pass new password check/password validation. Corresponds to error code 9004.
     */
    PLAYFI_TIDAL_NEW_PASS_NOT_VALID(9004),
    /**
     * User is not connected to facebook. Corresponds to error code 9005.
     */
    PLAYFI_TIDAL_USER_NOT_CONNECTED_TO_FB(9005),
    /**
     * Facebook id already connected to TIDAL account. Corresponds to error code 9006.
     */
    PLAYFI_TIDAL_FB_ID_ALREADY_REGISTER(9006),
    /**
     * Client does not own the requested resource. Corresponds to error code 9007.
     */
    PLAYFI_TIDAL_NOT_CLIENT_OWNER(9007),
    /**
     * Offline playback is not enabled. Corresponds to error code 9008.
     */
    PLAYFI_TIDAL_OFFLINE_NOT_ENABLED(9008);

    /**
     * Lookup table from numeric code to constant, filled once in the static block below. It is
     * declared after the constants, so an enum constructor must not touch it: it is still null
     * while the constants are being built.
     */
    private static final Map<Integer, TidalErrorCode> byCode = new HashMap<>();

    static {
        // Every constant is registered under its own code. Codes must stay unique, because a
        // duplicate would overwrite the earlier entry and fromCode would return only the later
        // constant. The alias for 7 is put after this loop, so it wins over any constant that
        // might later be given code 7.
        for (TidalErrorCode tidalErrorCode : TidalErrorCode.values()) {
            byCode.put(tidalErrorCode.getCode(), tidalErrorCode);
        }

        // Code 7 is also reported as COULDNT_RESOLVE_HOST
        byCode.put(7, COULDNT_RESOLVE_HOST);
    }

    /**
     * The numeric value this constant stands for. It is fixed at construction and used as the key
     * in byCode.
     */
    private final int code;

    /**
     * Enum constructors are implicitly private, so the constant list above is the only source of
     * codes.
     */
    TidalErrorCode(int code) {
        this.code = code;
    }

    /**
     * Maps a numeric code back to its constant. The lookup is exact, with no range fallback. Any
     * code not listed, for example 3 or 10000, throws IllegalArgumentException instead of
     * returning null or PLAYFI_TIDAL_UNKNOWN_ERROR. Because of the alias the round trip is not
     * symmetric: fromCode(7) gives COULDNT_RESOLVE_HOST, whose getCode() is 6.
     */
    static TidalErrorCode fromCode(int code) {
        TidalErrorCode errorCode = byCode.get(code);
        if (errorCode == null) {
            throw new IllegalArgumentException("Unknown enum value : " + code);
        }
        return errorCode;
    }

    /**
     * Returns the declared value, so negative codes stay negative. For a constant obtained through
     * the alias 7, this returns 6.
     */
    int getCode() {
        return code;
    }
}
