/*
 * Holds a genre's id, its name and its sub-genres, which are genres themselves, so the tree can
 * nest to any depth.
 */
package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * A genre and its sub-genres.
 */
public class RhapsodyGenre implements Serializable {
    private String id;
    private String name;
    /**
     * Starts empty, and Gson keeps that default when the answer has no sub-genres field.
     */
    private RhapsodyGenre[] subgenres = new RhapsodyGenre[0];

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RhapsodyGenre[] getSubgenres() {
        return subgenres;
    }
}
