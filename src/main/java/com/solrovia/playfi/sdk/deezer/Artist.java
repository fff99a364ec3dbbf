package com.solrovia.playfi.sdk.deezer;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A Deezer artist as the web API gives it; radio tells whether the artist has a radio.
 */
public class Artist implements Serializable {
    private long id;
    private String name;
    @SerializedName("picture_medium")
    private String pictureMedium;
    @SerializedName("nb_album")
    private int albumCount;
    private boolean radio;

    public long getArtistId() {
        return id;
    }

    public String getArtistName() {
        return name;
    }

    public String getThumbnailUrl() {
        return pictureMedium;
    }

    public int getArtistNoOfAlbums() {
        return albumCount;
    }

    public boolean isArtistRadioAvailable() {
        return radio;
    }
}
