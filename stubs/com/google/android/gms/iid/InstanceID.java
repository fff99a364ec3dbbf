/*
 * Stand-in for Google Play services' instance ids (iid, not served here): a plain token source.
 * Each install gets one random id, kept in the app's preferences; the token for a sender and
 * scope is made from it, so it stays the same until the app's data is cleared.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences("standin.instanceid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).apply();
        }
        return scope + ":" + authorizedEntity + ":" + id;
    }
}
