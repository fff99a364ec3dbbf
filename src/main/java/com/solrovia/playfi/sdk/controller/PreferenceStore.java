package com.solrovia.playfi.sdk.controller;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's stored settings and service logins, kept in the app's private preferences. Values of
 * the keys marked sensitive (credentials) are kept in a file of their own, apart from the rest.
 */
public class PreferenceStore {
    private static final String PREFERENCES_NAME = "com.solrovia.playfi.preference_store";
    private static final String SENSITIVE_PREFERENCES_NAME = "com.solrovia.playfi.preference_store_sensitive";

    private static PreferenceStore instance;

    private final SharedPreferences preferences;
    private final SharedPreferences sensitivePreferences;
    private final Set<String> sensitiveKeys = new HashSet<>();

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        sensitivePreferences = context.getSharedPreferences(SENSITIVE_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The store is made once, from the application context of the first caller.
     */
    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Marks the keys whose values are credentials. A value stored before its key was marked stays
     * where it was written.
     */
    public synchronized void setSensitiveKeys(List<String> keys) {
        sensitiveKeys.clear();
        sensitiveKeys.addAll(keys);
    }

    private synchronized SharedPreferences preferencesFor(String key) {
        return sensitiveKeys.contains(key) ? sensitivePreferences : preferences;
    }

    public String getString(String key, String defaultValue) {
        return preferencesFor(key).getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferencesFor(key).edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferencesFor(key).edit().remove(key).apply();
    }
}
