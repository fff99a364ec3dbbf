package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * The tracks of a chunk, and how many the whole container holds.
 */
public class TrackInstances implements Serializable {
    private int mInstanceCount;
    private TrackInstance[] mInstanceList;

    public int getInstanceCount() {
        return mInstanceCount;
    }

    public void setInstanceCount(int instanceCount) {
        this.mInstanceCount = instanceCount;
    }

    public TrackInstance[] getInstanceList() {
        return mInstanceList;
    }

    public void setInstanceList(TrackInstance[] instanceList) {
        this.mInstanceList = instanceList;
    }
}
