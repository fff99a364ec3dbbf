package com.solrovia.playfi.sdk.controller;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Knows the activity in the foreground: the app's base activities set it when they resume and
 * clear it when they pause. A listener hears of each activity that becomes current.
 */
public class ActivityTracker {

    /**
     * Told of each activity that comes to the foreground.
     */
    public interface ActivityListener {
        void onActivityReady(Activity activity);
    }

    private static final ActivityTracker instance = new ActivityTracker();

    /**
     * Held weakly, so a tracked activity can still be collected once finished.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private ActivityListener activityListener;

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return instance;
    }

    public synchronized void setActivityListener(ActivityListener listener) {
        activityListener = listener;
    }

    /**
     * @return the activity in the foreground, or null when none is
     */
    public synchronized Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        ActivityListener listener;
        synchronized (this) {
            currentActivity = new WeakReference<>(activity);
            listener = activityListener;
        }
        if (listener != null) {
            listener.onActivityReady(activity);
        }
    }

    public synchronized void clearCurrentActivity() {
        currentActivity = new WeakReference<>(null);
    }
}
