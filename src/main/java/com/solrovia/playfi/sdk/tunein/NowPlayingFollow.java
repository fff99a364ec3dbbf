package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;
import java.util.Arrays;

/**
 * NowPlayingFollow is a data member of NowPlayingDataSet
 * It will contain list of Options and count of the same
 */
public class NowPlayingFollow implements Serializable {

    /**
     * mOptionsCount is stored apart from mOptions and is not checked against its length. A null
     * mOptions prints as "null".
     */
    private static final long serialVersionUID = 2100228867102826504L;

    private int mOptionsCount;

    private Options[] mOptions;

    public int getOptionsCount() {
        return mOptionsCount;
    }

    public void setOptionsCount(int optionsCount) {
        mOptionsCount = optionsCount;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public Options[] getOptions() {
        return mOptions;
    }

    public void setOptions(Options[] options) {
        mOptions = options;
    }

    @Override
    public String toString() {
        return "NowPlayingFollow{" +
                "mOptionsCount=" + mOptionsCount +
                ", mOptions=" + Arrays.toString(mOptions) +
                '}';
    }
}
