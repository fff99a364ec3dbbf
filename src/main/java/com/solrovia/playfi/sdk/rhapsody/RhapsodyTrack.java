package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * A track of the Rhapsody catalog; source is the list it was played from. Two tracks are equal when their ids are.
 */
public class RhapsodyTrack implements Serializable {
    private String id;
    private String name;
    private RhapsodyArtist artist;
    private RhapsodyAlbum album;
    private String source;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RhapsodyArtist getArtist() {
        return artist;
    }

    public RhapsodyAlbum getAlbum() {
        return album;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RhapsodyTrack && id != null && id.equals(((RhapsodyTrack) other).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
