package com.solrovia.playfi.sdk.amazon;

/**
 * Type of a playback event report.
 */
public enum AmazonPlaylistRef {
    START(0),
    STOP(1);

    private final int value;

    AmazonPlaylistRef(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type of a value; null for an unknown one. */
    public static AmazonPlaylistRef fromValue(int value) {
        for (AmazonPlaylistRef type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
