package com.solrovia.playfi.sdk.deezer;

/**
 * What a search looks for.
 */
public enum SearchType {
    TRACKS
}
