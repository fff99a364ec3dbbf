package com.solrovia.playfi.sdk.config;

import java.io.Serializable;

/**
 * A track (or an ad) of a station's playlist: its tags, art, stream URL and tokens, and the
 * listener's rating and bookmark.
 */
public class PandoraTrack implements Serializable {

    private String title;
    private String artist;
    private String album;
    private String albumArtUrl;
    private String trackUrl;
    private String trackToken;
    private String[] nextTrackTokens;
    private String errorMessage = "";
    private boolean advertisement;
    private boolean ratingAllowed = true;
    private boolean bookmarked;
    private PandoraRating rating = PandoraRating.NEUTRAL;

    public PandoraTrack() {
    }

    PandoraTrack(String title, String artist, String album, String albumArtUrl, String trackUrl, String trackToken) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumArtUrl = albumArtUrl;
        this.trackUrl = trackUrl;
        this.trackToken = trackToken;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackToken() {
        return trackToken;
    }

    public String[] getNextTrackTokens() {
        return nextTrackTokens;
    }

    /** An ad, with the tokens of the tracks it stands before. */
    void setAdvertisement(String[] nextTrackTokens) {
        this.advertisement = true;
        this.ratingAllowed = false;
        this.nextTrackTokens = nextTrackTokens;
    }

    /** The audio token's error, "" when there is none. */
    public String getErrorMessage() {
        return errorMessage;
    }

    void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isAdvertisement() {
        return advertisement;
    }

    public boolean isRatingAllowed() {
        return ratingAllowed;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public PandoraRating getRating() {
        return rating;
    }

    public void rate(PandoraRating rating) {
        this.rating = rating;
    }

    /**
     * Whether the tracks after this one are already known (an ad carrying their tokens): the
     * player then has its next items and a listener's skip only resumes updates. A station's
     * ordinary track has none, so a skip asks the station for the next track.
     */
    public boolean isValid() {
        return nextTrackTokens != null;
    }
}
