/*
 * Holds a TIDAL artist as a mutable, Serializable bean of id, name and picture image id; each
 * getter returns what its setter stored.
 */
package com.solrovia.playfi.sdk.tidal;

import java.io.Serializable;

/**
 * A TIDAL artist; the picture is an image id for {@link ImageUrls}.
 */
public class Artist implements Serializable {

    /**
     * A primitive long, so an unset id reads as 0.
     */
    private long mId;
    private String mName;
    private String mPicture;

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

    public String getPicture() {
        return mPicture;
    }

    public void setPicture(String picture) {
        this.mPicture = picture;
    }
}
