/*
 * Lists the two track asset forms, each with its string value, and indexes them by that string
 * once at class load.
 */
package com.solrovia.playfi.sdk.tidal;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether a track asset is the full track or a preview
 */

public enum AssetPresentation {
    /**
     * Declaration order is the ordinal exchanged with native code and Playback: FULL is 0 and
     * PREVIEW is 1.
     */
    FULL("FULL"),
    PREVIEW("PREVIEW");

    private static final Map<String, AssetPresentation> byValue = new HashMap<>();

    static {
        for (AssetPresentation e : AssetPresentation.values()) {
            byValue.put(e.getValue(), e);
        }
    }
    private final String value;

    AssetPresentation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
