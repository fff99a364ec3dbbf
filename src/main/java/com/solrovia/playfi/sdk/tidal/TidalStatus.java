package com.solrovia.playfi.sdk.tidal;

import android.os.Handler;
import android.os.Looper;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Class to facilitate the sending of status through the {@link StatusListener}.
 */
public class TidalStatus {
    /**
     * Only one listener is held, and setting a new one replaces the old. With null, no callbacks
     * are posted, but status is still recorded.
     */
    private StatusListener listener;
    private TidalErrorCode errorCode;
    private String errorMessage;
    private SpeakerEnums.ZoneLayout result;

    /**
     * Holder idiom: the instance is created on the first call to getInstance, and class
     * initialization makes that creation happen only once across threads.
     */
    private static class InstanceHolder {
        private static final TidalStatus INSTANCE = new TidalStatus();
    }

    /**
     * @return an instance of TidalStatus
     */
    public static TidalStatus getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the latest {@link SpeakerEnums.ZoneLayout} object sent for an operation. Depending on the operation this may be
     * null.
     *
     * @return The latest {@link SpeakerEnums.ZoneLayout} object sent for an operation.
     */
    public SpeakerEnums.ZoneLayout getResult() {
        return result;
    }

    /**
     * Set the status listener so calling apps can be notified of the current state in the software.
     */
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Post status message.
     *
     * @param errorCode         result code for this particular operations status message
     * @param errorMessage      status message for this particular operation
     * @param result            if result is usable (depends on particular operation) will be a not null instance,
     *                          otherwise will be null
     */
    public void postStatus(final TidalErrorCode errorCode, final String errorMessage, final SpeakerEnums.ZoneLayout result) {
        // A null code is dropped entirely. The stored status is left unchanged and no callback is
        // posted.
        if (errorCode == null) {
            return;
        }

        // These are stored before posting, so the getters already return the new status on the
        // calling thread before the listener runs.
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.result = result;
        final StatusListener currentListener = listener;
        if (currentListener != null) {
            // The callback always runs on the main looper, whatever thread posts. It receives the
            // parameters captured here, so a later postStatus cannot change what this callback
            // sees.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    currentListener.onStatus(errorCode, errorMessage, result);
                }
            });
        }
    }

    /**
     * Clears the last notified state.
     *
     * @see #getErrorCode()
     */
    public void clearStatus() {
        // result is not reset here, so getResult keeps returning the last posted layout.
        errorCode = null;
        errorMessage = null;
    }

    /**
     * Returns the last {@link TidalErrorCode} which was sent in
     * {@link StatusListener#onStatus(TidalErrorCode, String, SpeakerEnums.ZoneLayout)}. May be null
     * if no status change has occurred or if the last change has been cleared through
     * {@link #clearStatus()}.
     *
     * @return last known {@link TidalErrorCode}, may be null
     */
    public TidalErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the last known error message created when {@link #postStatus(TidalErrorCode, String, SpeakerEnums.ZoneLayout)} is called.
     *
     * @return {@link #errorCode}'s corresponding error message, if any.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Listener notified of status changes.
     */
    @Deprecated
    public interface StatusListener {
        /**
         * The callback function which you should implement and pass to {@link TidalStatus}. You can then create a
         * switch statement to handle different {@link TidalErrorCode}s.
         *
         * @param errorCode         result code for this particular operations status message
         * @param errorMessage      status message for this particular operation
         * @param result            if result is usable (depends on particular operation) will be a not null instance,
         *                          otherwise will be null
         */
        void onStatus(TidalErrorCode errorCode, String errorMessage, SpeakerEnums.ZoneLayout result);
    }
}
