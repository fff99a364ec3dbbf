/*
 * Routes Amazon SDK log lines to PlayFiController's log, each call passing 0 and the same text
 * color first; log and logInfo make the identical call, and logError adds the throwable.
 */
package com.solrovia.playfi.sdk.amazon;

import com.solrovia.playfi.sdk.controller.PlayFiController;

/**
 * The Amazon SDK's log, handed to PlayFiController's logging.
 */
class AppServices {
    private static final int AMAZON_TEXT_COLOR = 0xFF9900;

    static void log(String tag, String message) {
        PlayFiController.getInstance().log(0, AMAZON_TEXT_COLOR, tag, message);
    }

    static void logInfo(String tag, String message) {
        PlayFiController.getInstance().log(0, AMAZON_TEXT_COLOR, tag, message);
    }

    static void logError(String tag, String message, Throwable error) {
        PlayFiController.getInstance().log(0, AMAZON_TEXT_COLOR, tag, message, error);
    }
}
