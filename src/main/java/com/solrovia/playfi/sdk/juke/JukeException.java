package com.solrovia.playfi.sdk.juke;

/**
 * A failed Juke call. The call sets its error code on the exception passed to it; no code means
 * success.
 */
public class JukeException extends Exception {

    private JukeErrorCode errorEnum;

    public JukeException() {
    }

    public JukeErrorCode getErrorEnum() {
        return errorEnum;
    }

    public void setErrorEnum(JukeErrorCode errorEnum) {
        this.errorEnum = errorEnum;
    }

    @Override
    public String getMessage() {
        return errorEnum == null ? null : errorEnum.name();
    }
}
