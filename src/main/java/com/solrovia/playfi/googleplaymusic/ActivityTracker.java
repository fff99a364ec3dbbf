package com.solrovia.playfi.googleplaymusic;

/**
 * The Google Play Music screens; the index names each screen's fragment tag.
 */
public enum ActivityTracker {
    MAINMENU,
    ALBUMS,
    ARTISTS,
    ARTISTS_TRACKS,
    GENRE_ALBUMS,
    NOW_PLAYING_QUEUE_TRACKS,
    PLAYLISTS,
    PLAYLISTS_TRACKS;

    public int getIndex() {
        return ordinal();
    }
}
