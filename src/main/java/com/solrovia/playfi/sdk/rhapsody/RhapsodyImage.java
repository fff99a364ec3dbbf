package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * One image of an album, by its URL.
 */
public class RhapsodyImage implements Serializable {
    private String url;

    public String getUrl() {
        return url;
    }
}
