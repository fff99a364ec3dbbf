/*
 * Routes this SDK's log lines and exceptions to the PlayFiController singleton's log, each with
 * the caller's tag, level 0 and the one colour value below.
 */
package com.solrovia.playfi.sdk.googleplaymusic;

import com.solrovia.playfi.sdk.controller.PlayFiController;

/**
 * The Google Play Music SDK's log, handed to PlayFiController's logging.
 */
class GooglePlayMusicLog {
    private static final int TEXT_COLOR = 0xEF6C00;

    static void log(String tag, String message) {
        PlayFiController.getInstance().log(0, TEXT_COLOR, tag, message);
    }

    static void logException(String tag, String message, Throwable throwable) {
        PlayFiController.getInstance().log(0, TEXT_COLOR, tag, message, throwable);
    }
}
