/*
 * Forwards web server log calls to the PlayFiController singleton, which is fetched once when the
 * class loads. Each level passes 0 and its own fixed integer code along with the tag and text.
 */
package com.solrovia.playfi.sdk.webserver;

import com.solrovia.playfi.sdk.controller.PlayFiController;

/**
 * <p>WebServerLog is a simple wrapper class for logging PlayFiWebServerSDK logs by using PlayFiController.</p>
 */

class WebServerLog {

    private static PlayFiController controller = PlayFiController.getInstance();

    static void logInfo(String tag, String message) {
        controller.log(0, Integer.valueOf(3917392), tag, message);
    }

    static void logException(String tag, String exception, Throwable throwable) {
        controller.log(0, Integer.valueOf(3917394), tag, exception, throwable);
    }

    static void logDebug(String tag, String message) {
        controller.log(0, Integer.valueOf(3917393), tag, message);
    }

    static void logWarning(String tag, String message) {
        controller.log(0, Integer.valueOf(3917396), tag, message);
    }

    static void logVerbose(String tag, String message) {
        controller.log(0, Integer.valueOf(3917395), tag, message);
    }

    static void logThrowable(Throwable throwable) {
        // This overload sends only the throwable, with no tag or message.
        controller.log(0, Integer.valueOf(3917397), throwable);
    }
}
