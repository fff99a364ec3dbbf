/*
 * A Serializable record of a track name and an array of restriction codes. The name can only be
 * set, and it shows up only in toString.
 */
package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class holds an array of {@link RestrictionsCode}s.
 */
public class Restrictions implements Serializable {

    private String mTrackName;
    private RestrictionsCode[] mRestrictionsCodes;

    public void setTrackName(String mTrackName) {
        this.mTrackName = mTrackName;
    }

    public RestrictionsCode[] getRestrictionCodes() {
        return mRestrictionsCodes;
    }

    /**
     * Stores the caller's array reference without copying, so later changes to that array are
     * visible through getRestrictionCodes.
     */
    public void setRestrictionCodes(RestrictionsCode[] restrictionCodes) {
        this.mRestrictionsCodes = restrictionCodes;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" if no codes were ever set.
        return "Restrictions{" +
                "mTrackName='" + mTrackName + '\'' +
                ", mRestrictionsCodes=" + Arrays.toString(mRestrictionsCodes) +
                '}';
    }
}
