package com.solrovia.playfi.sdk.qobuz;

/**
 * A page of the albums or tracks the user has bought.
 */
public class UserPurchases {

    private AlbumDataSet albumDataSet;
    private TrackDataSet trackDataSet;

    public AlbumDataSet getAlbumDataSet() {
        return albumDataSet;
    }

    public void setAlbumDataSet(AlbumDataSet albumDataSet) {
        this.albumDataSet = albumDataSet;
    }

    public TrackDataSet getTrackDataSet() {
        return trackDataSet;
    }

    public void setTrackDataSet(TrackDataSet trackDataSet) {
        this.trackDataSet = trackDataSet;
    }
}
