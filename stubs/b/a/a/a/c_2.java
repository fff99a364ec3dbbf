/*
 * Stand-in for the crash reporter's starter (obfuscated b.a.a.a.c_2, not served): plain, it only
 * notes that reporting was started with the given kits.
 */
package b.a.a.a;

import android.content.Context;
import android.util.Log;

public class c_2 {
    public static void a(Context context, com.a.a.a_2... kits) {
        Log.i("CrashReport", "started with " + kits.length + " kit(s)");
    }
}
