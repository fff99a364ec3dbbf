/*
 * Mutable playlist id and name, filled in through the setters after construction; both stay null
 * until set, so toString gives null before setPlaylistName runs.
 */
package com.solrovia.playfi.sdk.googleplaymusic;

import java.io.Serializable;

/**
 * A playlist of the account.
 */
public class GooglePlayPlaylist implements Serializable {
    private String playlistId;
    private String playlistName;

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    /**
     * Package-private, so only code in this package can set the name.
     */
    void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    @Override
    public String toString() {
        return playlistName;
    }
}
