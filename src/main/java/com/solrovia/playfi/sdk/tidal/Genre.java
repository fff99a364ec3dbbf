/*
 * Serializable holder for one browse entry: a path, a display name, an image reference and three
 * content flags, each stored and returned as given with no checks.
 */
package com.solrovia.playfi.sdk.tidal;

import java.io.Serializable;

/**
 * A browse entry (genre, mood or featured category) and the kinds of content it holds.
 */
public class Genre implements Serializable {

    private String mPath;
    private String mName;
    private String mImage;
    /**
     * The three has-flags are independent, so any combination, including none or all, can be set;
     * each reads as false until its setter runs.
     */
    private boolean mHasAlbums;
    private boolean mHasTracks;
    private boolean mHasPlaylists;

    /**
     * Returns the stored path unchanged; nothing here builds or checks it.
     */
    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    public boolean isHasAlbums() {
        return mHasAlbums;
    }

    public void setHasAlbums(boolean hasAlbums) {
        this.mHasAlbums = hasAlbums;
    }

    public boolean isHasTracks() {
        return mHasTracks;
    }

    public void setHasTracks(boolean hasTracks) {
        this.mHasTracks = hasTracks;
    }

    public boolean isHasPlaylists() {
        return mHasPlaylists;
    }

    public void setHasPlaylists(boolean hasPlaylists) {
        this.mHasPlaylists = hasPlaylists;
    }
}
