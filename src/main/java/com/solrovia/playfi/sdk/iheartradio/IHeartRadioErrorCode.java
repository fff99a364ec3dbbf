package com.solrovia.playfi.sdk.iheartradio;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Codes mix HTTP statuses, libcurl error numbers (6, 7, 28), positive service codes and negative
 * codes. Every value must be unique, since codeMap is keyed by code and a duplicate would replace
 * the earlier entry.
 */
public enum IHeartRadioErrorCode {

    /**
     * success code.
     */
    SUCCESS(HttpURLConnection.HTTP_OK),
    /**
     * bad request
     */
    IHEARTRADIO_BAD_REQUEST(HttpURLConnection.HTTP_BAD_REQUEST),
    /**
     * request error wherein the session is no longer authorized
     */
    IHEARTRADIO_REQ_ERROR_UNAUTH(HttpURLConnection.HTTP_UNAUTHORIZED),
    /**
     * failed to place iheartradio request
     */
    IHEARTRADIO_REQ_ERROR_FAILED(HttpURLConnection.HTTP_PAYMENT_REQUIRED),
    /**
     * forbidden
     */
    IHEARTRADIO_FORBIDDEN(HttpURLConnection.HTTP_FORBIDDEN),
    /**
     * 404 error not found
     */
    IHEARTRADIO_NOT_FOUND(HttpURLConnection.HTTP_NOT_FOUND),
    /**
     * GONE!!
     */
    IHEARTRADIO_GONE(HttpURLConnection.HTTP_GONE),
    /**
     * looks like iheartradio wants to throw a tantrum
     */
    IHEARTRADIO_CALM(420),
    /**
     * internal server error
     */
    IHEARTRADIO_INTERNAL_SERVER_ERROR(HttpURLConnection.HTTP_INTERNAL_ERROR),
    /**
     * insufficient data
     */
    IHEARTRADIO_INSUFFICIENT_DATA(501),
    /**
     * service is temporarily not available
     */
    IHEARTRADIO_SERVICE_UNAVAILABLE(HttpURLConnection.HTTP_UNAVAILABLE),
    /**
     * gateway timeout
     */
    IHEARTRADIO_GATEWAY_TIMEOUT(HttpURLConnection.HTTP_GATEWAY_TIMEOUT),
    /**
     * curl error: couldnt resolve host
     */
    COULDNT_RESOLVE_HOST(6),

    /**
     * libcurl error: could not connect.
     */
    LIBCURLE_COULDNT_CONNECT(7),

    /**
     * network timeout
     */
    OPERATION_TIMEDOUT(28),
    /**
     * invalid username
     */
    IHEARTRADIO_INVALID_USER(101),
    /**
     * invalid password
     */
    IHEARTRADIO_INVALID_PASSWORD(106),
    /**
     * invalid device id
     */
    IHEARTRADIO_INVALID_DEVICEID_OR_DEVICE_NAME(115),
    /**
     * invalid request error
     */
    IHEARTRADIO_INVALID_REQUEST(-1),
    IHEARTRADIO_INVALID_PARAMS(-2),
    /**
     * response error
     */
    IHEARTRADIO_RESPONSE_ERROR(-3),
    /**
     * json message is not well formed
     */
    IHEARTRADIO_JSON_ERROR(-4),
    /**
     * out of memory
     */
    IHEARTRADIO_OUTOF_MEMORY(-5),
    /**
     * access denied
     */
    IHEARTRADIO_ACCESS_DENIED(-6),
    /**
     * authorization is missing
     */
    IHEARTRADIO_AUTHORIZATION_ERROR(-7),
    /**
     * class not found
     */
    IHEARTRADIO_JAVA_CLASS_NOT_FOUND(-8),
    /**
     * unexpected argument
     */
    IHEARTRADIO_UNEXPECTED_ARGUMENT(-9),
    IHEARTRADIO_INVALID_API_KEY(-10),
    IHEARTRADIO_INVALID_LONGITUDE(-11),
    IHEARTRADIO_INVALID_LATITUDE(-12),
    IHEARTRADIO_INVALID_STATEID(-13),
    IHEARTRADIO_INVALID_ZIPCODE(-14),
    IHEARTRADIO_INVALID_SEARCH_TYPE(-15),
    IHEARTRADIO_NULL_FOUND(-16),
    IHEARTRADIO_USER_LOGGED_OUT(2),
    IHEARTRADIO_DAILY_SKIP_LIMIT_REACHED(-17),
    /**
     * Maximum number of allowed favorites exceeded
     */
    IHEARTRADIO_FAVORITE_SIZE_EXCEEDED(-18),
    /**
     * A favorites list is missing
     */
    IHEARTRADIO_FAVORITES_NOT_FOUND(-19),
    /**
     * hourly skip limit reached
     */
    IHEARTRADIO_HOURLY_SKIP_LIMIT_REACHED(-20),
    /**
     * player error
     */
    IHEARTRADIO_PLAYBACK_ERROR(-21);

    /**
     * The iHeartRadio error code map.
     */
    private static final Map codeMap = new HashMap();

    static {
        // All enum constants are constructed before this static block runs, so values() is
        // complete here.
        IHeartRadioErrorCode[] list = values();
        for (IHeartRadioErrorCode ihr : list)
            codeMap.put(ihr.getCode(), ihr);
    }

    /**
     * The code value.
     */
    private int code;

    /**
     * Constructor.
     *
     * @param i The code value.
     */
    IHeartRadioErrorCode(int i) {
        code = i;
    }

    /**
     * Get the code value.
     *
     * @return The code value.
     */
    int getCode() {
        // Package-private, so only this package reads the numeric code.
        return code;
    }

}
