/*
 * Sends DLNA log lines to Android's log at debug level, with or without a throwable; the private
 * constructor keeps it from being instantiated.
 */
package com.solrovia.playfi.sdk.dlna;

import android.util.Log;

/**
 * The DLNA SDK's log.
 */
final class DlnaLogger {

    private DlnaLogger() {
    }

    static void log(String tag, String message) {
        Log.d(tag, message);
    }

    static void log(String tag, String message, Throwable error) {
        Log.d(tag, message, error);
    }
}
