package com.solrovia.playfi.sdk.deezer;

import java.io.Serializable;

/**
 * An editorial section of Explore (web API editorial); its releases are albums.
 */
public class Editorial implements Serializable {
    private long id;
    private String name;

    public long getEditorialId() {
        return id;
    }

    public String getEditorialTitle() {
        return name;
    }
}
