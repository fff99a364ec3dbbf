/*
 * Three constants: albums, EPs and singles, and compilations.
 */
package com.solrovia.playfi.sdk.tidal;

public enum AlbumSort {
    ALBUMS,
    EPS_AND_SINGLES,
    COMPILATIONS
}
