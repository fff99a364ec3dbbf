/*
 * Stand-in for Login with Amazon (not served here): makes the scopes a sign-in asks for.
 */
package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

public final class ScopeFactory {
    private ScopeFactory() {
    }

    public static Scope scopeNamed(String name, JSONObject data) {
        return new Scope(name, data);
    }
}
