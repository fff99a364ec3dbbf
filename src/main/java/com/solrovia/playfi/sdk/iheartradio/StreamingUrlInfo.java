/*
 * Holds the streaming details of one response as plain serializable state: a duration, an item
 * count, arrays of stream items and errors, a skips object, and a playlist name and id. Each value
 * is set and read through its own accessor pair, with no checks and no derived values.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

public class StreamingUrlInfo implements Serializable {

    private int mDuration;
    /**
     * Stored apart from mStreamItems, so nothing keeps it equal to that array's length, and
     * callers set the two separately.
     */
    private int mItemsCount;
    private StreamItems[] mStreamItems;
    private Error[] mErrors;
    private StreamingSkips mStreamSkips;
    private String mPlaylistName;
    private String mPlaylistId;

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] mErrors) {
        this.mErrors = mErrors;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int mDuration) {
        this.mDuration = mDuration;
    }

    public int getItemsCount() {
        return mItemsCount;
    }

    public void setItemsCount(int mItemsCount) {
        this.mItemsCount = mItemsCount;
    }

    public StreamItems[] getStreamItems() {
        return mStreamItems;
    }

    /**
     * Keeps the caller's array reference as given, so later changes to that array show through
     * getStreamItems.
     */
    public void setStreamItems(StreamItems[] mStreamItems) {
        this.mStreamItems = mStreamItems;
    }

    public StreamingSkips getStreamSkips() {
        return mStreamSkips;
    }

    public void setStreamSkips(StreamingSkips mStreamSkips) {
        this.mStreamSkips = mStreamSkips;
    }

    public String getPlaylistName() {
        return mPlaylistName;
    }

    public void setPlaylistName(String mPlaylistName) {
        this.mPlaylistName = mPlaylistName;
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    public void setPlaylistId(String mPlaylistId) {
        this.mPlaylistId = mPlaylistId;
    }

    @Override
    public String toString() {
        return "StreamingUrlInfo{" +
                "mDuration=" + mDuration +
                ", mItemsCount=" + mItemsCount +
                ", mStreamItems=" + Arrays.toString(mStreamItems) +
                ", mErrors=" + Arrays.toString(mErrors) +
                ", mStreamSkips=" + mStreamSkips +
                '}';
    }
}
