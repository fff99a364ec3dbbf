/*
 * Holds one page of an album listing; getAlbums and setAlbums are second names that share the
 * items array with getItems and setItems.
 */
package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * A page of albums.
 */
public class AlbumPage implements Serializable {
    private int total;
    private int offset;
    /**
     * Starts empty so an unset page iterates to nothing, though either setter can still store
     * null.
     */
    private Album2[] items = new Album2[0];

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

    public Album2[] getItems() {
        return items;
    }

    public void setItems(Album2[] items) {
        this.items = items;
    }

    public Album2[] getAlbums() {
        return items;
    }

    public void setAlbums(Album2[] items) {
        this.items = items;
    }
}
