package com.solrovia.playfi.sdk.qobuz;

/**
 * A page of albums.
 */
public class AlbumDataSet extends DataSet<Album> {
}
