package com.solrovia.playfi.sdk.qobuz;

/**
 * A page of artists.
 */
public class ArtistDataSet extends DataSet<Artist> {
}
