package com.solrovia.playfi.sdk.iheartradio;

import android.os.Handler;
import android.os.Looper;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;

/**
 * Holds the last reported status and its callback. getInstance() returns a shared instance, but
 * the public constructor still allows separate instances with their own state.
 */
public class IHeartRadioManager {

    @Deprecated
    public interface StatusListener {
        void onStatusChanged(IHeartRadioErrorCode result);
    }

    /**
     * The listener that will be updated when the status changes.
     */
    private StatusListener listener;

    /**
     * The status of the manager.
     */
    private IHeartRadioErrorCode status;

    private ZoneLayout callback;

    /**
     * The holder class is initialised on the first getInstance() call, and JVM class
     * initialisation makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final IHeartRadioManager instance = new IHeartRadioManager();
    }

    public static IHeartRadioManager getInstance() {
        return InstanceHolder.instance;
    }

    public IHeartRadioManager() {
    }

    public ZoneLayout getCallback() {
        return this.callback;
    }

    /**
     * Set the listener.
     *
     * @param listener The listener.
     */
    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Set the status of the manager.
     *
     * @param result The status to set.
     */
    public void setStatus(final IHeartRadioErrorCode result, ZoneLayout callback) {
        // A null result is ignored entirely, and the stored callback is left unchanged.
        if (result != null) {
            this.status = result;
            this.callback = callback;
            if (this.listener != null) {
                // The listener is notified on the main thread. Status is stored before posting, so
                // getStatus() may already show a newer value by the time the listener runs.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener field is read when the runnable runs, not when it was
                        // posted.
                        StatusListener current = listener;
                        if (current != null) {
                            current.onStatusChanged(result);
                        }
                    }
                });
            }
        }
    }

    public void clearStatus() {
        // Only the status is cleared; the last callback stays.
        this.status = null;
    }

    /**
     * Get the status of the manager.
     *
     * @return The status of the manager.
     */
    public IHeartRadioErrorCode getStatus() {
        return this.status;
    }
}
