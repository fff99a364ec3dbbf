/*
 * Holds a TIDAL album as a mutable, Serializable bean with a numeric id, name, cover image id and
 * artist. Each getter returns what its setter stored.
 */
package com.solrovia.playfi.sdk.tidal;

import java.io.Serializable;

/**
 * A TIDAL album; the cover is an image id for {@link ImageUrls}.
 */
public class Album implements Serializable {

    /**
     * A primitive long, so an album never given an id reads as 0, not null.
     */
    private long mId;
    private String mName;
    private String mCover;
    /**
     * The referenced Artist, itself Serializable, is serialized along with the album.
     */
    private Artist mArtist;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getCover() {
        return mCover;
    }

    public void setCover(String cover) {
        this.mCover = cover;
    }

    public Artist getArtist() {
        return mArtist;
    }

    public void setArtist(Artist artist) {
        this.mArtist = artist;
    }
}
