/*
 * A page of Highlights or Just For You entries decoded by Gson. Each item passes through the
 * BeatsItem adapter, so it may be an Album2, a BeatsMood or a plain BeatsItem; items is empty when
 * the answer has none.
 */
package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * A page of Highlights or Just For You entries.
 */
public class BeatsSearchResult implements Serializable {
    private int total;
    private int offset;
    private BeatsItem[] items = new BeatsItem[0];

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

    public BeatsItem[] getItems() {
        return items;
    }

    public void setItems(BeatsItem[] items) {
        this.items = items;
    }
}
