package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * One page of a list: the items and the offset of the first.
 */
public class RhapsodyAlbumResultSet implements Serializable {
    private int offset;
    private RhapsodyAlbum[] albums = new RhapsodyAlbum[0];

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public RhapsodyAlbum[] getAlbums() {
        return albums;
    }

    public void setAlbums(RhapsodyAlbum[] albums) {
        this.albums = albums;
    }
}
