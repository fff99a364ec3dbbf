package com.solrovia.playfi.sdk.googleplaymusic;

/**
 * What a library search lists.
 */
public enum GooglePlaySearchType {
    TRACKS,
    ARTISTS,
    ALBUMS
}
