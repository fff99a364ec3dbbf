package com.solrovia.playfi.sdk.googleplaymusic;

/**
 * A failed Google Play Music request, with its outcome. Unchecked, so it passes the calls that
 * declare nothing.
 */
public class GooglePlayMusicException extends RuntimeException {
    private final GooglePlayErrorType errorEnum;

    public GooglePlayMusicException(GooglePlayErrorType errorEnum, String message) {
        super(message);
        this.errorEnum = errorEnum;
    }

    public GooglePlayErrorType getErrorEnum() {
        return errorEnum;
    }
}
