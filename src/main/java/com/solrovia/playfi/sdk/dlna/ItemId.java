/*
 * Immutable description of one playable track from a browse: its id on the server, the title,
 * artist and album tags, the URL to stream it from and an album art URI. The constructor sets
 * every value once and the getters only read them; any of them can be null as passed in.
 */
package com.solrovia.playfi.sdk.dlna;

import java.io.Serializable;

/**
 * A track on a media server: its id, tags, stream URL and album art.
 */
public class ItemId implements Serializable {

    private final String itemId;
    private final String titleName;
    private final String artist;
    private final String album;
    private final String streamUrl;
    private final String albumArtUri;

    public ItemId(String itemId, String titleName, String artist, String album, String streamUrl, String albumArtUri) {
        this.itemId = itemId;
        this.titleName = titleName;
        this.artist = artist;
        this.album = album;
        this.streamUrl = streamUrl;
        this.albumArtUri = albumArtUri;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitleName() {
        return titleName;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getAlbumArtUri() {
        return albumArtUri;
    }
}
