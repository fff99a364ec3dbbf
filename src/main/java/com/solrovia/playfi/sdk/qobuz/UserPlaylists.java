package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * A page of the user's playlists, own and subscribed.
 */
public class UserPlaylists implements Serializable {

    private PlaylistDataSet playlistDataSet;

    public PlaylistDataSet getPlaylistDataSet() {
        return playlistDataSet;
    }

    public void setPlaylistDataSet(PlaylistDataSet playlistDataSet) {
        this.playlistDataSet = playlistDataSet;
    }
}
