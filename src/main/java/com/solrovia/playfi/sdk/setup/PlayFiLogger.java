/*
 * Passes the setup SDK's log calls straight to android.util.Log at the matching level, keeping
 * tag, message and, for one debug overload, the throwable.
 */
package com.solrovia.playfi.sdk.setup;

import android.util.Log;

/**
 * Log of the setup SDK, written to the Android log.
 */
final class PlayFiLogger {

    /**
     * Private, since the class is used only through its static methods.
     */
    private PlayFiLogger() {
    }

    static void v(String tag, String message) {
        Log.v(tag, message);
    }

    static void d(String tag, String message) {
        Log.d(tag, message);
    }

    static void d(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    static void i(String tag, String message) {
        Log.i(tag, message);
    }

    static void w(String tag, String message) {
        Log.w(tag, message);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
