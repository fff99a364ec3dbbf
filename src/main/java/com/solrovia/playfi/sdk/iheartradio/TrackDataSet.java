/*
 * Wraps tracks looked up by id with an errors array from the same answer; either may be null.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * Tracks looked up by id.
 */
public class TrackDataSet implements Serializable {
    private static final long serialVersionUID = 2476074247136876610L;

    private Error[] mErrors;
    private Track[] mTracks;

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    public Track[] getTracks() {
        return mTracks;
    }

    public void setTracks(Track[] tracks) {
        mTracks = tracks;
    }
}
