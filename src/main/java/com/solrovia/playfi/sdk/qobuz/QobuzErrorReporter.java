package com.solrovia.playfi.sdk.qobuz;

import android.os.Handler;
import android.os.Looper;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Keeps the last Qobuz error with its zone, and the last playback restriction, and tells the
 * application's listener of each error on the main thread.
 */
public class QobuzErrorReporter {

    private ErrorListener listener;
    private QobuzErrorCode error;
    private SpeakerEnums.ZoneLayout zone;
    private Restrictions restrictions;

    private static class InstanceHolder {
        private static final QobuzErrorReporter INSTANCE = new QobuzErrorReporter();
    }

    public static QobuzErrorReporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    /** Records the error and its zone, then tells the listener. */
    public void report(final QobuzErrorCode error, final SpeakerEnums.ZoneLayout zone) {
        this.error = error;
        this.zone = zone;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ErrorListener current = listener;
                    if (current != null) current.onError(error, zone);
                }
            });
        }
    }

    public QobuzErrorCode getError() {
        return error;
    }

    public SpeakerEnums.ZoneLayout getZone() {
        return zone;
    }

    public void setPlaybackRestriction(Restrictions restrictions) {
        this.restrictions = restrictions;
    }

    public Restrictions getRestrictions() {
        return restrictions;
    }

    public void clearRestrictions() {
        restrictions = null;
    }

    /** Told of each reported error. */
    public interface ErrorListener {
        void onError(QobuzErrorCode error, SpeakerEnums.ZoneLayout zone);
    }
}
