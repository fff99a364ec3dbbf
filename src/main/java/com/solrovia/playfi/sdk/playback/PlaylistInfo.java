package com.solrovia.playfi.sdk.playback;

import java.io.Serializable;

/**
 * One of the user's playlists.
 */
public class PlaylistInfo implements Serializable {

    private final int id;
    private final String name;
    private final int songCount;

    public PlaylistInfo(int id, String name, int songCount) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSongCount() {
        return songCount;
    }
}
