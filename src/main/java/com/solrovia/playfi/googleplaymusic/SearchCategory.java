package com.solrovia.playfi.googleplaymusic;

/**
 * The search result tabs, in page order.
 */
public enum SearchCategory {
    TRACKS,
    ARTISTS,
    ALBUMS;

    /** The tab at a page position; TRACKS for an unknown one. */
    public static SearchCategory fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : TRACKS;
    }
}
