/*
 * Static wrappers over Android's log: log writes at info level and debug at debug level, under the
 * caller's tag.
 */
package com.solrovia.playfi.sdk.juke;

import android.util.Log;

/**
 * The Juke SDK's log.
 */
final class Logger {

    private Logger() {
    }

    static void log(String tag, String message) {
        Log.i(tag, message);
    }

    static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
