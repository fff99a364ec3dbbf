package com.solrovia.playfi.sdk.deezer;

import java.util.List;

/**
 * A page of tracks.
 */
public class DeezerTrack extends PagedDataSet {
    private List<Track> tracks;
    private long id;
    private String source;

    /** The id of the album, playlist or artist the tracks are of. */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The kind of list the tracks are (album, playlist, chart ...). */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
    }
}
