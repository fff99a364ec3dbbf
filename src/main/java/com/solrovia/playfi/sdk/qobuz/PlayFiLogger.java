package com.solrovia.playfi.sdk.qobuz;

import com.solrovia.playfi.sdk.controller.PlayFiController;

/**
 * Log of the Qobuz SDK, handed to the controller's log with the level code it belongs to.
 */
final class PlayFiLogger {

    private PlayFiLogger() {
    }

    static void info(String tag, String msg) {
        PlayFiController.getInstance().log(0, 3917392, tag, msg);
    }

    static void debug(String tag, String msg) {
        PlayFiController.getInstance().log(0, 3917393, tag, msg);
    }
}
