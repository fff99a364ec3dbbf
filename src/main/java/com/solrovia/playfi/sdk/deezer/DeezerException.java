package com.solrovia.playfi.sdk.deezer;

/**
 * A failed Deezer call: its code, and the web API's error object where the server sent one.
 * Unchecked, as the web client throws it from methods without a throws clause.
 */
public class DeezerException extends RuntimeException {
    private DeezerErrorCode errorEnum;
    private Error error;

    /** An empty exception handed to the native layer, which sets its code on failure. */
    public DeezerException() {
    }

    public DeezerException(DeezerErrorCode errorEnum) {
        super(String.valueOf(errorEnum));
        this.errorEnum = errorEnum;
    }

    public DeezerException(Exception cause) {
        super(cause);
        this.errorEnum = DeezerErrorCode.PLAYFI_DEEZER_EXCEPTION;
    }

    public DeezerErrorCode getErrorEnum() {
        return errorEnum;
    }

    public void setErrorEnum(DeezerErrorCode errorEnum) {
        this.errorEnum = errorEnum;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }
}
