package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A Class that represents IHeartRadio Content Streams
 */
public class ContentStreams implements Serializable {
    /**
     * Every stream starts as null and stays null until its setter runs. No stream is derived from
     * another, so a caller choosing a format must handle null for any of them. No serialVersionUID
     * is declared, so Java computes one from the class shape. Adding, removing or retyping a field
     * changes it, and objects serialized before the change then fail to deserialize.
     */
    private String mHlsStream;
    private String mShoutcastStream;
    private String mSecureRtmpStream;
    private String mSecureHlsStream;
    private String mSecureShoutcastStream;
    private String mPlsStream;
    private String mStwStream;
    private String mSecurePlsStream;
    private String mFlvStream;

    /**
     * Retrieve the HLS stream
     *
     * @return The HLS stream
     */
    public String getHlsStream() {
        return mHlsStream;
    }

    /**
     * Set the HLS stream
     *
     * @param hlsStream The HLS stream
     */
    public void setHlsStream(String hlsStream) {
        mHlsStream = hlsStream;
    }

    /**
     * Retrieve the Shoutcast stream
     *
     * @return The Shoutcast stream
     */
    public String getShoutcastStream() {
        return mShoutcastStream;
    }

    /**
     * Set the Shoutcast stream
     *
     * @param shoutcastStream The Shoutcast stream
     */
    public void setShoutcastStream(String shoutcastStream) {
        mShoutcastStream = shoutcastStream;
    }

    /**
     * Retrieve the Secure Rtmp stream
     *
     * @return The Secure Rtmp stream
     */
    public String getSecureRtmpStream() {
        return mSecureRtmpStream;
    }

    /**
     * Set the Secure Rtmp stream
     *
     * @param secureRtmpStream The Secure Rtmp stream
     */
    public void setSecureRtmpStream(String secureRtmpStream) {
        mSecureRtmpStream = secureRtmpStream;
    }

    /**
     * Retrieve the Secure HLS stream
     *
     * @return The Secure HLS stream
     */
    public String getSecureHlsStream() {
        return mSecureHlsStream;
    }

    /**
     * Set the Secure HLS stream
     *
     * @param secureHlsStream The Secure HLS stream
     */
    public void setSecureHlsStream(String secureHlsStream) {
        mSecureHlsStream = secureHlsStream;
    }

    /**
     * Retrieve the Secure Shoutcast stream
     *
     * @return The Secure Shoutcast stream
     */
    public String getSecureShoutcastStream() {
        return mSecureShoutcastStream;
    }

    /**
     * Set the Secure Shoutcast stream
     *
     * @param secureShoutcastStream The Secure Shoutcast stream
     */
    public void setSecureShoutcastStream(String secureShoutcastStream) {
        mSecureShoutcastStream = secureShoutcastStream;
    }

    /**
     * Retrieve the PLS stream
     *
     * @return The PLS stream
     */
    public String getPlsStream() {
        return mPlsStream;
    }

    /**
     * Set the Pls stream
     *
     * @param plsStream The Pls stream
     */
    public void setPlsStream(String plsStream) {
        mPlsStream = plsStream;
    }

    /**
     * Retrieve the STW stream
     *
     * @return The STW stream
     */
    public String getStwStream() {
        return mStwStream;
    }

    /**
     * Set the STW stream
     *
     * @param stwStream The STW stream
     */
    public void setStwStream(String stwStream) {
        mStwStream = stwStream;
    }

    /**
     * Retrieve the Secure PLS stream
     *
     * @return The Secure PLS stream
     */
    public String getSecurePlsStream() {
        return mSecurePlsStream;
    }

    /**
     * Set the Secure PLS stream
     *
     * @param securePlsStream The Secure PLS stream
     */
    public void setSecurePlsStream(String securePlsStream) {
        mSecurePlsStream = securePlsStream;
    }

    /**
     * Retrieve the FLV stream
     *
     * @return The FLV stream
     */
    public String getFlvStream() {
        return mFlvStream;
    }

    /**
     * Set the FLV stream
     *
     * @param flvStream The FLV stream
     */
    public void setFlvStream(String flvStream) {
        mFlvStream = flvStream;
    }

    @Override
    public String toString() {
        // An unset stream prints as 'null' in quotes, which looks the same as a stream whose value
        // is the text "null". Fields print in declaration order, so add any new stream here too or
        // it will be missing from the output.
        return "ContentStreams{" +
                "mHlsStream='" + mHlsStream + '\'' +
                ", mShoutcastStream='" + mShoutcastStream + '\'' +
                ", mSecureRtmpStream='" + mSecureRtmpStream + '\'' +
                ", mSecureHlsStream='" + mSecureHlsStream + '\'' +
                ", mSecureShoutcastStream='" + mSecureShoutcastStream + '\'' +
                ", mPlsStream='" + mPlsStream + '\'' +
                ", mStwStream='" + mStwStream + '\'' +
                ", mSecurePlsStream='" + mSecurePlsStream + '\'' +
                ", mFlvStream='" + mFlvStream + '\'' +
                '}';
    }
}
