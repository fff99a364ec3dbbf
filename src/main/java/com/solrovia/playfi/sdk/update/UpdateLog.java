/*
 * Static wrappers that pass each tag and message straight to the matching android.util.Log level;
 * only info and error have variants that take a throwable.
 */
package com.solrovia.playfi.sdk.update;

import android.util.Log;

/**
 * Log of the update SDK, written to the Android log.
 */
final class UpdateLog {

    /**
     * Private, so this class of static methods can't be instantiated.
     */
    private UpdateLog() {
    }

    static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    static void info(String tag, String message) {
        Log.i(tag, message);
    }

    static void info(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    static void error(String tag, String message) {
        Log.e(tag, message);
    }

    static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
