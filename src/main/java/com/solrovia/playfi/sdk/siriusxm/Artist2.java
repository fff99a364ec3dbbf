package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;

/**
 * The artist of a cut or of a channel's current event.
 */
public class Artist2 implements Serializable {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
