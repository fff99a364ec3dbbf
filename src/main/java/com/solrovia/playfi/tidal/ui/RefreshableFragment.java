package com.solrovia.playfi.tidal.ui;

/**
 * A screen that reloads its playlist when it comes back on top.
 */
public interface RefreshableFragment {
    void onPlaylistInvalidated();
}
