package com.solrovia.playfi.sdk.juke;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;

/**
 * Keeps the last Juke error and the zone it happened on, and hands it to the app's listener,
 * which brings the Juke screen back to show it.
 */
public class ErrorBroadcaster {

    /** Told of each error. */
    public interface ErrorListener {
        void onError(JukeErrorCode error);
    }

    private static final ErrorBroadcaster INSTANCE = new ErrorBroadcaster();

    private JukeErrorCode error;
    private ZoneLayout zone;
    private ErrorListener listener;

    private ErrorBroadcaster() {
    }

    public static ErrorBroadcaster getInstance() {
        return INSTANCE;
    }

    public synchronized JukeErrorCode getError() {
        return error;
    }

    public synchronized JukeErrorCode getLastError() {
        return error;
    }

    public synchronized ZoneLayout getZone() {
        return zone;
    }

    public synchronized void clearPendingError() {
        error = null;
        zone = null;
    }

    public synchronized void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    /** Stores the error with its zone and tells the listener. */
    void broadcastError(JukeErrorCode error, ZoneLayout zone) {
        ErrorListener current;
        synchronized (this) {
            this.error = error;
            this.zone = zone;
            current = listener;
        }
        if (current != null) {
            current.onError(error);
        }
    }
}
