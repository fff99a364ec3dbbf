package com.solrovia.playfi.sdk.qobuz;

/**
 * Failure of a Qobuz SDK call. The SDK fills an empty one in: the error code, and for a request
 * error also the server's {@link Error}; no code means the call succeeded.
 */
public class QobuzException extends Exception {

    private QobuzErrorCode errorEnum;
    private Error error;

    public QobuzErrorCode getErrorEnum() {
        return errorEnum;
    }

    public void setErrorEnum(QobuzErrorCode errorEnum) {
        this.errorEnum = errorEnum;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    @Override
    public String getMessage() {
        return errorEnum + (error != null ? " " + error : "");
    }
}
