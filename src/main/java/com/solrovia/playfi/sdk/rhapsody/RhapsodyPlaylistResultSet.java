package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * One page of a list: the items and the offset of the first.
 */
public class RhapsodyPlaylistResultSet implements Serializable {
    private int offset;
    private RhapsodyPlaylist[] playlists = new RhapsodyPlaylist[0];

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public RhapsodyPlaylist[] getPlaylists() {
        return playlists;
    }

    public void setPlaylists(RhapsodyPlaylist[] playlists) {
        this.playlists = playlists;
    }
}
