package com.solrovia.playfi.sdk.googleplaymusic;

import java.io.Serializable;

/**
 * A genre of the library and how many of its albums there are.
 */
public class GooglePlayGenre implements Serializable {
    private final String genreName;
    private int noOfAlbums;

    public GooglePlayGenre(String genreName) {
        this.genreName = genreName;
    }

    public String getGenreName() {
        return genreName;
    }

    public int getNoOfAlbums() {
        return noOfAlbums;
    }

    public void setNoOfAlbums(int noOfAlbums) {
        this.noOfAlbums = noOfAlbums;
    }
}
