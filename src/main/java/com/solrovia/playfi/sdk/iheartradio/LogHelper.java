/*
 * Forwards info and debug messages to the shared PlayFiController logger; the two methods differ
 * only in the numeric code passed with each message.
 */
package com.solrovia.playfi.sdk.iheartradio;

import com.solrovia.playfi.sdk.controller.PlayFiController;

class LogHelper {
    private static PlayFiController logger = PlayFiController.getInstance();

    static void logInfo(String tag, String message) {
        logger.log(0, Integer.valueOf(3917392), tag, message);
    }

    static void logDebug(String tag, String message) {
        logger.log(0, Integer.valueOf(3917396), tag, message);
    }
}
