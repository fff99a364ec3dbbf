/*
 * Holds one artist's name, id, biography text and image list together with an errors array, as a
 * mutable Serializable bean with unchecked setters and plain getters.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

public class ArtistBio implements Serializable {
    private int mArtistId;
    /**
     * Stored separately from mImages; nothing keeps this count equal to mImages.length.
     */
    private int mArtistImageCount;
    private String mName;
    private String mBio;
    private String[] mImages;
    private Error[] mErrors;

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getArtistId() {
        return mArtistId;
    }

    public void setArtistId(int id) {
        mArtistId = id;
    }

    public String getBio() {
        return mBio;
    }

    public void setBio(String bio) {
        mBio = bio;
    }

    public String[] getImages() {
        return mImages;
    }

    public void setImages(String[] images) {
        mImages = images;
    }

    public int getArtistImageCount() {
        return mArtistImageCount;
    }

    public void setArtistImageCount(int artistImageCount) {
        mArtistImageCount = artistImageCount;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each image string and each error's toString, or null when an
        // array is unset.
        return "ArtistBio{" +
                "mName='" + mName + '\'' +
                ", mBio='" + mBio + '\'' +
                ", mImages=" + Arrays.toString(mImages) +
                ", mArtistId=" + mArtistId +
                ", mArtistImageCount=" + mArtistImageCount +
                ", mErrors=" + Arrays.toString(mErrors) +
                '}';
    }
}
