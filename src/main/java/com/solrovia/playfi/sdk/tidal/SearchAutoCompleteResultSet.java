/*
 * Groups one query's suggestions by kind: tracks, albums, artists and playlists, each array set
 * and returned as given. A kind that was never set reads back as null, not as an empty array.
 */
package com.solrovia.playfi.sdk.tidal;

import java.io.Serializable;

/**
 * Search suggestions of each kind for one query.
 */
public class SearchAutoCompleteResultSet implements Serializable {

    /**
     * The four arrays are independent; nothing ties their lengths or order together.
     */
    private Track[] mTracks;
    private Album[] mAlbums;
    private Artist[] mArtists;
    private Playlist[] mPlaylists;

    public Track[] getTracks() {
        return mTracks;
    }

    public void setTracks(Track[] tracks) {
        this.mTracks = tracks;
    }

    public Album[] getAlbums() {
        return mAlbums;
    }

    public void setAlbums(Album[] albums) {
        this.mAlbums = albums;
    }

    public Artist[] getArtists() {
        return mArtists;
    }

    public void setArtists(Artist[] artists) {
        this.mArtists = artists;
    }

    public Playlist[] getPlaylists() {
        return mPlaylists;
    }

    public void setPlaylists(Playlist[] playlists) {
        this.mPlaylists = playlists;
    }
}
