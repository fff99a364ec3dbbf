package com.solrovia.playfi.sdk.iheartradio;

/**
 * CollectionKind enum (type of collection)
 */

public enum CollectionKind {

    /**
     * ForYou collections
     */
    FORYOU_COLLECTIONS,

    /**
     * Playlist collections
     */
    PLAYLIST_COLLECTIONS
}
