package com.solrovia.playfi.googleplaymusic;

/**
 * The My Library tabs, in page order.
 */
public enum GooglePlayMusicCategory {
    GENRES,
    ARTISTS,
    ALBUMS,
    SONGS;

    /** The tab at a page position; ARTISTS for an unknown one. */
    public static GooglePlayMusicCategory fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : ARTISTS;
    }
}
