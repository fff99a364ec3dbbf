package com.solrovia.playfi.sdk.iheartradio;

/**
 * Context type enum, which is used to identify the type of data.
 */

public enum ContextType {

    /**
     * Unknown
     */
    UNKNOWN(""),

    /**
     * Every code matches its constant name except UNKNOWN.
     */
    LR("LR"),

    CR("CR"),

    CT("CT"),

    DL("DL"),

    LRRM("LRRM"),

    LN("LN"),

    /**
     * Artist
     */
    ARTIST("ARTIST"),

    /**
     * Track
     */
    TRACK("TRACK"),

    /**
     * Podcast
     */
    PODCAST("PODCAST"),

    /**
     * Featured Station
     */
    FEATURED_STATION("FEATURED_STATION");

    /**
     * The constructor sets this once per constant, and getCode returns it unchanged, e.g. TRACK
     * gives TRACK.
     */
    private String code;
    ContextType(String code) {
        this.code = code;
    }

    /**
     * Gets the code that represents this context type.
     * @return String representation of the enum.
     */
    public String getCode() {
        return this.code;
    }
}
