package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * An image of an item or track.
 */
public class ImageInfo implements Serializable {
    private String mUri;

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        this.mUri = uri;
    }
}
