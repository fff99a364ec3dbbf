/*
 * Stand-in for the leak checker (obfuscated com.e.a.a_2, not served): plain, it watches nothing.
 * The app runs in a single process here, never in the checker's own analysis process.
 */
package com.e.a;

import android.app.Application;
import android.content.Context;

public class a_2 {
    /** True in the checker's analysis process, where the app must not start. */
    public static boolean a(Context context) {
        return false;
    }

    public static void a(Application application) {
    }
}
