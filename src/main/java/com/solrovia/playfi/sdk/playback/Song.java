/*
 * Carries one song's tags, set once through the full constructor, and the fields filled in later:
 * stream URL, cover, thumbnail and the detailed and downloaded flags. The artist id, album and
 * album id can be overwritten afterwards through their setters.
 */
package com.solrovia.playfi.sdk.playback;

import java.io.Serializable;

/**
 * A QQ Music song: its tags, its stream URL once its details are fetched, and whether it is
 * stored on the phone.
 */
public class Song implements Serializable {

    private String id;
    private String name;
    private String artist;
    private String artistId;
    private String album;
    private String albumId;
    private String genre;
    private String composer;
    private String url;
    private String coverUrl;
    private String thumbnail;
    private int trackLength;
    private boolean detailed;
    private boolean downloaded;
    private String localPath;

    /**
     * Leaves every field null, false or zero; id, name, artist, genre and track length have no
     * setters, so a song built this way keeps them empty.
     */
    public Song() {
    }

    /**
     * Sets only the tags; url, cover, thumbnail, composer and local path stay null, and both flags
     * stay false until set.
     */
    public Song(String id, String name, String artist, String artistId, String album, String albumId, String genre, int trackLength) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.artistId = artistId;
        this.album = album;
        this.albumId = albumId;
        this.genre = genre;
        this.trackLength = trackLength;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public String getArtistId() {
        return artistId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getGenre() {
        return genre;
    }

    public String getComposer() {
        return composer;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getTrackLength() {
        return trackLength;
    }

    /**
     * Set independently of url: marking a song detailed leaves url unchanged, and setting url
     * leaves the flag unchanged.
     */
    public boolean isDetailed() {
        return detailed;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * Neither constructor nor any setter in this class assigns localPath or composer, so a song
     * built here returns null from both.
     */
    public String getLocalPath() {
        return localPath;
    }
}
