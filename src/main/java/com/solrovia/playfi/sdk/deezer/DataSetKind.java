package com.solrovia.playfi.sdk.deezer;

/**
 * Kinds of items a user's collection (favourites) holds.
 */
public class DataSetKind {
    public enum DeezerMediaKind {
        TRACK, ALBUM, ARTIST, RADIO, PLAYLIST
    }
}
