/*
 * Passes vTuner log lines to Android's Log at debug, info or error level, with the caller's tag
 * unchanged.
 */
package com.solrovia.playfi.sdk.vtuner;

import android.util.Log;

/**
 * Log of the vTuner layer.
 */
class VtunerLog {
    static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    static void info(String tag, String message) {
        Log.i(tag, message);
    }

    static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
