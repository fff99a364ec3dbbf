package com.solrovia.playfi.sdk.qobuz;

/**
 * A page of tracks.
 */
public class TrackDataSet extends DataSet<Track> {
}
