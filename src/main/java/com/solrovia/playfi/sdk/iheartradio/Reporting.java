package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class represents the Reporting object from the iHeartRadio Mediarnd API.
 * It details the streamable song.
 *
 */
public class Reporting implements Serializable {

    /** Mediarnd Reporting object's Error array */
    private Error[] mErrors;

    /** Mediarnd Reporting object's Stream Hour skips remaining*/
    private long mHourSkipsRemaining;

    /** Mediarnd Reporting object's Stream Day skips remaining*/
    private long mDaySkipsRemaining;

    /** Mediarnd Reporting object's IsActiveStreamer value*/
    boolean mbIsActiveStreamer;

    /** Mediarnd Reporting object's Active Streamer string value*/
    private String mActiveStreamer;

    /**
     * Instantiates a new {@link Reporting} object.
     */
    public Reporting() {
        // do nothing
    }

    /**
     * @return {@link Error}[]{}
     */
    public Error[] getErrors() {
        // Returned as held, not copied; null until setErrors is called.
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        this.mErrors = errors;
    }

    /**
     * @return {@link long} hour skips remaining
     **/
    public long getHourSkipsRemaining() {
        // Defaults to 0 on a new object, which cannot be told apart from a real count of zero
        // skips left.
        return mHourSkipsRemaining;
    }

    public void setHourSkipsRemaining(long hourSkipsRemaining) {
        this.mHourSkipsRemaining = hourSkipsRemaining;
    }

    /**
     * @return {@link long} day skips remaining
     **/
    public long getDaySkipsRemaining() {
        return mDaySkipsRemaining;
    }

    public void setDaySkipsRemaining(long daySkipsRemaining) {
        this.mDaySkipsRemaining = daySkipsRemaining;
    }

    /**
     * @return {@link boolean} whether or not the current Streamer is active or not
     **/
    public boolean isIsActiveStreamer() {
        // Kept apart from mActiveStreamer; setting one never updates the other.
        return mbIsActiveStreamer;
    }

    /**
     * The field is package-private, so code in this package can also write it directly without
     * this setter.
     */
    public void setIsActiveStreamer(boolean activeStreamer) {
        this.mbIsActiveStreamer = activeStreamer;
    }

    /**
     * @return {@link String} Active Streamer
     **/
    public String getActiveStreamer() {
        return mActiveStreamer;
    }

    public void setActiveStreamer(String activeStreamer) {
        this.mActiveStreamer = activeStreamer;
    }

    @Override
    public String toString() {
        // Each Error prints through its own toString; an unset array prints as "null".
        return "Reporting{" +
                "mErrors=" + Arrays.toString(mErrors) +
                ", mHourSkipsRemaining=" + mHourSkipsRemaining +
                ", mDaySkipsRemaining=" + mDaySkipsRemaining +
                ", mbIsActiveStreamer=" + mbIsActiveStreamer +
                ", mActiveStreamer='" + mActiveStreamer + '\'' +
                '}';
    }
}
