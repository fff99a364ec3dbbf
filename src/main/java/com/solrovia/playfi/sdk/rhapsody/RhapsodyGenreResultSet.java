package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * One page of a list: the items and the offset of the first.
 */
public class RhapsodyGenreResultSet implements Serializable {
    private int offset;
    private RhapsodyGenre[] genres = new RhapsodyGenre[0];

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public RhapsodyGenre[] getGenres() {
        return genres;
    }

    public void setGenres(RhapsodyGenre[] genres) {
        this.genres = genres;
    }
}
