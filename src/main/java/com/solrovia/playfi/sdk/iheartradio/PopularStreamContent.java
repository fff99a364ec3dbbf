/*
 * Serializable holder for five stream address strings of one station, covering Shoutcast, HLS and
 * RTMP in plain and secure forms. Each is set and read on its own, with no checks, and toString
 * prints all five.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so changing the fields changes the computed one and breaks
 * reading older serialized copies.
 */
public class PopularStreamContent implements Serializable
{
    private String mShoutcastStream;
    private String mSecureShoutcastStream;
    private String mSecureHlsStream;
    private String mSecureRtmpStream;
    private String mHlsStream;

    public String getShoutcastStream()
    {
        return mShoutcastStream;
    }

    public void setShoutcastStream(String aShoutcastStream)
    {
        this.mShoutcastStream = aShoutcastStream;
    }

    public String getSecureShoutcastStream()
    {
        return mSecureShoutcastStream;
    }

    public void setSecureShoutcastStream(String aSecureShoutcastStream)
    {
        this.mSecureShoutcastStream = aSecureShoutcastStream;
    }

    public String getSecureHlsStream()
    {
        return mSecureHlsStream;
    }

    public void setSecureHlsStream(String aSecureHlsStream)
    {
        this.mSecureHlsStream = aSecureHlsStream;
    }

    public String getSecureRtmpStream()
    {
        return mSecureRtmpStream;
    }

    public void setSecureRtmpStream(String aSecureRtmpStream)
    {
        this.mSecureRtmpStream = aSecureRtmpStream;
    }

    public String getHlsStream()
    {
        return mHlsStream;
    }

    public void setHlsStream(String aHlsStream)
    {
        this.mHlsStream = aHlsStream;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("PopularStreamContent{");
        // Each value is wrapped in single quotes, so an unset field prints as 'null' and an empty
        // one as ''.
        sb.append("mShoutcastStream='").append(mShoutcastStream).append('\'');
        sb.append(", mSecureShoutcastStream='").append(mSecureShoutcastStream).append('\'');
        sb.append(", mSecureHlsStream='").append(mSecureHlsStream).append('\'');
        sb.append(", mSecureRtmpStream='").append(mSecureRtmpStream).append('\'');
        sb.append(", mHlsStream='").append(mHlsStream).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
