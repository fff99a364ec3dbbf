/*
 * Serializable holder for a stream's bitrate, reliability and media type, set and read through
 * accessors that do no checks.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class AudioInfo implements Serializable {
    private static final long serialVersionUID = -5922093342234861978L;
    /**
     * The numeric fields default to 0 and 0.0 until set, and the media type stays null, which
     * toString prints as 'null' in quotes.
     */
    private int mBitrate;
    private double mReliability;
    private String mMediaType;

    public int getBitrate() {
        return mBitrate;
    }

    public void setBitrate(int bitrate) {
        this.mBitrate = bitrate;
    }

    public double getReliability() {
        return mReliability;
    }

    public void setReliability(double reliability) {
        this.mReliability = reliability;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public void setMediaType(String mediaType) {
        this.mMediaType = mediaType;
    }

    @Override
    public String toString() {
        return "AudioInfo{" +
                "mBitrate=" + mBitrate +
                ", mReliability=" + mReliability +
                ", mMediaType='" + mMediaType + '\'' +
                '}';
    }
}
