package com.solrovia.playfi.sdk.googleplaymusic;

/**
 * One entry of a playlist: the entry's id and its track's.
 */
class GooglePlayPlaylistContent {
    private final String playlistEntryId;
    private final String trackId;

    GooglePlayPlaylistContent(String playlistEntryId, String trackId) {
        this.playlistEntryId = playlistEntryId;
        this.trackId = trackId;
    }

    String getPlaylistEntryId() {
        return playlistEntryId;
    }

    String getTrackId() {
        return trackId;
    }
}
