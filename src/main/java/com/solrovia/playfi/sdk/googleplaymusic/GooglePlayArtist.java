/*
 * Immutable holder of one artist name; the API client builds one per name, ignoring case, and
 * toString returns that name.
 */
package com.solrovia.playfi.sdk.googleplaymusic;

import java.io.Serializable;

/**
 * An artist of the library.
 */
public class GooglePlayArtist implements Serializable {
    private final String artistName;

    public GooglePlayArtist(String artistName) {
        this.artistName = artistName;
    }

    public String getArtistName() {
        return artistName;
    }

    @Override
    public String toString() {
        return artistName;
    }
}
