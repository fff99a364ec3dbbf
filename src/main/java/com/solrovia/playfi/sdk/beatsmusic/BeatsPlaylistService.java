/*
 * A page of tracks decoded by Gson from track endpoints, with items empty by default. getTracks
 * returns the same array as getItems; there is no matching setter alias, so writes go through
 * setItems.
 */
package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * A page of tracks.
 */
public class BeatsPlaylistService implements Serializable {
    private int total;
    private int offset;
    private BeatsTrack3[] items = new BeatsTrack3[0];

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

    public BeatsTrack3[] getItems() {
        return items;
    }

    public void setItems(BeatsTrack3[] items) {
        this.items = items;
    }

    public BeatsTrack3[] getTracks() {
        return items;
    }
}
