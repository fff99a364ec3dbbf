package com.solrovia.playfi.tidal.ui;

/**
 * The kind of content an add-to-playlist request carries; it travels as its ordinal.
 */
public enum MyMusicListType {
    PLAYLIST,
    ALBUM,
    TRACK;

    public static MyMusicListType fromValue(int ordinal) {
        return values()[ordinal];
    }
}
