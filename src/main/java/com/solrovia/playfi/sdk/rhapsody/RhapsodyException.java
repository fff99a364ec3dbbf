package com.solrovia.playfi.sdk.rhapsody;

/**
 * A failed Rhapsody call and its code. Unchecked, as the service's methods declare no throws
 * clause while the screens catch it around them.
 */
public class RhapsodyException extends RuntimeException {
    private final RhapsodyErrorCode errorEnum;

    public RhapsodyException(RhapsodyErrorCode errorEnum) {
        super(String.valueOf(errorEnum));
        this.errorEnum = errorEnum;
    }

    public RhapsodyErrorCode getErrorEnum() {
        return errorEnum;
    }
}
