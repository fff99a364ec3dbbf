package com.solrovia.playfi.sdk.juke;

/**
 * A list of genres; named after the genre when it holds one genre's details.
 */
public class GenreDataSet extends JukeResource {

    private String mName;

    private Genre[] mGenres;

    public Genre[] getGenres() {
        return mGenres;
    }

    public void setGenres(Genre[] mGenres) {
        this.mGenres = mGenres;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }
}
