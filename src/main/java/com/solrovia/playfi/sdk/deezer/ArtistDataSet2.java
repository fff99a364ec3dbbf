/*
 * Holds one page of artists, which the cache writes to and rebuilds from JSON through Gson.
 */
package com.solrovia.playfi.sdk.deezer;

import java.util.List;

/**
 * A page of artists.
 */
public class ArtistDataSet2 extends PagedDataSet {
    private List<Artist> artists;

    public List<Artist> getArtists() {
        return artists;
    }

    public void setArtists(List<Artist> artists) {
        this.artists = artists;
    }
}
