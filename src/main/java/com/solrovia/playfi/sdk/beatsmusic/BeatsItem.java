package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * An entry of a Beats list: an activity (a set of playlists), or in Highlights and Just For You an album or a playlist.
 */
public class BeatsItem implements Serializable {
    private String id;
    private String name;
    private int playlistCount;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPlaylistCount() {
        return playlistCount;
    }
}
