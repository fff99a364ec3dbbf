package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * A request error answered by the Qobuz servers: its code and message.
 */
public class Error implements Serializable {

    private final int code;
    private final String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "Error{code=" + code + ", message='" + message + "'}";
    }
}
