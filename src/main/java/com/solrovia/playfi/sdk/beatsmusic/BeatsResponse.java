/*
 * A page of search hits that BeatsMusicClient.find fills by hand rather than by Gson. The offset
 * echoes the requested one and total comes from the answer. getData returns the same array as
 * getItems, and that array's runtime type may be a subclass array.
 */
package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * A page of search hits (the refs of one kind).
 */
public class BeatsResponse implements Serializable {
    private int total;
    private int offset;
    public BeatsSearchItem[] items = new BeatsSearchItem[0];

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

    public BeatsSearchItem[] getItems() {
        return items;
    }

    public void setItems(BeatsSearchItem[] items) {
        this.items = items;
    }

    public BeatsSearchItem[] getData() {
        return items;
    }
}
