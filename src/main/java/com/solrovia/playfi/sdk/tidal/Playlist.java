/*
 * Serializable holder for a playlist: a numeric id, a uuid, title, image, duration, track count
 * and eTag, each written and read back through plain setters and getters with no validation.
 */
package com.solrovia.playfi.sdk.tidal;

import java.io.Serializable;

/**
 * A TIDAL playlist. The eTag names the version of the playlist that an edit must match.
 */
public class Playlist implements Serializable {

    private int mId;
    private String mUuid;
    private String mTitle;
    private String mImage;
    private int mDuration;
    private int mNumberOfTracks;
    /**
     * Held as an opaque string that this class never compares, parses or refreshes, so it stays
     * current only if the caller sets it again after each change.
     */
    private String mETag;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        this.mUuid = uuid;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public int getNumberOfTracks() {
        return mNumberOfTracks;
    }

    public void setNumberOfTracks(int numberOfTracks) {
        this.mNumberOfTracks = numberOfTracks;
    }

    public String getETag() {
        return mETag;
    }

    public void setETag(String eTag) {
        this.mETag = eTag;
    }
}
