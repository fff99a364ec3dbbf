package com.solrovia.playfi.sdk.dlna;

/**
 * The DLNA engine's events.
 */
public final class DlnaEvent {

    private DlnaEvent() {
    }

    /** Where the connection to the chosen media server stands. */
    public enum ServerState {
        MEDIA_SERVER_IDLE,
        MEDIA_SERVER_CONNECTED,
        MEDIA_SERVER_LOST
    }
}
