package com.solrovia.playfi.sdk.deezer;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A Deezer radio channel as the web API gives it.
 */
public class Radio implements Serializable {
    private long id;
    private String title;
    @SerializedName("picture_medium")
    private String pictureMedium;

    public long getRadioId() {
        return id;
    }

    public String getRadioTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return pictureMedium;
    }
}
