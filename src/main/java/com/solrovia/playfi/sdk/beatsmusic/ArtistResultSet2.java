/*
 * Holds one page of an artist listing; getArtists and setArtists reach the same items array as
 * getItems and setItems.
 */
package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * A page of artists.
 */
public class ArtistResultSet2 implements Serializable {
    private int total;
    private int offset;
    /**
     * Empty by default, so an unset page yields no artists; a setter given null replaces it with
     * null.
     */
    private ArtistData[] items = new ArtistData[0];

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

    public ArtistData[] getItems() {
        return items;
    }

    public void setItems(ArtistData[] items) {
        this.items = items;
    }

    public ArtistData[] getArtists() {
        return items;
    }

    public void setArtists(ArtistData[] items) {
        this.items = items;
    }
}
