package com.solrovia.playfi.sdk.playback;

import java.io.Serializable;

/**
 * An artist's station: its id (the artist's songs are looked up by it) and name.
 */
public class Station implements Serializable {

    private final String id;
    private final String name;

    public Station(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
