/*
 * Callback with a single notification that playlists have finished loading.
 */
package com.solrovia.playfi.tidal.ui.listeners;

public interface PlaylistsListener {
    void onPlaylistsLoaded();
}
