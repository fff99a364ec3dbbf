package com.solrovia.playfi.sdk.deezer;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A Deezer track as the web API gives it. A track the user may not play (readable false) can have
 * an alternative; a stream answer carries the track's URL encrypted, and the playback URL is the
 * decrypted one.
 */
public class Track implements Serializable {
    private long id;
    private String title;
    private long duration;
    private boolean readable = true;
    private Track alternative;
    private Artist artist;
    private Album album;
    @SerializedName("stream_url")
    private String encryptedTrackURL;
    private transient String playbackURL;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isReadable() {
        return readable;
    }

    public Track getAlternative() {
        return alternative;
    }

    public Artist getArtist() {
        return artist;
    }

    public void setDeezerArtist(Artist artist) {
        this.artist = artist;
    }

    public Album getAlbum() {
        return album;
    }

    public void setDeezerAlbum(Album album) {
        this.album = album;
    }

    public String getEncryptedTrackURL() {
        return encryptedTrackURL;
    }

    public String getPlaybackURL() {
        return playbackURL;
    }

    public void setPlaybackURL(String playbackURL) {
        this.playbackURL = playbackURL;
    }
}
