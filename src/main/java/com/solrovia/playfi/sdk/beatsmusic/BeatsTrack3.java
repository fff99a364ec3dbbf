/*
 * Read-only track data filled by Gson from track pages, with no setters. getName, getSubtitle and
 * isPlayable are aliases that return title, artistName and streamable, so every pair of names
 * reads one field.
 */
package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * A track: title, artist (as subtitle too) and whether it may stream.
 */
public class BeatsTrack3 implements Serializable {
    private String id;
    private String title;
    private String artistName;
    private boolean streamable;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtistName() {
        return artistName;
    }

    public boolean isStreamable() {
        return streamable;
    }

    public String getName() {
        return title;
    }

    public String getSubtitle() {
        return artistName;
    }

    public boolean isPlayable() {
        return streamable;
    }
}
