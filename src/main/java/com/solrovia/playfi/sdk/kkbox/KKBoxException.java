package com.solrovia.playfi.sdk.kkbox;

/**
 * A failed KKBox call, with its error code.
 */
public class KKBoxException extends Exception {

    private final ErrorCode errorCode;

    public KKBoxException(ErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
