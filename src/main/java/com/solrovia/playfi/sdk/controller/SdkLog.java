package com.solrovia.playfi.sdk.controller;

/**
 * Log of the network information classes; writes through {@link Logger}, so it stops with it.
 */
final class SdkLog {
    private SdkLog() {
    }

    static void debug(String tag, String message) {
        Logger.debug(tag, message);
    }

    static void warn(String tag, String message) {
        Logger.warn(tag, message);
    }

    static void error(String tag, String message) {
        Logger.error(tag, message);
    }

    static void error(String tag, String message, Throwable throwable) {
        Logger.error(tag, message, throwable);
    }
}
