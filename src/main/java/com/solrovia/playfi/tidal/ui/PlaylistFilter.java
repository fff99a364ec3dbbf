package com.solrovia.playfi.tidal.ui;

/**
 * Which playlists My Music shows: the user's own, or the favourite ones.
 */
public enum PlaylistFilter {
    OWN,
    FAVORITES
}
