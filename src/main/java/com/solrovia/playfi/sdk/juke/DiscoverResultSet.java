/*
 * Gathers the sections of one Discover page: track charts, album charts, mix tapes, highlights,
 * newcomers and radios, each a separate result set that stays null until filled. The setters let a
 * caller fill sections one at a time, and size counts how many are present so far. Nothing here
 * fetches data or checks a section's contents.
 */
package com.solrovia.playfi.sdk.juke;

import java.io.Serializable;

/**
 * The Discover page: track and album charts, mix tapes, highlights, newcomers and radios.
 */
public class DiscoverResultSet implements Serializable {

    /**
     * Each section field is null while its result set is absent; size relies on that null to tell
     * missing sections apart.
     */
    private TrackDataSet trackChartsResultSet;

    private AlbumDataSet albumChartsResultSet;

    private PlaylistDataSet mixTapesPlaylistResultSet;

    private AlbumDataSet highlightsAlbumResultSet;

    private AlbumDataSet newcomersAlbumResultSet;

    private RadioDataSet radioResultSet;

    public TrackDataSet getTrackChartsResultSet() {
        return trackChartsResultSet;
    }

    public void setTrackChartsResultSet(TrackDataSet trackChartsResultSet) {
        this.trackChartsResultSet = trackChartsResultSet;
    }

    public AlbumDataSet getAlbumChartsResultSet() {
        return albumChartsResultSet;
    }

    public void setAlbumChartsResultSet(AlbumDataSet albumChartsResultSet) {
        this.albumChartsResultSet = albumChartsResultSet;
    }

    public PlaylistDataSet getMixTapesPlaylistResultSet() {
        return mixTapesPlaylistResultSet;
    }

    public void setMixTapesPlaylistResultSet(PlaylistDataSet mixTapesPlaylistResultSet) {
        this.mixTapesPlaylistResultSet = mixTapesPlaylistResultSet;
    }

    public AlbumDataSet getHighlightsAlbumResultSet() {
        return highlightsAlbumResultSet;
    }

    public void setHighlightsAlbumResultSet(AlbumDataSet highlightsAlbumResultSet) {
        this.highlightsAlbumResultSet = highlightsAlbumResultSet;
    }

    public AlbumDataSet getNewcomersAlbumResultSet() {
        return newcomersAlbumResultSet;
    }

    public void setNewcomersAlbumResultSet(AlbumDataSet newcomersAlbumResultSet) {
        this.newcomersAlbumResultSet = newcomersAlbumResultSet;
    }

    public RadioDataSet getRadioResultSet() {
        return radioResultSet;
    }

    public void setRadioResultSet(RadioDataSet radioResultSet) {
        this.radioResultSet = radioResultSet;
    }

    /** The number of sections that are filled. */
    public int size() {
        // Walks all six section fields in a fresh array and counts the non-null ones, so the
        // result ranges from 0 to 6. For example, with only track charts and radios set the loop
        // counts 2, and a section that is set but holds an empty result set still counts as
        // filled.
        int size = 0;
        for (Object section : new Object[]{trackChartsResultSet, albumChartsResultSet, mixTapesPlaylistResultSet,
                highlightsAlbumResultSet, newcomersAlbumResultSet, radioResultSet}) {
            if (section != null) {
                size++;
            }
        }
        return size;
    }
}
