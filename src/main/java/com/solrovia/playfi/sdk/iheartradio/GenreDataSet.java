/*
 * Holds one array of genres behind a getter and setter; it has no errors field, unlike many of the
 * answer types here.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * The live radio genres.
 */
public class GenreDataSet implements Serializable {
    private static final long serialVersionUID = -1526737521993168448L;

    private Genre[] mGenreInfo;

    public Genre[] getGenreInfo() {
        return mGenreInfo;
    }

    public void setGenreInfo(Genre[] genreInfo) {
        mGenreInfo = genreInfo;
    }
}
