package com.solrovia.playfi.juke.ui;

/**
 * Which playlists a playlist screen shows.
 */
public enum PlaylistType {
    CREATED_BY_ME,
    BOOKMARKED,
    BY_JUKE,
    MOST_POPULAR
}
