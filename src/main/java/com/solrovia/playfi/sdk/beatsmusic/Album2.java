/*
 * Holds album fields with getters only, and gives some of them second names: the title is the
 * inherited name, and the track count, label, subtitle and caption return the total tracks, label
 * name, artist name and art URL.
 */
package com.solrovia.playfi.sdk.beatsmusic;

/**
 * An album: artist, label, length (seconds), tracks and art.
 */
public class Album2 extends BeatsItem {
    private String artistName;
    private String labelName;
    private int duration;
    private int totalTracks;
    private boolean streamable;
    private String artUrl;

    public String getArtistName() {
        return artistName;
    }

    public String getLabelName() {
        return labelName;
    }

    public int getDuration() {
        return duration;
    }

    public int getTotalTracks() {
        return totalTracks;
    }

    public boolean isStreamable() {
        return streamable;
    }

    public String getArtUrl() {
        return artUrl;
    }

    public String getTitle() {
        return getName();
    }

    public int getTrackCount() {
        return totalTracks;
    }

    public String getLabel() {
        return labelName;
    }

    public String getSubtitle() {
        return artistName;
    }

    /**
     * The caption is the art URL, not display text.
     */
    public String getCaption() {
        return artUrl;
    }
}
