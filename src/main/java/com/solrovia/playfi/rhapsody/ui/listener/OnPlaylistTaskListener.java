package com.solrovia.playfi.rhapsody.ui.listener;

/**
 * Told to act on a playlist (by id and name), as PlaylistTaskLauncher.dispatchPlaylistTask asks.
 */
public interface OnPlaylistTaskListener {
    void onPlaylistTask(String playlistId, String playlistName);
}
