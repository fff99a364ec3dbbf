/*
 * Adds the list of playlists to the paging fields of PagedDataSet; FavoritePlaylistDataSet
 * overrides the getter.
 */
package com.solrovia.playfi.sdk.deezer;

import java.util.List;

/**
 * A page of playlists.
 */
public class PlaylistDataSet extends PagedDataSet {
    private List<Playlist> playlists;

    public List<Playlist> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
    }
}
