/*
 * A static helper that writes each message to Android's log at debug level under the given tag.
 */
package com.solrovia.playfi.sdk.kkbox;

import android.util.Log;

/**
 * The KKBox SDK's log.
 */
final class EpisodeInfo {

    private EpisodeInfo() {
    }

    static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
