/*
 * Maps the single stream type to its string form and, once at class load, fills a reverse lookup
 * from that string back to the constant.
 */
package com.solrovia.playfi.sdk.tidal;

import java.util.HashMap;
import java.util.Map;

public enum StreamType {
    STREAM("STREAM");

    private static final Map<String, StreamType> BY_VALUE = new HashMap<>();

    static {
        for (StreamType tidalStreamType : StreamType.values()) {
            BY_VALUE.put(tidalStreamType.getValue(), tidalStreamType);
        }
    }

    private final String value;

    StreamType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
