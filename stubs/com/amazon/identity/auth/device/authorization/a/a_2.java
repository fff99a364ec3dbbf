/*
 * Stand-in for Login with Amazon's shrunk authorization manager (obfuscated
 * com.amazon.identity.auth.device.authorization.a.a_2, not served): a plain sign-in service. A
 * sign-in for at least one scope is granted and kept in the app's preferences with a new access
 * token; the token and the account's profile are given only while signed in; clearing signs out.
 * The account's e-mail is the system property playfi.lwa.email (default standin@ + package).
 * Results are given on the calling thread.
 */
package com.amazon.identity.auth.device.authorization.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

import java.util.UUID;

public class a_2 {
    private final SharedPreferences preferences;
    private final String email;

    public a_2(Context context, Bundle options) {
        preferences = context.getSharedPreferences("standin.lwa", Context.MODE_PRIVATE);
        email = System.getProperty("playfi.lwa.email", "standin@" + context.getPackageName());
    }

    /** Signs in for the scopes. */
    public void a(String[] scopes, Bundle options, b_2 listener) {
        if (scopes == null || scopes.length == 0) {
            listener.a(new AuthError("invalid_scope"));
            return;
        }
        preferences.edit().putString("token", "Atza|" + UUID.randomUUID()).apply();
        listener.a(new Bundle());
    }

    /** The access token of the signed-in account. */
    public void a(String[] scopes, com.amazon.identity.auth.device.e.a_2 listener) {
        String token = preferences.getString("token", null);
        if (token == null) {
            listener.a(new AuthError("not_signed_in"));
            return;
        }
        Bundle result = new Bundle();
        result.putString(c_2.a_2.TOKEN.B, token);
        listener.a(result);
    }

    /** Signs out. */
    public void a(com.amazon.identity.auth.device.e.a_2 listener) {
        preferences.edit().remove("token").apply();
        listener.a(new Bundle());
    }

    /** The signed-in account's profile. */
    public void b(com.amazon.identity.auth.device.e.a_2 listener) {
        if (preferences.getString("token", null) == null) {
            listener.a(new AuthError("not_signed_in"));
            return;
        }
        Bundle profile = new Bundle();
        profile.putString(c_2.c_3.EMAIL.e, email);
        Bundle result = new Bundle();
        result.putBundle(c_2.a_2.PROFILE.B, profile);
        listener.a(result);
    }
}
