/*
 * Carries an optional IHeartRadioErrorCode next to a wrapped cause. Code builds the exception,
 * sets the enum either directly or from a raw number, then throws it, and the catcher reads the
 * enum back through getIHeartRadioErrorEnum. The int overload of setErrorEnum is the only table
 * translating raw numbers into enum values, so a new number gets recognised only after a case is
 * added there.
 */
package com.solrovia.playfi.sdk.iheartradio;

/**
 * Exception carrying an optional IHeartRadioErrorCode. Neither constructor sets it, so
 * getIHeartRadioErrorEnum returns null until one of the setErrorEnum overloads runs. Unchecked:
 * the API layer throws it from methods that don't declare it, and the layers above catch it.
 */
public class IHeartRadioException extends RuntimeException {
    /**
     * Stays mutable after construction. The last setErrorEnum call wins, and every holder of the
     * same instance sees the change.
     */
    private IHeartRadioErrorCode mIHeartRadioErrorEnum;

    /**
     * Passes e as the cause through RuntimeException(Throwable), so getCause returns e and the
     * message becomes e's toString.
     */
    public IHeartRadioException(Exception e){
        super(e);
    }

    /**
     * Has neither message nor cause, so only the enum, once set, tells what went wrong.
     */
    public IHeartRadioException(){
        super();
    }

    public IHeartRadioErrorCode getIHeartRadioErrorEnum() {
        return mIHeartRadioErrorEnum;
    }

    /**
     * Because this overload is protected, code outside this package and its subclasses can only
     * set the enum through the int overload and its table.
     */
    protected void setErrorEnum(IHeartRadioErrorCode iHeartRadioErrorEnum) {
        mIHeartRadioErrorEnum = iHeartRadioErrorEnum;
    }

    /**
     * Maps a numeric code onto an enum value. Negative codes, small positive ones (2, 6, 7, 28,
     * 101, 106, 115) and HTTP-style statuses (200 to 504) share one switch. Any code not listed
     * falls to default and leaves the previous value untouched, which is null if nothing was set
     * before.
     */
    public void setErrorEnum(int errorCode) {
        // For example, setErrorEnum(404) gives IHEARTRADIO_NOT_FOUND and setErrorEnum(-17) gives
        // IHEARTRADIO_DAILY_SKIP_LIMIT_REACHED. setErrorEnum(502) and setErrorEnum(0) match no
        // case.
        switch (errorCode) {

            // The negative cases run from -1 to -21 with no gaps, so a new negative code would go
            // to -22.
            case -1:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_INVALID_REQUEST;
                break;
            case -2:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_INVALID_PARAMS;
                break;
            case -3:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_RESPONSE_ERROR;
                break;
            case -4:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_JSON_ERROR;
                break;
            case -5:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_OUTOF_MEMORY;
                break;
            case -6:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_ACCESS_DENIED;
                break;
            case -7:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_AUTHORIZATION_ERROR;
                break;
            case -8:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_JAVA_CLASS_NOT_FOUND;
                break;
            case -9:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_UNEXPECTED_ARGUMENT;
                break;
            case -10:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_INVALID_API_KEY;
                break;
            case -11:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_INVALID_LONGITUDE;
                break;
            case -12:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_INVALID_LATITUDE;
                break;
            case -13:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_INVALID_STATEID;
                break;
            case -14:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_INVALID_ZIPCODE;
                break;
            case -15:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_INVALID_SEARCH_TYPE;
                break;
            case -16:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_NULL_FOUND;
                break;
            case -17:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_DAILY_SKIP_LIMIT_REACHED;
                break;
            case -18:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_FAVORITE_SIZE_EXCEEDED;
                break;
            case -19:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_FAVORITES_NOT_FOUND;
                break;
            case -20:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_HOURLY_SKIP_LIMIT_REACHED;
                break;
            case -21:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_PLAYBACK_ERROR;
                break;
            // The small positive codes share one int range with the HTTP-style ones, so each
            // number maps to exactly one constant, and a new case must not reuse a listed value.
            case 2:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_USER_LOGGED_OUT;
                break;
            case 6:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.COULDNT_RESOLVE_HOST;
                break;
            case 7:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.LIBCURLE_COULDNT_CONNECT;
                break;
            case 28:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.OPERATION_TIMEDOUT;
                break;
            case 101:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_INVALID_USER;
                break;
            case 106:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_INVALID_PASSWORD;
                break;
            case 115:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_INVALID_DEVICEID_OR_DEVICE_NAME;
                break;
            // 200 sets SUCCESS, so the enum on its own does not prove that a failure happened.
            case 200:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.SUCCESS;
                break;
            case 400:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_BAD_REQUEST;
                break;
            case 401:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_REQ_ERROR_UNAUTH;
                break;
            case 402:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_REQ_ERROR_FAILED;
                break;
            case 403:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_FORBIDDEN;
                break;
            case 404:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_NOT_FOUND;
                break;
            case 410:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_GONE;
                break;
            case 420:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_CALM;
                break;
            case 500:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_INTERNAL_SERVER_ERROR;
                break;
            case 501:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_INSUFFICIENT_DATA;
                break;
            case 503:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_SERVICE_UNAVAILABLE;
                break;
            case 504:
                mIHeartRadioErrorEnum = IHeartRadioErrorCode.IHEARTRADIO_GATEWAY_TIMEOUT;
                break;
            // For example, setErrorEnum(404) followed by setErrorEnum(502) still reports
            // IHEARTRADIO_NOT_FOUND.
            default:
                break;
        }
    }

}
