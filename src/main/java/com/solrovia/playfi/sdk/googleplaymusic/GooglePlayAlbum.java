/*
 * Immutable pair of an album's title and artist, built by the API client from track data; toString
 * gives the title alone, so anything printing an album shows just that.
 */
package com.solrovia.playfi.sdk.googleplaymusic;

import java.io.Serializable;

/**
 * An album of the library.
 */
public class GooglePlayAlbum implements Serializable {
    private final String albumTitle;
    /**
     * The artist of the first track met when the API client merges tracks into albums by title.
     */
    private final String artistName;

    public GooglePlayAlbum(String albumTitle, String artistName) {
        this.albumTitle = albumTitle;
        this.artistName = artistName;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public String getArtistName() {
        return artistName;
    }

    @Override
    public String toString() {
        return albumTitle;
    }
}
