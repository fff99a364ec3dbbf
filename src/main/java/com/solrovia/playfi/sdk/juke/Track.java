/*
 * Holds one track's id, names, length, position and sample flag as plain settable values, with the
 * resource links and ETag inherited.
 */
package com.solrovia.playfi.sdk.juke;

/**
 * A Juke track; a sample when only its sample could be played.
 */
public class Track extends JukeResource {

    private String mTrackId;

    private String mName;

    private String mArtistName;

    private String mAlbumName;

    /**
     * Whole seconds. It reads 0 when never set, and no setter checks its range.
     */
    private int mLengthInSeconds;

    /**
     * Stored exactly as given, with no range check; reads 0 when never set.
     */
    private int mPosition;

    /**
     * Defaults to false, so isSample reports a full track unless the flag was set.
     */
    private boolean mSample;

    public String getTrackId() {
        return mTrackId;
    }

    public void setTrackId(String mTrackId) {
        this.mTrackId = mTrackId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public void setArtistName(String mArtistName) {
        this.mArtistName = mArtistName;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public void setAlbumName(String mAlbumName) {
        this.mAlbumName = mAlbumName;
    }

    public int getLengthInSeconds() {
        return mLengthInSeconds;
    }

    public void setLengthInSeconds(int mLengthInSeconds) {
        this.mLengthInSeconds = mLengthInSeconds;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    public boolean isSample() {
        return mSample;
    }

    public void setSample(boolean mSample) {
        this.mSample = mSample;
    }
}
