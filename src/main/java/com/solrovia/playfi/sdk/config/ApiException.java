package com.solrovia.playfi.sdk.config;

/**
 * A failed Pandora call, with its result.
 */
public class ApiException extends Exception {

    private final ResultCode resultCode;

    public ApiException(ResultCode resultCode) {
        super(resultCode.name());
        this.resultCode = resultCode;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }
}
