/*
 * Passes each tag and message straight to the Android log at info, warn or debug level, with no
 * filtering.
 */
package com.solrovia.playfi.sdk.config;

import android.util.Log;

/**
 * The Pandora SDK's log.
 */
final class SdkLogger {

    private SdkLogger() {
    }

    static void info(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Also logs the throwable's stack trace.
     */
    static void info(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
