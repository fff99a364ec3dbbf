/*
 * Holds the user's playlists as one array, which is null until setPlaylists runs; the setter
 * replaces the whole array at once.
 */
package com.solrovia.playfi.sdk.playback;

import java.io.Serializable;

/**
 * The signed-in user's music: their playlists.
 */
public class ServiceInfo implements Serializable {

    private PlaylistInfo[] playlists;

    public PlaylistInfo[] getPlaylists() {
        return playlists;
    }

    public void setPlaylists(PlaylistInfo[] playlists) {
        this.playlists = playlists;
    }
}
