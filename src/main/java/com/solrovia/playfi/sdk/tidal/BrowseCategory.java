package com.solrovia.playfi.sdk.tidal;

/**
 * TIDAL browse categories.
 */
public enum BrowseCategory {
    /**
     * Genres.
     */
    GENRES,

    /**
     * Moods.
     */
    MOODS,

    /**
     * Featured items.
     */
    FEATURED,

    /**
     * Currently rising items.
     */
    RISING,

    /**
     * Discovery.
     */
    DISCOVERY
}
