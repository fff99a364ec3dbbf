package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * The answer to a search: the query and a page each of albums, artists, tracks and playlists
 * (a section is null when not asked for).
 */
public class SearchDataSet implements Serializable {

    private String value;
    private AlbumDataSet albumDataSet;
    private ArtistDataSet artistDataSet;
    private TrackDataSet trackDataSet;
    private PlaylistDataSet playlistDataSet;

    /** The query searched for. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public AlbumDataSet getAlbumDataSet() {
        return albumDataSet;
    }

    public void setAlbumDataSet(AlbumDataSet albumDataSet) {
        this.albumDataSet = albumDataSet;
    }

    public ArtistDataSet getArtistDataSet() {
        return artistDataSet;
    }

    public void setArtistDataSet(ArtistDataSet artistDataSet) {
        this.artistDataSet = artistDataSet;
    }

    public TrackDataSet getTrackDataSet() {
        return trackDataSet;
    }

    public void setTrackDataSet(TrackDataSet trackDataSet) {
        this.trackDataSet = trackDataSet;
    }

    public PlaylistDataSet getPlaylistDataSet() {
        return playlistDataSet;
    }

    public void setPlaylistDataSet(PlaylistDataSet playlistDataSet) {
        this.playlistDataSet = playlistDataSet;
    }
}
