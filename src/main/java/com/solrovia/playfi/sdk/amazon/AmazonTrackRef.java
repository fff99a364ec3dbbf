package com.solrovia.playfi.sdk.amazon;

/**
 * Reason of a playback event report. START reasons lie in 0..17, seeks (5, 10) carry the seek
 * position.
 */
public enum AmazonTrackRef {
    USER_SELECT_TRACK(0),
    USER_SELECT_PLAYABLE(1),
    USER_ADVANCE(2),
    AUTO_ADVANCE(3),
    USER_ADVANCE_BACKWARD(4),
    USER_SEEK(5),
    RESUME(6),
    USER_STOP(8),
    USER_PAUSE(9),
    USER_SEEK_STOP(10),
    SYSTEM_STOP(11),
    SYSTEM_PAUSE(12),
    USER_ADVANCE_STOP(13),
    USER_ADVANCE_BACKWARD_STOP(14),
    FINISH(15),
    ERROR_REASON(16),
    BUFFER_UNDER_FLOW(17),
    USER_INACTIVE(18);

    private final int value;

    AmazonTrackRef(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The reason of a value; null for an unknown one. */
    public static AmazonTrackRef fromValue(int value) {
        for (AmazonTrackRef reason : values()) {
            if (reason.value == value) {
                return reason;
            }
        }
        return null;
    }
}
