package com.solrovia.playfi.sdk.deezer;

/**
 * The track lists the web API serves.
 */
enum DeezerListType {
    PLAYLIST, RADIO, ARTIST_RADIO, FLOW, ALBUMS, ARTISTS, CHARTS
}
