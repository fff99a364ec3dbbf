package com.solrovia.playfi.sdk.siriusxm;

/**
 * A failed SiriusXM call, carrying its code. Unchecked: the manager and the API rethrow it from
 * methods that do not declare it.
 */
public class SiriusXmException extends RuntimeException {

    private final SiriusXmErrorCode errorCode;

    public SiriusXmException(SiriusXmErrorCode errorCode) {
        super(String.valueOf(errorCode));
        this.errorCode = errorCode;
    }

    public SiriusXmErrorCode getErrorCode() {
        return errorCode;
    }
}
