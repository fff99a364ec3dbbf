/*
 * Holds a playlist's id, name and song count, all fixed at construction. The id and count are
 * boxed Integers, so either may be null, and unboxing a null one throws.
 */
package com.solrovia.playfi.sdk.playback;

import java.io.Serializable;

/**
 * One of the user's playlists.
 */
public class PlaylistInfo implements Serializable {

    private final Integer id;
    private final String name;
    private final Integer songCount;

    public PlaylistInfo(Integer id, String name, Integer songCount) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getSongCount() {
        return songCount;
    }
}
