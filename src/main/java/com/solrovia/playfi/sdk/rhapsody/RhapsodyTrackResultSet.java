package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * One page of a list: the items and the offset of the first.
 */
public class RhapsodyTrackResultSet implements Serializable {
    private int offset;
    private RhapsodyTrack[] tracks = new RhapsodyTrack[0];

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public RhapsodyTrack[] getTracks() {
        return tracks;
    }

    public void setTracks(RhapsodyTrack[] tracks) {
        this.tracks = tracks;
    }
}
