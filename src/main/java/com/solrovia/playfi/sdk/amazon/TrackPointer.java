package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * Points at one track of a chunk: the chunk's path relative to the current one, "path#title"
 * ("" or "#title" for the current chunk), and the track's index in it (negative counts from the end).
 */
public class TrackPointer implements Serializable {
    private String mChunk;
    private int mIndexWithinChunk;

    public String getChunk() {
        return mChunk;
    }

    public void setChunk(String chunk) {
        this.mChunk = chunk;
    }

    public int getIndexWithinChunk() {
        return mIndexWithinChunk;
    }

    public void setIndexWithinChunk(int indexWithinChunk) {
        this.mIndexWithinChunk = indexWithinChunk;
    }

    @Override
    public String toString() {
        return "TrackPointer{mChunk='" + mChunk + "', mIndexWithinChunk=" + mIndexWithinChunk + '}';
    }
}
