package com.solrovia.playfi.sdk.amazon;

/**
 * A thumb rating of a station track; sent by its ordinal, kept on the track by its value.
 */
public enum AmazonTrackRating {
    NEUTRAL("NEUTRAL"),
    THUMBS_UP("THUMBS_UP"),
    THUMBS_DOWN("THUMBS_DOWN");

    private final String value;

    AmazonTrackRating(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
