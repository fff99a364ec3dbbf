package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * One piece of a post's body: its media type (WEB is markdown text) and the content.
 */
public class RhapsodyContent implements Serializable {
    private String mediaType;
    private String content;

    public String getMediaType() {
        return mediaType;
    }

    public String getContent() {
        return content;
    }
}
