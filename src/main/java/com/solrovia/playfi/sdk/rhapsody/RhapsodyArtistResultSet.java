package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * One page of a list: the items and the offset of the first.
 */
public class RhapsodyArtistResultSet implements Serializable {
    private int offset;
    private RhapsodyArtist[] artists = new RhapsodyArtist[0];

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public RhapsodyArtist[] getArtists() {
        return artists;
    }

    public void setArtists(RhapsodyArtist[] artists) {
        this.artists = artists;
    }
}
