/*
 * Wraps an array of MediaEndPoint together with a separately stored count.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;
import java.util.Arrays;

/**
 * MediaEndPointDataSet contains list of MediaEndPoints
 */
public class MediaEndPointDataSet implements Serializable {

    private static final long serialVersionUID = -8838324321023179449L;

    /**
     * Set on its own and never derived from the array, so it can disagree with
     * mMediaEndPoints.length.
     */
    private int mMediaEndPointCount;

    private MediaEndPoint[] mMediaEndPoints;

    public int getMediaEndPointCount() {
        return mMediaEndPointCount;
    }

    public void setMediaEndPointCount(int mediaEndPointCount) {
        mMediaEndPointCount = mediaEndPointCount;
    }

    public MediaEndPoint[] getMediaEndPoints() {
        // Hands out the stored array, not a copy.
        return mMediaEndPoints;
    }

    public void setMediaEndPoints(MediaEndPoint[] mediaEndPoints) {
        mMediaEndPoints = mediaEndPoints;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each endpoint through its own toString, or "null" when no array
        // is set.
        return "MediaEndPointDataSet{" +
                "mMediaEndPointCount=" + mMediaEndPointCount +
                ", mMediaEndPoints=" + Arrays.toString(mMediaEndPoints) +
                '}';
    }
}
