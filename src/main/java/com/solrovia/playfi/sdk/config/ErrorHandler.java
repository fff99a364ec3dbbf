package com.solrovia.playfi.sdk.config;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Keeps the last Pandora error with its zone and hands it to the application's listener, which
 * brings up the Pandora screen with its error dialog.
 */
public class ErrorHandler {

    /** The application's receiver of Pandora errors. */
    public interface ErrorListener {
        void onError(ResultCode resultCode);
    }

    private static final ErrorHandler INSTANCE = new ErrorHandler();

    private ResultCode error;
    private SpeakerEnums.ZoneLayout zone;
    private ErrorListener listener;

    public static ErrorHandler getInstance() {
        return INSTANCE;
    }

    public void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    /** Keeps the error until it is cleared and tells the listener. */
    public void reportError(ResultCode resultCode, SpeakerEnums.ZoneLayout zone) {
        this.error = resultCode;
        this.zone = zone;
        if (listener != null) {
            listener.onError(resultCode);
        }
    }

    public void clearError() {
        error = null;
    }

    public ResultCode getError() {
        return error;
    }

    public SpeakerEnums.ZoneLayout getZone() {
        return zone;
    }
}
