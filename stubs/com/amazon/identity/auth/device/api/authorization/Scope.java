/*
 * Stand-in for Login with Amazon (not served here): a permission asked for, with its data.
 */
package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

public class Scope {
    final String name;
    final JSONObject data;

    Scope(String name, JSONObject data) {
        this.name = name;
        this.data = data;
    }
}
