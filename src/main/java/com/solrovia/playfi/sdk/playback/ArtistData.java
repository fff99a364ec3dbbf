/*
 * Holds an artist's id and name, both fixed at construction; the constructor checks neither, so a
 * null is stored as given.
 */
package com.solrovia.playfi.sdk.playback;

import java.io.Serializable;

/**
 * An artist of the music library.
 */
public class ArtistData implements Serializable {

    private final String id;
    private final String name;

    public ArtistData(String id, String name) {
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
