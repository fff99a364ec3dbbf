package com.solrovia.playfi.juke.ui.genres;

/**
 * Which albums of a genre a genre tab shows.
 */
public enum AlbumType {
    SUGGESTED,
    ALBUMS
}
