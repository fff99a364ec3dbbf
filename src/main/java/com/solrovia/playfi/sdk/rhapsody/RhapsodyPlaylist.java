package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * A playlist: the user's own or an editorial one.
 */
public class RhapsodyPlaylist implements Serializable {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
