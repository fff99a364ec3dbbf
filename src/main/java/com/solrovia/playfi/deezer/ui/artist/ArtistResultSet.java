/*
 * Holds what an artist page loads, its top tracks and its albums, as one serializable pair that is
 * filled and read through plain accessors.
 */
package com.solrovia.playfi.deezer.ui.artist;

import com.solrovia.playfi.sdk.deezer.AlbumDataSet2;
import com.solrovia.playfi.sdk.deezer.DeezerTrack;

import java.io.Serializable;

/**
 * What an artist page shows: the artist's top tracks and albums.
 */
public class ArtistResultSet implements Serializable {
    /**
     * Null until set; the page's top tracks come as one DeezerTrack result.
     */
    private DeezerTrack topTracks;
    private AlbumDataSet2 albums;

    public DeezerTrack getTopTracks() {
        return topTracks;
    }

    public void setTopTracks(DeezerTrack topTracks) {
        this.topTracks = topTracks;
    }

    public AlbumDataSet2 getAlbums() {
        return albums;
    }

    public void setAlbums(AlbumDataSet2 albums) {
        this.albums = albums;
    }
}
