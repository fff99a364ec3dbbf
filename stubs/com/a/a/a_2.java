/*
 * Stand-in for the crash reporter's kit (obfuscated com.a.a.a_2, not served): plain, nothing is
 * sent anywhere. The lines and exceptions the app hands it go to the Android log.
 */
package com.a.a;

import android.util.Log;

public class a_2 {
    private static final String TAG = "CrashReport";

    /** Adds a line to the next report. */
    public static void a(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /** Records a caught exception. */
    public static void a(Throwable throwable) {
        Log.w(TAG, "caught", throwable);
    }
}
