/*
 * Stand-in for Login with Amazon's shrunk region setting (obfuscated
 * com.amazon.identity.auth.device.api.authorization.b_2, not served): the region the app asked for,
 * kept in its preferences (AUTO until set).
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

public final class b_2 {
    private b_2() {
    }

    public static void a(Context context, f region) {
        context.getSharedPreferences("standin.lwa", Context.MODE_PRIVATE).edit().putString("region", region.name()).apply();
    }

    public static f b(Context context) {
        return f.valueOf(context.getSharedPreferences("standin.lwa", Context.MODE_PRIVATE).getString("region", f.AUTO.name()));
    }
}
