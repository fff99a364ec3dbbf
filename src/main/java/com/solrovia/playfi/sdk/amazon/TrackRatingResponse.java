package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * The server's answer to a rating: a message for the user and whether to skip to the next track.
 */
public class TrackRatingResponse implements Serializable {
    private String mMessage;
    private boolean mbShouldSkip;

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public boolean getShouldSkip() {
        return mbShouldSkip;
    }

    public void setShouldSkip(boolean shouldSkip) {
        this.mbShouldSkip = shouldSkip;
    }
}
