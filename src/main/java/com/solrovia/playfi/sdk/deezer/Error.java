package com.solrovia.playfi.sdk.deezer;

import java.io.Serializable;

/**
 * The error object of a Deezer web API answer ({"error": {"type", "message", "code"}}).
 */
public class Error implements Serializable {
    private String type;
    private String message;
    private long code;

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public long getCode() {
        return code;
    }
}
