/*
 * Library track whose id, names, genre and art URL are fixed at construction, while its playlist
 * entry id can be set again at any time. The API client builds tracks from synced data without an
 * entry id, so it stays null until a caller sets one.
 */
package com.solrovia.playfi.sdk.googleplaymusic;

import java.io.Serializable;

/**
 * A track of the library, and its entry id while it is listed as a playlist's track.
 */
public class GooglePlayTrack implements Serializable {
    private String trackId;
    private String trackName;
    private String artistName;
    private String albumName;
    private String genreName;
    /**
     * Null when the service gave no art; album, artist and playlist art is then taken from the
     * first of their tracks that has a URL.
     */
    private String albumArtUrl;
    /**
     * The playlist entry id that removePlaylistEntry takes; one field, so the track holds one
     * entry at a time.
     */
    private String playlistEntry;

    public GooglePlayTrack(String trackId, String trackName, String artistName, String albumName, String genreName, String albumArtUrl) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.artistName = artistName;
        this.albumName = albumName;
        this.genreName = genreName;
        this.albumArtUrl = albumArtUrl;
    }

    public String getTrackID() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getArtistNameForCurrentTrack() {
        return artistName;
    }

    public String getAlbumNameForCurrentTrack() {
        return albumName;
    }

    /**
     * Package-private, read by the API client's genre grouping and genre filters.
     */
    String getGenreName() {
        return genreName;
    }

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    public String getPlaylistEntry() {
        return playlistEntry;
    }

    public void setPlaylistEntry(String playlistEntry) {
        this.playlistEntry = playlistEntry;
    }

    /**
     * Gives the track name, so anything printing a track shows its title.
     */
    @Override
    public String toString() {
        return trackName;
    }
}
