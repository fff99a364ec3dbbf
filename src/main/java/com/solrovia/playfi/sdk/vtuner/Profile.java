package com.solrovia.playfi.sdk.vtuner;

import java.io.Serializable;
import java.util.Map;

/**
 * What a station is playing now (a directory item of type Display).
 */
public class Profile implements Serializable {

    private static final long serialVersionUID = -4581309652058034220L;

    private final String name;
    private final String title;
    private final String artist;
    private final String album;

    /**
     * Read from one item of a directory answer (its element texts by tag).
     */
    Profile(Map<String, String> item) {
        name = item.get("StationName");
        title = item.get("SongTitle");
        artist = item.get("Artist");
        album = item.get("Album");
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }
}
