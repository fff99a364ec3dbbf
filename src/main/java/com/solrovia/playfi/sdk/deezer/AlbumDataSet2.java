/*
 * Holds one page of albums, which the cache writes to and rebuilds from JSON through Gson.
 */
package com.solrovia.playfi.sdk.deezer;

import java.util.List;

/**
 * A page of albums.
 */
public class AlbumDataSet2 extends PagedDataSet {
    private List<Album> albums;

    public List<Album> getAlbums() {
        return albums;
    }

    public void setAlbums(List<Album> albums) {
        this.albums = albums;
    }
}
