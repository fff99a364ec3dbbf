package com.solrovia.playfi.sdk.tidal;

import java.io.Serializable;

/**
 * One page of tracks: the items from offset, at most limit of them, out of the total number of items.
 */
public class TrackResultSet implements Serializable {

    private int mOffset;
    private int mLimit;
    private int mTotalNumberOfItems;
    private Track[] mTracks;
    private String mETag;

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }

    public void setLimit(int limit) {
        this.mLimit = limit;
    }

    public int getTotalNumberOfItems() {
        return mTotalNumberOfItems;
    }

    public void setTotalNumberOfItems(int totalNumberOfItems) {
        this.mTotalNumberOfItems = totalNumberOfItems;
    }

    public Track[] getTracks() {
        return mTracks;
    }

    public void setTracks(Track[] tracks) {
        this.mTracks = tracks;
    }

    public String getETag() {
        return mETag;
    }

    public void setEtag(String eTag) {
        this.mETag = eTag;
    }
}
