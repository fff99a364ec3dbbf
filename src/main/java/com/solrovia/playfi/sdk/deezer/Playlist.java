/*
 * Gson model of one playlist: the SerializedName annotations map the API's snake_case keys onto
 * fields, and the other fields are filled by matching names. A key that is absent leaves its field
 * at the default of 0, false or null, and with no setters nothing changes the fields after
 * parsing.
 */
package com.solrovia.playfi.sdk.deezer;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A Deezer playlist as the web API gives it; the loved-tracks playlist has is_loved_track set.
 */
public class Playlist implements Serializable {
    private long id;
    private String title;
    @SerializedName("is_loved_track")
    private boolean loved;
    @SerializedName("nb_tracks")
    private int trackCount;
    @SerializedName("picture_medium")
    private String pictureMedium;
    @SerializedName("picture_big")
    private String pictureBig;
    /**
     * Filled by Gson from the nested creator object's id and name keys; null when the answer has
     * no creator.
     */
    private Creator creator;

    public long getPlaylistId() {
        return id;
    }

    public String getPlaylistTitle() {
        return title;
    }

    public boolean isPlaylistLoved() {
        return loved;
    }

    public int getNoOfTracks() {
        return trackCount;
    }

    /**
     * Returns the same picture_medium value as getCoverMedium.
     */
    public String getThumbnailUrl() {
        return pictureMedium;
    }

    public String getCoverMedium() {
        return pictureMedium;
    }

    public String getCoverBig() {
        return pictureBig;
    }

    public Creator getPlaylistCreator() {
        return creator;
    }

    /** The user who made the playlist. */
    public static class Creator implements Serializable {
        private long id;
        private String name;

        public long getCreatorId() {
            return id;
        }

        public String getCreatorName() {
            return name;
        }
    }
}
