/*
 * Carries one featured post as Gson reads it from the web API, either on its own or within a page
 * of posts. It holds the post's descriptive fields, a body made of content parts, and arrays of
 * the music it features. Only the image and the body can be replaced after parsing.
 */
package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * A featured post: title, author, date (Unix milliseconds), art, kind (POSTS, PLAYLIST, ALBUM, STATION, VIDEO), body and the music it features.
 */
public class RhapsodyPosts implements Serializable {
    private String id;
    private String name;
    private String author;
    /**
     * Held as a long because a count of milliseconds goes past the int range.
     */
    private long date;
    private String image;
    private String type;
    /**
     * Only the body starts as an empty array; the arrays of featured music stay null when the
     * answer leaves them out, so check them before looping.
     */
    private RhapsodyContent[] content = new RhapsodyContent[0];
    private RhapsodyPlaylist[] playlists;
    private RhapsodyAlbum[] albums;
    private RhapsodyStation[] stations;
    private RhapsodyTrack[] tracks;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public long getDate() {
        return date;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getType() {
        return type;
    }

    public RhapsodyContent[] getContent() {
        return content;
    }

    public void setContent(RhapsodyContent[] content) {
        this.content = content;
    }

    public RhapsodyPlaylist[] getPlaylists() {
        return playlists;
    }

    public RhapsodyAlbum[] getAlbums() {
        return albums;
    }

    public RhapsodyStation[] getStations() {
        return stations;
    }

    public RhapsodyTrack[] getTracks() {
        return tracks;
    }
}
