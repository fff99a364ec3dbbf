/*
 * Holds one radio station as a serializable bean. Only id and name have setters; type and artists
 * have getters alone.
 */
package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * A radio station: its kind, the artists it plays (as shown text) and its art.
 */
public class RhapsodyStation implements Serializable {
    private String id;
    private String name;
    private String type;
    private String artists;
    /**
     * Created up front, so getImages gives an object even when no art was filled in, though its
     * medium may be null.
     */
    private RhapsodyStationImages images = new RhapsodyStationImages();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getArtists() {
        return artists;
    }

    public RhapsodyStationImages getImages() {
        return images;
    }
}
