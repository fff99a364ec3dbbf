package com.solrovia.playfi.queue;

/**
 * Outcome of a play queue operation. The services convert it to and from their player error enums
 * by ordinal, so the constants shared with PlayerTypes.PlayerError keep its order; END_OF_PLAY_QUEUE,
 * the queue's own outcome, comes after them.
 */
public enum PlayQueueResult {
    NO_ERROR,
    FILE_SIZE_TOO_SMALL,
    AUDIO_DURATION_TOO_SHORT,
    BIT_RATE_NOT_SUPPORTED,
    SAMPLE_RATE_NOT_SUPPORTED,
    NUMBER_OF_CHANNELS_NOT_SUPPORTED,
    BIT_DEPTH_NOT_SUPPORTED,
    UNKNOWN_FILE_FORMAT,
    UNSUPPORTED_FILE_FORMAT,
    INVALID_URL,
    ERROR_IN_CHECKTYPE,
    INVALID_METADATA,
    PLAYER_IS_BUSY,
    COULD_NOT_CONNECT_TO_STREAMING_SERVER,
    UNSUPPORTED,
    /** There is no item in the requested direction or at the requested position. */
    END_OF_PLAY_QUEUE
}
