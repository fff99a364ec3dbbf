package com.solrovia.playfi.sdk.siriusxm;

/**
 * One cut (a song, talk or an ad) of a segment: what it is, when it starts and how long it lasts.
 * The play reports name its ids in their own terms: the cut id, its content (the SiriusXM id),
 * its channel (the show's short id), its sequence (the segment), its marker (the episode) and its
 * type (the composer field).
 */
class CutInfo {

    private String composer;
    private String id;
    private String siriusXmId;
    private String title;
    private Album2 album;
    private Artist2 artist;
    private SchedulingInfo scheduling;
    private String showShortId;
    private String showLongTitle;
    private String episodeShortId;
    private String segmentId;

    void setComposer(String composer) {
        this.composer = composer;
    }

    void setId(String id) {
        this.id = id;
    }

    void setSiriusXmId(String siriusXmId) {
        this.siriusXmId = siriusXmId;
    }

    String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    Album2 getAlbum() {
        return album;
    }

    void setAlbum(Album2 album) {
        this.album = album;
    }

    Artist2 getArtist() {
        return artist;
    }

    void setArtist(Artist2 artist) {
        this.artist = artist;
    }

    SchedulingInfo getTiming() {
        return scheduling;
    }

    void setScheduling(SchedulingInfo scheduling) {
        this.scheduling = scheduling;
    }

    void setShowShortId(String showShortId) {
        this.showShortId = showShortId;
    }

    void setShowLongTitle(String showLongTitle) {
        this.showLongTitle = showLongTitle;
    }

    void setEpisodeShortId(String episodeShortId) {
        this.episodeShortId = episodeShortId;
    }

    void setSegmentId(String segmentId) {
        this.segmentId = segmentId;
    }

    String getCutId() {
        return id;
    }

    String getContentHex() {
        return siriusXmId;
    }

    String getChannelHex() {
        return showShortId;
    }

    String getSequence() {
        return segmentId;
    }

    String getMarker() {
        return episodeShortId;
    }

    String getCutType() {
        return composer;
    }
}
