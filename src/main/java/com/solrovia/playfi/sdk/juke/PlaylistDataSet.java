/*
 * Wraps the playlists array of one answer, plus the links and ETag inherited from the resource
 * base.
 */
package com.solrovia.playfi.sdk.juke;

/**
 * A page of playlists.
 */
public class PlaylistDataSet extends JukeResource {

    private Playlist[] mPlaylists;

    public Playlist[] getPlaylists() {
        return mPlaylists;
    }

    public void setPlaylists(Playlist[] mPlaylists) {
        this.mPlaylists = mPlaylists;
    }
}
