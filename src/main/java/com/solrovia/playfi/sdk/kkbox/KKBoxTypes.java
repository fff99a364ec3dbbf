package com.solrovia.playfi.sdk.kkbox;

/**
 * KKBox enums.
 */
public class KKBoxTypes {

    /** Whether a channel or a single song is played. */
    public enum PlaybackMode {
        CHANNEL_MODE,
        SONG_MODE
    }
}
