/*
 * Holds one genre's id and display name as plain settable fields, alongside the links and ETag
 * every Juke resource carries.
 */
package com.solrovia.playfi.sdk.juke;

/**
 * A Juke genre.
 */
public class Genre extends JukeResource {

    private String mGenreId;

    private String mName;

    public String getGenreId() {
        return mGenreId;
    }

    public void setGenreId(String mGenreId) {
        this.mGenreId = mGenreId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }
}
