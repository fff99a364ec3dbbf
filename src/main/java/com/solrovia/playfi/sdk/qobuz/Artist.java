/*
 * Holds an artist's id, name, album count and picture; the picture is read back only as a URL.
 */
package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * A Qobuz artist.
 */
public class Artist implements Serializable {

    /**
     * Reads 0 until it is set.
     */
    private long artistID;
    private String name;
    private int albumsCount;
    private Image image;

    public long getArtistID() {
        return artistID;
    }

    public void setArtistID(long artistID) {
        this.artistID = artistID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns name, the same as getName.
     */
    public String getArtistName() {
        return name;
    }

    public int getAlbumsCount() {
        return albumsCount;
    }

    public void setAlbumsCount(int albumsCount) {
        this.albumsCount = albumsCount;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /** The artist's picture in its large size, or null. */
    public String getAlbumArtURI() {
        // Always asks Image for its LARGE size; no getter returns the Image itself or any other
        // size.
        return image == null ? null : image.getUrl(Image.ImageSize.LARGE);
    }
}
