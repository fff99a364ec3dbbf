/*
 * Wraps the tracks array of one answer with the inherited links and ETag.
 */
package com.solrovia.playfi.sdk.juke;

/**
 * A page of tracks.
 */
public class TrackDataSet extends JukeResource {

    private Track[] mTracks;

    public Track[] getTracks() {
        return mTracks;
    }

    public void setTracks(Track[] mTracks) {
        this.mTracks = mTracks;
    }
}
