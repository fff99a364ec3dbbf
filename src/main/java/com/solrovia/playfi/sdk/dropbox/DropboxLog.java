/*
 * Writes Dropbox log lines to Android's log, info to info and debug to debug; it cannot be
 * instantiated.
 */
package com.solrovia.playfi.sdk.dropbox;

import android.util.Log;

/**
 * The Dropbox SDK's log.
 */
final class DropboxLog {

    private DropboxLog() {
    }

    static void info(String tag, String message) {
        Log.i(tag, message);
    }

    static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
