package com.solrovia.playfi.sdk.rhapsody;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Keeps the last playback error of Rhapsody and its zone, and tells the application's listener,
 * which opens the Rhapsody screen with it.
 */
public class RhapsodyErrorHandler {

    public interface ErrorListener {
        void onError(RhapsodyErrorCode error, SpeakerEnums.ZoneLayout zone);
    }

    private static final RhapsodyErrorHandler INSTANCE = new RhapsodyErrorHandler();

    private ErrorListener listener;
    private RhapsodyErrorCode error;
    private SpeakerEnums.ZoneLayout zone;

    public static RhapsodyErrorHandler getInstance() {
        return INSTANCE;
    }

    public void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    /** Keeps the error and tells the listener, if one is set. */
    void onError(RhapsodyErrorCode error, SpeakerEnums.ZoneLayout zone) {
        this.error = error;
        this.zone = zone;
        if (listener != null) {
            listener.onError(error, zone);
        }
    }

    public RhapsodyErrorCode getError() {
        return error;
    }

    public SpeakerEnums.ZoneLayout getZone() {
        return zone;
    }

    public void clear() {
        error = null;
        zone = null;
    }
}
