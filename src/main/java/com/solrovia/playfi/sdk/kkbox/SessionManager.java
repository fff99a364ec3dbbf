package com.solrovia.playfi.sdk.kkbox;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;

/**
 * Keeps the last KKBox session error and the zone it happened on, and hands it to the app's
 * listener, which brings the KKBox screen back to show it.
 */
public class SessionManager {

    /** Told of each session error. */
    public interface ErrorListener {
        void onError(ErrorCode error);
    }

    private static final SessionManager INSTANCE = new SessionManager();

    private ErrorCode error;
    private ZoneLayout zone;
    private ErrorListener listener;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public synchronized ErrorCode getError() {
        return error;
    }

    public synchronized ZoneLayout getZone() {
        return zone;
    }

    public synchronized void clearError() {
        error = null;
        zone = null;
    }

    public synchronized void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    /** Stores the error with its zone and tells the listener. */
    void notifyError(ErrorCode error, ZoneLayout zone) {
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
