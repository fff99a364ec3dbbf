/*
 * Holds one page of artists and their stations as two separate arrays, plus the page's offset and
 * count, each set on its own.
 */
package com.solrovia.playfi.sdk.playback;

import java.io.Serializable;

/**
 * A page of the music library's artists (by region, sex and initial), with their stations.
 */
public class Station2 implements Serializable {

    /**
     * Nothing here ties artists to stations by index or length, so the two arrays may differ in
     * size.
     */
    private ArtistData[] artists;
    private Station[] stations;
    /**
     * Offset and count are plain ints, so both read 0 until they are set.
     */
    private int offset;
    private int count;

    public ArtistData[] getArtists() {
        return artists;
    }

    public void setArtists(ArtistData[] artists) {
        this.artists = artists;
    }

    public Station[] getStations() {
        return stations;
    }

    public void setStations(Station[] stations) {
        this.stations = stations;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
