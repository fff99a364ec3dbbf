package com.solrovia.playfi.qobuz.ui.playlists;

/**
 * What is added to a playlist: an album's tracks or one track.
 */
public enum ContentType {
    ALBUM, TRACK
}
