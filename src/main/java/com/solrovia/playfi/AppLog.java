/*
 * Sends the app's logging to android.util.Log through one gate per level: verbose, debug, info and
 * warn each check their own volatile flag, error has no flag, and every alias (v, d, logDebug,
 * log, warning, logError and the like) only forwards to one of these methods. To change a level's
 * behavior, change that level's method. The setters may change the flags at any time, from any
 * thread. Overloads without a tag use the fixed default tag, and the overloads that take only a
 * Throwable log at error level.
 */
package com.solrovia.playfi;

import android.util.Log;

/**
 * The app's log. Each level writes to the Android log under the caller's tag. Debug and verbose
 * lines are written only once enabled (debuggable builds); release logging keeps info and
 * warnings as chosen, errors are always written.
 */
public final class AppLog {
    /**
     * Tag used by each overload that takes no tag (debug(String), log(String), logUntagged and the
     * Throwable-only forms).
     */
    private static final String TAG = "PlayFi";

    /**
     * Volatile so a flag set on one thread is seen by logging calls on other threads without
     * locking; debug and verbose start false, so nothing below info is written until a setter
     * turns them on.
     */
    private static volatile boolean debugEnabled;
    private static volatile boolean verboseEnabled;
    /**
     * Info and warnings start enabled, so they are written even if setReleaseLogging is never
     * called.
     */
    private static volatile boolean infoEnabled = true;
    private static volatile boolean warnEnabled = true;

    private AppLog() {
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setVerboseEnabled(boolean enabled) {
        verboseEnabled = enabled;
    }

    /**
     * Release builds: debug and verbose off, info and warnings as given.
     */
    public static void setReleaseLogging(boolean info, boolean warnings) {
        // Turns debug and verbose off even if setDebugEnabled or setVerboseEnabled turned them on
        // earlier; a later call to those setters turns them back on.
        debugEnabled = false;
        verboseEnabled = false;
        infoEnabled = info;
        warnEnabled = warnings;
    }

    public static void verbose(String tag, String message) {
        if (verboseEnabled) {
            // String.valueOf turns a null message into the text "null", so Log always receives a
            // non-null string; the same holds for every level below.
            Log.v(tag, String.valueOf(message));
        }
    }

    public static void v(String tag, String message) {
        verbose(tag, message);
    }

    public static void logVerbose(String tag, String message) {
        verbose(tag, message);
    }

    public static void trace(String tag, String message) {
        verbose(tag, message);
    }

    public static void debug(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void debug(String message) {
        debug(TAG, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void log(String message) {
        debug(TAG, message);
    }

    public static void logUntagged(String message) {
        debug(TAG, message);
    }

    public static void logState(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        if (infoEnabled) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void logInfo(String tag, String message) {
        info(tag, message);
    }

    public static void warn(String tag, String message) {
        if (warnEnabled) {
            Log.w(tag, String.valueOf(message));
        }
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void logWarning(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String tag, String message) {
        // No flag is checked here, so neither setReleaseLogging nor the other setters can silence
        // errors.
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    public static void logException(Throwable throwable) {
        // The message is the throwable's own toString (for example
        // "java.lang.IllegalStateException: bad"), and the throwable is passed as well, so its
        // stack trace is written after it.
        error(TAG, String.valueOf(throwable), throwable);
    }

    public static void logThrowable(Throwable throwable) {
        logException(throwable);
    }

    public static void log(Throwable throwable) {
        logException(throwable);
    }

    /**
     * A report of the watchdog (the main thread stood still): written as an error with its trace.
     */
    public static void logReport(Throwable report) {
        // Goes through logException, so the report is written at error level under the default
        // tag, with its stack trace.
        logException(report);
    }

    /**
     * Android's log writes at once; nothing is held back.
     */
    public static void flush() {
    }
}
