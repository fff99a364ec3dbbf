/*
 * Serializable result of a recently played lookup: a duration, a total, a hit count, an array of
 * CustomRadioInfo hits and an array of errors. Values are only stored and returned, and toString
 * prints both arrays element by element.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

public class RecentPlayListInfo implements Serializable
{
    private int mDuration;
    private int mTotal;
    /**
     * Stored separately from mHits. Nothing here keeps it equal to mHits.length, so the two can
     * disagree.
     */
    private int mHitsCount;
    private CustomRadioInfo[] mHits;
    private Error[] mErrors;



    public Error[] getErrors()
    {
        return mErrors;
    }

    public void setErrors(Error[] aErrors)
    {
        this.mErrors = aErrors;
    }

    public int getDuration()
    {
        return mDuration;
    }

    public void setDuration(int aDuration)
    {
        this.mDuration = aDuration;
    }

    public int getTotal()
    {
        return mTotal;
    }

    public void setTotal(int aTotal)
    {
        this.mTotal = aTotal;
    }

    public int getHitsCount()
    {
        return mHitsCount;
    }

    public void setHitsCount(int aHitsCount)
    {
        this.mHitsCount = aHitsCount;
    }

    public CustomRadioInfo[] getHits()
    {
        return mHits;
    }

    public void setHits(CustomRadioInfo[] aHits)
    {
        this.mHits = aHits;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("RecentPlayListInfo{");
        sb.append("mDuration=").append(mDuration);
        sb.append(", mTotal=").append(mTotal);
        // Arrays.toString prints null for a null array and [] for an empty one.
        sb.append(", mHits=").append(Arrays.toString(mHits));
        sb.append(", mErrors=").append(Arrays.toString(mErrors));
        sb.append(", mHitsCount=").append(mHitsCount);
        sb.append('}');
        return sb.toString();
    }
}
