package com.solrovia.playfi.sdk.tidal;

/**
 * Enum used to indicate the sort order
 */

public enum SortOrder {
    /**
     * Sent as an ordinal (ASC 0, DESC 1), so do not reorder.
     */
    ASC,
    DESC
}
