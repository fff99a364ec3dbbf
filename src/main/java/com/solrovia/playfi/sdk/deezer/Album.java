/*
 * Holder of a Deezer album built by Gson. The two cover sizes come from snake_case JSON keys
 * through @SerializedName, and the other fields match by name. It has getters only.
 */
package com.solrovia.playfi.sdk.deezer;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A Deezer album as the web API gives it.
 */
public class Album implements Serializable {
    private long id;
    private String title;
    private String cover;
    @SerializedName("cover_medium")
    private String coverMedium;
    @SerializedName("cover_big")
    private String coverBig;
    private Artist artist;

    public long getAlbumId() {
        return id;
    }

    public String getAlbumTitle() {
        return title;
    }

    public Artist getAlbumsArtist() {
        return artist;
    }

    public String getAlbumCover() {
        return cover;
    }

    /**
     * The thumbnail is the medium cover, not the plain cover field.
     */
    public String getThumbnailUrl() {
        return coverMedium;
    }

    public String getCoverBig() {
        return coverBig;
    }
}
