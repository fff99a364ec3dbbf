package com.solrovia.playfi.sdk.config;

/**
 * A listener's rating of a track.
 */
public enum PandoraRating {
    THUMBS_UP,
    THUMBS_DOWN,
    NEUTRAL
}
