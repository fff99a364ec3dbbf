package com.solrovia.playfi.sdk.tidal;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Tidal audio quality options.</p>
 */
public enum AudioQuality {
    /**
     * High resolution.
     */
    HI_RES("HI_RES"),

    /**
     * Lossless.
     */
    LOSSLESS("LOSSLESS"),

    /**
     * High quality.
     */
    HIGH("HIGH"),

    /**
     * Low quality.
     */
    LOW("LOW");

    /**
     * Reverse lookup from the string value to the constant. Each value here equals its constant's
     * name.
     */
    private static final Map<String, AudioQuality> BY_VALUE = new HashMap<>();

    static {
        for (AudioQuality tidalQuality : AudioQuality.values()) {
            BY_VALUE.put(tidalQuality.getValue(), tidalQuality);
        }
    }

    private final String value;

    AudioQuality(String value) {
        this.value = value;
    }

    /**
     * The match is exact and case-sensitive, so "lossless" or null is not found and throws
     * IllegalArgumentException.
     */
    static AudioQuality fromValue(String value) {
        AudioQuality tidalQuality = BY_VALUE.get(value);
        if (tidalQuality == null) {
            throw new IllegalArgumentException("Unknown enum value : " + value);
        }
        return tidalQuality;
    }

    /**
     * Get the string value.
     * @return A string value of the AudioQuality.
     */
    public String getValue() {
        return value;
    }
}
