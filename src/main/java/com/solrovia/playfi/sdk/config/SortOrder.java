package com.solrovia.playfi.sdk.config;

/**
 * How the station list is sorted.
 */
public enum SortOrder {
    SORT_RECENTLY_PLAYED,
    SORT_ALPHABETICALLY
}
