package com.solrovia.playfi.rhapsody.ui.listener;

/**
 * A playlist screen that opens the playlist editor for the playlist it is handed.
 */
public interface PlaylistEditListener extends OnPlaylistTaskListener {
}
