package com.solrovia.playfi.sdk.qobuz;

/**
 * An album with a page of its tracks.
 */
public class AlbumDetails extends Album {

    private TrackDataSet tracks;

    public TrackDataSet getTracks() {
        return tracks;
    }

    public void setTracks(TrackDataSet tracks) {
        this.tracks = tracks;
    }
}
