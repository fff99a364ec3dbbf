package com.solrovia.playfi.sdk.iheartradio;

/**
 * Possible ratings: thumbs up, thumbs down or reset
 */
public enum ThumbsRating {
    /**
     * Passed to voteOnLiveRadio and voteOnCustomRadio in IHeartRadioManager2.
     */
    THUMBS_UP,
    THUMBS_DOWN,
    RESET;
}
