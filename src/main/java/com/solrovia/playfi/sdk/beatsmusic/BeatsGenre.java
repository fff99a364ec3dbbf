/*
 * Holds one page of genres; getGenres and setGenres are second names that share the items array
 * with getItems and setItems.
 */
package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * A page of genres.
 */
public class BeatsGenre implements Serializable {
    private int total;
    private int offset;
    /**
     * Empty by default, so an unset page lists no genres; offset and total stay 0 until set.
     */
    private BeatsCuration[] items = new BeatsCuration[0];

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

    public BeatsCuration[] getItems() {
        return items;
    }

    public void setItems(BeatsCuration[] items) {
        this.items = items;
    }

    public BeatsCuration[] getGenres() {
        return items;
    }

    public void setGenres(BeatsCuration[] items) {
        this.items = items;
    }
}
