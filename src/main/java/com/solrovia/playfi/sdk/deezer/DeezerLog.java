package com.solrovia.playfi.sdk.deezer;

import android.util.Log;

/**
 * Debug log of the Deezer layer.
 */
class DeezerLog {
    static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
