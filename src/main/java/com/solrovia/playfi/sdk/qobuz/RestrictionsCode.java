package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * One reason the Qobuz servers give for restricting a track's playback, e.g.
 * "FormatRestrictedByStreamingCredentials".
 */
public class RestrictionsCode implements Serializable {

    private final String code;

    public RestrictionsCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }
}
