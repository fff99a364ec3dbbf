package com.solrovia.playfi.sdk.core;

/**
 * The categories of the phone's music library that the browser shows and plays from.
 */
public enum MediaCategory {
    SONGS,
    ARTISTS,
    ALBUMS,
    GENRES,
    FOLDERS,
    PLAYLISTS,
    PODCASTS,
    SEARCH
}
