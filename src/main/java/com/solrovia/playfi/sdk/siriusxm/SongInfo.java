package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;

/**
 * The song of a channel's current event.
 */
public class SongInfo implements Serializable {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
