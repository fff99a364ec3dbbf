package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * The server's answer to a playback event report: accepted or not, or a server error.
 */
public class PlaybackEventReport implements Serializable {
    private boolean mbResponse;
    private Error mServerError;

    public boolean getResponse() {
        return mbResponse;
    }

    public void setResponse(boolean response) {
        this.mbResponse = response;
    }

    public Error getServerError() {
        return mServerError;
    }

    public void setServerError(Error serverError) {
        this.mServerError = serverError;
    }
}
