package com.solrovia.playfi.sdk.deezer;

import android.os.Handler;
import android.os.Looper;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Keeps the last Deezer error that happened away from a screen (during playback) and the zone it
 * happened on, and tells the registered listener of it on the main thread.
 */
public class GeneralErrorManager {
    private DeezerErrorCode error;
    private SpeakerEnums.ZoneLayout zone;
    private ErrorListener listener;

    private static class InstanceHolder {
        private static final GeneralErrorManager INSTANCE = new GeneralErrorManager();
    }

    public static GeneralErrorManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    /** Records the error and its zone and tells the listener. */
    public void reportError(final DeezerErrorCode errorCode, SpeakerEnums.ZoneLayout zoneLayout) {
        if (errorCode != null) {
            error = errorCode;
            zone = zoneLayout;
            final ErrorListener errorListener = listener;
            if (errorListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        errorListener.onError(errorCode);
                    }
                });
            }
        }
    }

    /** Records a rule the service enforced (the hourly skip limit) like an error. */
    public void logError(DeezerErrorCode errorCode, SpeakerEnums.ZoneLayout zoneLayout) {
        reportError(errorCode, zoneLayout);
    }

    public void clearError() {
        error = null;
    }

    public DeezerErrorCode getError() {
        return error;
    }

    public SpeakerEnums.ZoneLayout getZone() {
        return zone;
    }

    public interface ErrorListener {
        void onError(DeezerErrorCode error);
    }
}
