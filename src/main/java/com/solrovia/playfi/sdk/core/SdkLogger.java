/*
 * Static helpers that forward tagged messages and throwables to the shared controller's log
 * methods. Each helper passes 0 and its own fixed numeric code.
 */
package com.solrovia.playfi.sdk.core;

import com.solrovia.playfi.sdk.controller.PlayFiController;

/**
 * Logger util class forwarding log messages to the controller's logging functions.
 */
class SdkLogger {
    /**
     * Fetched once when the class initialises; every helper uses this reference.
     */
    private static PlayFiController core = PlayFiController.getInstance();

    static void logInfo(String tag, String msg) {
        core.log(0, 3917392, tag, msg);
    }

    static void logWarning(String tag, String msg) {
        core.log(0, 3917394, tag, msg);
    }

    static void logDebug(String tag, String msg) {
        core.log(0, 3917393, tag, msg);
    }


    static void logTrace(String tag, String msg) {
        core.log(0, 3917396, tag, msg);
    }

    static void logError(String tag, String msg) {
        core.log(0, 3917395, tag, msg);
    }

    static void logException(Throwable throwable){
        // Throwables go to logThrowable, which takes no tag.
        core.logThrowable(0, 3917397, throwable);
    }

}
