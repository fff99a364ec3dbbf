package com.solrovia.playfi.sdk.tidal;

import java.io.Serializable;

/**
 * Error details returned by the TIDAL servers; the sub status is a {@link TidalErrorCode} code.
 */
public class Error implements Serializable {

    private int mSubStatus;
    private String mUserMessage;

    public int getSubStatus() {
        return mSubStatus;
    }

    public String getUserMessage() {
        return mUserMessage;
    }
}
