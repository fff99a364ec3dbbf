/*
 * Holds one genre's numbers, name and primary flag as mutable state, set field by field through
 * setters with no constructor and no derived values. Its toString is what ForYou's toString prints
 * for each entry of its genre array, through Arrays.toString.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

public class Genre implements Serializable {
    private int mRank;
    private int mCount;
    private int mGenreId;
    private String mGenreName;
    /**
     * mId and mGenreId are separate ints with separate setters; nothing here copies one into the
     * other.
     */
    private int mId;
    private int mSortIndex;
    private boolean mbPrimary;
    private int mGenreInfoCount;


    public int getRank() {
        return mRank;
    }

    public void setRank(int rank) {
        mRank = rank;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public int getGenreId() {
        return mGenreId;
    }

    public String getGenreName() {
        return mGenreName;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setGenreId(int genreId) {
        mGenreId = genreId;
    }

    public void setGenreName(String genreName) {
        mGenreName = genreName;
    }

    public int getSortIndex() {
        return mSortIndex;
    }

    public void setSortIndex(int sortIndex) {
        mSortIndex = sortIndex;
    }

    public boolean isPrimary() {
        return mbPrimary;
    }

    public void setPrimary(boolean bPrimary) {
        mbPrimary = bPrimary;
    }

    public int getGenreInfoCount() {
        return mGenreInfoCount;
    }

    public void setGenreInfoCount(int genreInfoCount) {
        mGenreInfoCount = genreInfoCount;
    }

    @Override
    public String toString() {
        // Prints mGenreId and mGenreName first, in a different order from the field declarations.
        // A null name prints as mGenreName='null'.
        return "Genre{" +
                "mGenreId=" + mGenreId +
                ", mGenreName='" + mGenreName + '\'' +
                ", mRank=" + mRank +
                ", mCount=" + mCount +
                ", mId=" + mId +
                ", mSortIndex=" + mSortIndex +
                ", mbPrimary=" + mbPrimary +
                ", mGenreInfoCount=" + mGenreInfoCount +
                '}';
    }
}
