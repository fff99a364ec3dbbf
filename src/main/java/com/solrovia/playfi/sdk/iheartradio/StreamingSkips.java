package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * This class represents the StreamingSkips object from the iHeartRadio Mediarnd API.
 * It details the streaming songs skips amounts.
 *
 */
public class StreamingSkips implements Serializable {

    /** Mediarnd StreamingSkips object's Stream Hour skips remaining*/
    private long mHourSkipsRemaining;

    /** Mediarnd StreamingSkips object's Stream Day skips remaining*/
    private long mDaySkipsRemaining;

    /**
     * Instantiates a new {@link StreamingSkips} object.
     */
    public StreamingSkips() {
        //do nothing
    }

    /**
     * @return {@link long} hour skips remaining
     **/
    public long getHourSkipsRemaining() {
        // 0 on a new object, which reads the same as no hourly skips left.
        return mHourSkipsRemaining;
    }

    public void setHourSkipsRemaining(long hourSkipsRemaining) {
        this.mHourSkipsRemaining = hourSkipsRemaining;
    }

    /**
     * @return {@link long} day skips remaining
     **/
    public long getDaySkipsRemaining() {
        // Held as a long, like the matching field in Reporting; 0 until set.
        return mDaySkipsRemaining;
    }

    public void setDaySkipsRemaining(long daySkipsRemaining) {
        this.mDaySkipsRemaining = daySkipsRemaining;
    }

    @Override
    public String toString() {
        return "StreamingSkips{" +
                "mHourSkipsRemaining=" + mHourSkipsRemaining +
                ", mDaySkipsRemaining=" + mDaySkipsRemaining +
                '}';
    }
}
