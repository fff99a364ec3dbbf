/*
 * A page of playlists decoded by Gson, whose items default to an empty array when the answer has
 * none. getPlaylists and setPlaylists read and write the same items field as getItems and
 * setItems, so the two pairs are interchangeable.
 */
package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * A page of playlists.
 */
public class BeatsPlaylistResultSet implements Serializable {
    private int total;
    private int offset;
    private BeatsMood[] items = new BeatsMood[0];

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public BeatsMood[] getItems() {
        return items;
    }

    public void setItems(BeatsMood[] items) {
        this.items = items;
    }

    public BeatsMood[] getPlaylists() {
        return items;
    }

    public void setPlaylists(BeatsMood[] items) {
        this.items = items;
    }
}
