/*
 * Wraps an array of Genre entries, stored and returned as given; null until set.
 */
package com.solrovia.playfi.sdk.tidal;

import java.io.Serializable;

/**
 * A list of browse entries.
 */
public class GenreResultSet implements Serializable {

    private Genre[] mGenres;

    public Genre[] getGenres() {
        return mGenres;
    }

    public void setGenres(Genre[] genres) {
        this.mGenres = genres;
    }
}
