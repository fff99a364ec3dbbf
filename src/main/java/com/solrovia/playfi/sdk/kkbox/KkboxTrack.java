/*
 * Holds a song's id, name, artist and album. getTitle, getArtist and getAlbum return the same
 * fields as the longer-named getters.
 */
package com.solrovia.playfi.sdk.kkbox;

import java.io.Serializable;

/**
 * A KKBox song.
 */
public class KkboxTrack implements Serializable {
    private String id;
    private String songName;
    private String artistName;
    private String albumName;

    /**
     * Leaves every field null; the class has no setters, so only the four-argument constructor
     * fills them.
     */
    KkboxTrack() {
    }

    KkboxTrack(String id, String songName, String artistName, String albumName) {
        this.id = id;
        this.songName = songName;
        this.artistName = artistName;
        this.albumName = albumName;
    }

    public String getId() {
        return id;
    }

    public String getSongName() {
        return songName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getTitle() {
        return songName;
    }

    public String getArtist() {
        return artistName;
    }

    public String getAlbum() {
        return albumName;
    }
}
