package com.solrovia.playfi.sdk.tidal;

/**
 * <p>Sort keys which allow the sorting of different tidal request objects in different ways.</p>
 */
public enum TidalSortKey {
    /**
     * Sort by the name of the request object.
     */
    NAME,
    /**
     * Sort by the artist of the object.
     */
    ARTIST,
    /**
     * Sort by date.
     */
    DATE,
    /**
     * Sort by the Album of the object.
     */
    ALBUM,
    /**
     * Sort by the length of the object.
     */
    LENGTH,
    /**
     * Sort by index.
     */
    INDEX
}
