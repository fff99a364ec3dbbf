/*
 * Stand-in for Login with Amazon's shrunk default-region holder (obfuscated
 * com.amazon.identity.auth.device.h.a_2, not served): the region AUTO resolves to, for the process.
 */
package com.amazon.identity.auth.device.h;

import com.amazon.identity.auth.device.api.authorization.f;

public final class a_2 {
    private static volatile f region = f.AUTO;

    private a_2() {
    }

    public static f d() {
        return region;
    }

    public static void a(f value) {
        region = value;
    }
}
