package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * One search hit or suggestion: its id and title; the kinds are its subclasses.
 */
public class BeatsSearchItem implements Serializable {
    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }
}
