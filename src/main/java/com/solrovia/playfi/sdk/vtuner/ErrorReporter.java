/*
 * Process-wide holder of the latest vTuner error. Report stores the error and its zone and, if a
 * listener is registered, posts a callback to the main thread. Callers can also poll getError and
 * getZone, and clear resets the stored error.
 */
package com.solrovia.playfi.sdk.vtuner;

import android.os.Handler;
import android.os.Looper;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Keeps the last vTuner error and its zone, and tells a registered listener of new ones.
 */
public class ErrorReporter {

    private VtunerError error;
    private SpeakerEnums.ZoneLayout zone;
    private ErrorListener listener;

    private static class InstanceHolder {
        private static final ErrorReporter INSTANCE = new ErrorReporter();
    }

    public static ErrorReporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the error and its zone; the listener hears of it on the main thread.
     */
    public void report(final VtunerError newError, final SpeakerEnums.ZoneLayout zoneLayout) {
        // A null error is ignored entirely: nothing is stored and no listener is told.
        if (newError != null) {
            error = newError;
            zone = zoneLayout;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read again when the callback runs, so a listener removed
                        // with setErrorListener(null) before then gets no call.
                        ErrorListener current = listener;
                        if (current != null) {
                            current.onError(newError, zoneLayout);
                        }
                    }
                });
            }
        }
    }

    public void reportError(VtunerError newError, SpeakerEnums.ZoneLayout zoneLayout) {
        report(newError, zoneLayout);
    }

    public void clear() {
        // Only the error is reset; getZone still returns the zone of the last report.
        error = null;
    }

    public VtunerError getError() {
        return error;
    }

    public SpeakerEnums.ZoneLayout getZone() {
        return zone;
    }

    public interface ErrorListener {
        void onError(VtunerError error, SpeakerEnums.ZoneLayout zone);
    }
}
