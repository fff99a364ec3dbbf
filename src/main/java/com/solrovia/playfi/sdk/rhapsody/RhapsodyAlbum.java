package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * An album of the Rhapsody catalog: its artist, art and kind (album, single, compilation ...).
 */
public class RhapsodyAlbum implements Serializable {
    private String id;
    private String name;
    private RhapsodyArtist artist;
    private RhapsodyImage[] images = new RhapsodyImage[0];
    private Type type;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RhapsodyArtist getArtist() {
        return artist;
    }

    public RhapsodyImage[] getImages() {
        return images;
    }

    public Type getType() {
        return type;
    }

    /** The kind of an album: id "0" to "3" and its shown name. */
    public static class Type implements Serializable {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
