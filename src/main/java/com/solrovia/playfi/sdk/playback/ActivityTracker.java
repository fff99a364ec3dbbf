package com.solrovia.playfi.sdk.playback;

import android.util.Log;

/**
 * The QQ Music SDK's log.
 */
final class ActivityTracker {

    private ActivityTracker() {
    }

    static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
