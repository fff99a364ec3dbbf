package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * A browse answered by a redirect: its response code and the location to browse instead.
 */
public class RedirectionDetails implements Serializable {
    private int mResponseCode;
    private String mRedirectionLocation;

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getRedirectionLocation() {
        return mRedirectionLocation;
    }
}
