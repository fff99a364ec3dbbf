package com.solrovia.playfi.sdk.qobuz;

/**
 * A page of playlists.
 */
public class PlaylistDataSet extends DataSet<Playlist> {
}
