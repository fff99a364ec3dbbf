package com.solrovia.playfi.sdk.dropbox;

/**
 * A failed Dropbox call, with the bridge's error code.
 */
public class DropboxException extends RuntimeException {

    private final DropboxErrorCode errorEnum;

    public DropboxException(DropboxErrorCode errorEnum) {
        super(errorEnum.name());
        this.errorEnum = errorEnum;
    }

    public DropboxErrorCode getErrorEnum() {
        return errorEnum;
    }
}
