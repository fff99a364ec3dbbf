package com.solrovia.playfi.sdk.siriusxm;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Keeps the last SiriusXM error with its zone and hands it to the application's listener, which
 * brings up the SiriusXM screen with its error dialog.
 */
public class SiriusXmErrorHandler {

    /** The application's receiver of SiriusXM errors. */
    public interface ErrorListener {
        void onError(SiriusXmErrorCode errorCode);
    }

    private static final SiriusXmErrorHandler INSTANCE = new SiriusXmErrorHandler();

    private SiriusXmErrorCode error;
    private SpeakerEnums.ZoneLayout zone;
    private ErrorListener listener;

    public static SiriusXmErrorHandler getInstance() {
        return INSTANCE;
    }

    public void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    /** Keeps the error until its dialog is dismissed and tells the listener. */
    public void handleError(SiriusXmErrorCode errorCode, SpeakerEnums.ZoneLayout zone) {
        this.error = errorCode;
        this.zone = zone;
        if (listener != null) {
            listener.onError(errorCode);
        }
    }

    public void notifyError(SiriusXmErrorCode errorCode, SpeakerEnums.ZoneLayout zone) {
        handleError(errorCode, zone);
    }

    public void dismissErrorDialog() {
        error = null;
    }

    public SiriusXmErrorCode getError() {
        return error;
    }

    public SpeakerEnums.ZoneLayout getZone() {
        return zone;
    }
}
