package com.solrovia.playfi.sdk.dlna;

/**
 * A failed media server call, with its error code.
 */
public class DlnaException extends RuntimeException {

    private final DlnaErrorCode errorEnum;

    public DlnaException(DlnaErrorCode errorEnum) {
        super(errorEnum.name());
        this.errorEnum = errorEnum;
    }

    public DlnaErrorCode getErrorEnum() {
        return errorEnum;
    }
}
