package com.solrovia.playfi.sdk.tidal;

import java.io.Serializable;

/**
 * One page of artists: the items from offset, at most limit of them, out of the total number of items.
 */
public class ArtistResultSet implements Serializable {

    private int mOffset;
    private int mLimit;
    private int mTotalNumberOfItems;
    private Artist[] mArtists;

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

    public Artist[] getArtists() {
        return mArtists;
    }

    public void setArtists(Artist[] artists) {
        this.mArtists = artists;
    }
}
