/*
 * Gives the player layer static log calls that all end in PlayFiController's log, with 0 as the
 * first argument and a separate code for each level. The short names and the older names only
 * forward to the full ones.
 */
package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.PlayFiController;

/**
 * Log front of the player layer. Like the core layer's logger, every line is handed to the
 * controller's log with the level code it belongs to.
 */
class PlayerLog {

    /**
     * Writes at info level, the same as i.
     */
    static void log(String tag, String msg) {
        info(tag, msg);
    }

    static void info(String tag, String msg) {
        PlayFiController.getInstance().log(0, 3917392, tag, msg);
    }

    static void debug(String tag, String msg) {
        PlayFiController.getInstance().log(0, 3917393, tag, msg);
    }

    static void warn(String tag, String msg) {
        PlayFiController.getInstance().log(0, 3917394, tag, msg);
    }

    static void error(String tag, String msg) {
        PlayFiController.getInstance().log(0, 3917395, tag, msg);
    }

    static void verbose(String tag, String msg) {
        PlayFiController.getInstance().log(0, 3917396, tag, msg);
    }

    static void d(String tag, String msg) {
        debug(tag, msg);
    }

    static void i(String tag, String msg) {
        info(tag, msg);
    }

    static void w(String tag, String msg) {
        warn(tag, msg);
    }

    static void e(String tag, String msg) {
        error(tag, msg);
    }

    /**
     * Writes the message at error level first, then hands the throwable to the controller in a
     * second call under its own code.
     */
    static void logError(String tag, String msg, Throwable throwable) {
        error(tag, msg);
        PlayFiController.getInstance().logThrowable(0, 3917397, throwable);
    }

    /**
     * Only forwards to logError.
     */
    static void logException(String tag, String msg, Throwable throwable) {
        logError(tag, msg, throwable);
    }
}
