/*
 * Stand-in for Login with Amazon's shrunk bundle keys (obfuscated
 * com.amazon.identity.auth.device.authorization.a.c_2, not served): a_2 names the result bundle's
 * entries (B: the key), c_3 the profile's (e: the key).
 */
package com.amazon.identity.auth.device.authorization.a;

public final class c_2 {
    private c_2() {
    }

    public enum a_2 {
        TOKEN("com.amazon.identity.auth.device.authorization.token"),
        PROFILE("com.amazon.identity.auth.device.authorization.profile");

        public final String B;

        a_2(String key) {
            B = key;
        }
    }

    public enum c_3 {
        EMAIL("email");

        public final String e;

        c_3(String key) {
            e = key;
        }
    }
}
