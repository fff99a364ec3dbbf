/*
 * Holds a catalog artist's id and name; with no setters, Gson fills them from the web API's
 * answers.
 */
package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * An artist of the Rhapsody catalog.
 */
public class RhapsodyArtist implements Serializable {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
