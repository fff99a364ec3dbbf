package com.solrovia.playfi.sdk.qobuz;

/**
 * An artist with a page of the artist's albums.
 */
public class ArtistDetails extends Artist {

    private AlbumDataSet albums;

    public AlbumDataSet getAlbums() {
        return albums;
    }

    public void setAlbums(AlbumDataSet albums) {
        this.albums = albums;
    }
}
