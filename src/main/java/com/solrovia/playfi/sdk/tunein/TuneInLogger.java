/*
 * The controller is fetched once when the class initializes; logInfo and logError pass the same
 * first argument, forward tag and message unchanged, and differ only in the second numeric
 * argument.
 */
package com.solrovia.playfi.sdk.tunein;

import com.solrovia.playfi.sdk.controller.PlayFiController;

/**
 * Forwards TuneIn log messages to the PlayFi controller.
 */
class TuneInLogger {
    private static final PlayFiController controller = PlayFiController.getInstance();

    static void logInfo(String tag, String message) {
        controller.log(0, 0x3bc650, tag, message);
    }

    static void logError(String tag, String message) {
        controller.log(0, 0x3bc652, tag, message);
    }
}
