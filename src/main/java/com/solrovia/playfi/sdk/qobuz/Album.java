/*
 * Holds a Qobuz album's fields and derives its artist id, artist name and cover URL from the
 * nested artist and image. Each of these returns a fallback value when the nested object is
 * missing.
 */
package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * A Qobuz album.
 */
public class Album implements Serializable {

    private String albumId;
    /**
     * Kept apart from the string albumId; no code here links the two.
     */
    private long qobuzId;
    private String title;
    private String label;
    private Image image;
    private Artist artist;
    private int tracksCount;
    private int duration;

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public long getQobuzId() {
        return qobuzId;
    }

    public void setQobuzId(long qobuzId) {
        this.qobuzId = qobuzId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Artist getArtist() {
        return artist;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    public int getTracksCount() {
        return tracksCount;
    }

    public void setTracksCount(int tracksCount) {
        this.tracksCount = tracksCount;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Returns title, the same as getTitle.
     */
    public String getAlbumName() {
        return title;
    }

    /**
     * Returns 0 when no artist is set, which reads the same as an artist whose id is 0.
     */
    public long getArtistId() {
        return artist == null ? 0 : artist.getArtistID();
    }

    /**
     * Null when no artist is set.
     */
    public String getArtistName() {
        return artist == null ? null : artist.getName();
    }

    /** The cover in the given size, or null. */
    public String getAlbumArtURI(Image.ImageSize size) {
        // Passes the size on to Image.getUrl, so what comes back for a given size depends on that
        // method.
        return image == null ? null : image.getUrl(size);
    }
}
