package com.solrovia.playfi.sdk.controller;

import android.util.Log;

/**
 * The controller SDK's log. Each level writes to the Android log under the caller's tag; notice
 * is written at info level. Once shutdown() has run, nothing more is written.
 */
final class Logger {
    private static volatile boolean active = true;

    private Logger() {
    }

    static void verbose(String tag, String message) {
        if (active) {
            Log.v(tag, message);
        }
    }

    static void debug(String tag, String message) {
        if (active) {
            Log.d(tag, message);
        }
    }

    static void d(String tag, String message) {
        debug(tag, message);
    }

    static void info(String tag, String message) {
        if (active) {
            Log.i(tag, message);
        }
    }

    static void notice(String tag, String message) {
        info(tag, message);
    }

    static void warn(String tag, String message) {
        if (active) {
            Log.w(tag, message);
        }
    }

    static void warning(String tag, String message) {
        warn(tag, message);
    }

    static void error(String tag, String message) {
        if (active) {
            Log.e(tag, message);
        }
    }

    static void error(String tag, String message, Throwable throwable) {
        if (active) {
            Log.e(tag, message, throwable);
        }
    }

    /**
     * Stops the log; called last when the SDK is cleaned up.
     */
    static void shutdown() {
        active = false;
    }
}
