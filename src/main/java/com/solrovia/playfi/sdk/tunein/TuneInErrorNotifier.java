package com.solrovia.playfi.sdk.tunein;

import android.os.Handler;
import android.os.Looper;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * This class is used to communicate the occurrence of TuneIn error events to a registered listener.
 */

public class TuneInErrorNotifier {

    // TuneIn error state
    private TuneInErrorCode errorCode;

    // Speaker group state
    private SpeakerEnums.ZoneLayout state;

    private ErrorListener listener;

    /**
     * The holder class creates the instance on the first getInstance call. Class initialization
     * guarantees a single instance even with concurrent first calls.
     */
    private static class InstanceHolder {
        private static final TuneInErrorNotifier INSTANCE = new TuneInErrorNotifier();
    }

    public static TuneInErrorNotifier getInstance() {
        return TuneInErrorNotifier.InstanceHolder.INSTANCE;
    }

    public SpeakerEnums.ZoneLayout getState() {
        return state;
    }

    /**
     * This method is used for registering a listener.
     *
     * @param listener Listener to add.
     */
    public void setListener(ErrorListener listener) {
        this.listener = listener;
    }

    /**
     * This method is used for setting and notifying the new TuneIn error status to the listener.
     *
     * @param newErrorCode The error code to notify.
     * @param zoneLayout   State of group.
     */
    public void notifyError(final TuneInErrorCode newErrorCode, final SpeakerEnums.ZoneLayout zoneLayout) {
        // A null code is ignored, leaving the stored error, layout and listener untouched.
        if (newErrorCode != null) {
            errorCode = newErrorCode;
            state = zoneLayout;
            final ErrorListener currentListener = listener;
            if (currentListener != null) {
                // The listener is called later on the main thread with the values passed here,
                // even if notifyError or clearError runs again before then.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        currentListener.onError(newErrorCode, zoneLayout);
                    }
                });
            }
        }
    }

    /**
     * This method is used for clearing the TuneIn error code.
     */
    public void clearError() {
        // Only the code is cleared; getState keeps the last reported layout.
        errorCode = null;
    }

    /**
     * This method is used for getting the current TuneIn error code.
     *
     * @return The TuneIn error code.
     */
    public TuneInErrorCode getError() {
        return this.errorCode;
    }

    @Deprecated
    public interface ErrorListener {
        void onError(TuneInErrorCode errorCode, SpeakerEnums.ZoneLayout state);
    }
}
