package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * An artist and the number of its albums and songs.
 */
public class ArtistData implements Serializable {
    private String id;
    private String name;
    private int totalAlbums;
    private int totalSongs;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTotalAlbums() {
        return totalAlbums;
    }

    public int getTotalSongs() {
        return totalSongs;
    }
}
