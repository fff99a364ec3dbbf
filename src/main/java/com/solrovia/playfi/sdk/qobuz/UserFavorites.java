package com.solrovia.playfi.sdk.qobuz;

/**
 * A page of the user's favourite albums, artists or tracks (the list not asked for is null).
 */
public class UserFavorites {

    private AlbumDataSet albums;
    private ArtistDataSet artists;
    private TrackDataSet tracks;

    public AlbumDataSet getAlbums() {
        return albums;
    }

    public void setAlbums(AlbumDataSet albums) {
        this.albums = albums;
    }

    public ArtistDataSet getArtists() {
        return artists;
    }

    public void setArtists(ArtistDataSet artists) {
        this.artists = artists;
    }

    public TrackDataSet getTracks() {
        return tracks;
    }

    public void setTracks(TrackDataSet tracks) {
        this.tracks = tracks;
    }
}
