/*
 * Holds one page of artists as an array that is null until set.
 */
package com.solrovia.playfi.sdk.juke;

/**
 * A page of artists.
 */
public class ArtistDataSet extends JukeResource {

    private Artist[] mArtists;

    public Artist[] getArtists() {
        return mArtists;
    }

    public void setArtists(Artist[] mArtists) {
        this.mArtists = mArtists;
    }
}
