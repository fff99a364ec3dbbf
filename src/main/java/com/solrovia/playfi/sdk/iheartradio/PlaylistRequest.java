package com.solrovia.playfi.sdk.iheartradio;

/**
 * Constant order fixes each ordinal; reordering changes ordinal() values.
 */
public enum PlaylistRequest {
    /**
     * Indicates to iHeartRadio that the request is for fetching playlist details
     */
    PLAYLISTDETAILS,

    /**
     * Indicates to iHeartRadio that the request is for fetching song to start from
     */
    SONG2START;
}
