package com.solrovia.playfi.sdk.amazon;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;

/**
 * Keeps the last general server error of the Amazon SDK with its zone until it is reset, and tells
 * the listener the app registers of each one as it comes.
 */
public class AmazonManager {

    public interface ErrorListener {
        void onError(Error error);
    }

    private static class InstanceHolder {
        private static final AmazonManager INSTANCE = new AmazonManager();
    }

    private Error error;
    private ZoneLayout zone;
    private ErrorListener errorListener;

    private AmazonManager() {
    }

    public static AmazonManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    /** Keeps the error and its zone and hands it to the listener. */
    void handleError(Error error, ZoneLayout zone) {
        ErrorListener listener;
        synchronized (this) {
            this.error = error;
            this.zone = zone;
            listener = errorListener;
        }
        if (listener != null) {
            listener.onError(error);
        }
    }

    public synchronized void resetGeneralError() {
        error = null;
        zone = null;
    }

    public synchronized Error getError() {
        return error;
    }

    public synchronized ZoneLayout getZone() {
        return zone;
    }
}
