/*
 * A page of curators that Gson decodes from the curators endpoint, holding total, offset and the
 * curator items. items defaults to an empty array, so a page without items reads as empty.
 */
package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * A page of curators.
 */
public class BeatsTrack2 implements Serializable {
    private int total;
    private int offset;
    private BeatsCurator[] items = new BeatsCurator[0];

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

    public BeatsCurator[] getItems() {
        return items;
    }

    public void setItems(BeatsCurator[] items) {
        this.items = items;
    }
}
