/*
 * Thin static wrappers over android.util.Log, one per level; logError writes at the error level
 * exactly as error does, and both pass tag and message straight to Log.e.
 */
package com.solrovia.playfi.sdk.siriusxm;

import android.util.Log;

/**
 * Log of the SiriusXM SDK.
 */
class AppLogger {

    static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    static void info(String tag, String message) {
        Log.i(tag, message);
    }

    static void error(String tag, String message) {
        Log.e(tag, message);
    }

    static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
