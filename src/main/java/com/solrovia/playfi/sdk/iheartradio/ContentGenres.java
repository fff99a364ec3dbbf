/*
 * Holds one genre entry as an int id, a name, a sort position and a primary flag, with getters,
 * setters and a toString dump.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

public class ContentGenres implements Serializable {
    private int mId;
    private String mName;
    /**
     * Only stored: nothing here compares entries, so ordering several genres by this value or
     * picking the primary one is left to callers.
     */
    private int mSortIndex;
    private boolean mbPrimary;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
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

    public void setPrimary(boolean primary) {
        mbPrimary = primary;
    }

    @Override
    public String toString() {
        return "ContentGenres{" +
                "mId=" + mId +
                ", mName='" + mName + '\'' +
                ", mSortIndex=" + mSortIndex +
                ", mbPrimary=" + mbPrimary +
                '}';
    }
}
