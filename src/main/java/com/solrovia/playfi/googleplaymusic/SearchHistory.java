/*
 * Keeps up to ten recent library searches in one shared instance, newest first.
 * getInstance(context) loads them once from the app's shared preferences, where they are stored as
 * one string with a newline after each query, and keeps the preferences so later adds are written
 * back. Without a context the history lives only in memory.
 */
package com.solrovia.playfi.googleplaymusic;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The last searches of the library, newest first, kept in the app's preferences once a context is
 * given.
 */
public class SearchHistory {
    private static final int MAX_ENTRIES = 10;
    private static final String KEY = "googlePlayMusicSearchHistory";
    private static final SearchHistory INSTANCE = new SearchHistory();

    private final List<String> queries = new ArrayList<>();
    private SharedPreferences preferences;

    public static SearchHistory getInstance() {
        return INSTANCE;
    }

    /** The history, read from the app's preferences the first time. */
    public static synchronized SearchHistory getInstance(Context context) {
        // Loads only once: after the preferences are set, later calls return the loaded list
        // unchanged; a null context leaves the history in memory only.
        if (INSTANCE.preferences == null && context != null) {
            INSTANCE.preferences = context.getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);
            // A missing key gives "", whose split gives one empty piece that the loop skips.
            String saved = INSTANCE.preferences.getString(KEY, "");
            // Searches added before a context was given are dropped in favour of the saved list.
            INSTANCE.queries.clear();
            for (String query : saved.split("\n")) {
                if (!query.isEmpty()) {
                    INSTANCE.queries.add(query);
                }
            }
        }
        return INSTANCE;
    }

    public synchronized List<SearchHistoryItem> getHistory() {
        // Returns new items, so callers cannot change the stored list through them.
        List<SearchHistoryItem> items = new ArrayList<>();
        for (String query : queries) {
            items.add(new SearchHistoryItem(query));
        }
        return items;
    }

    /** Puts a search first; an earlier equal one (any case) moves up. */
    public synchronized void add(String query) {
        // Null or blank searches are not stored.
        if (query == null || query.trim().isEmpty()) {
            return;
        }
        // Walks backwards so a removal does not shift entries still to check. Example: history
        // [rock, Jazz], add("jazz") gives [jazz, rock].
        for (int i = queries.size() - 1; i >= 0; i--) {
            if (queries.get(i).equalsIgnoreCase(query)) {
                queries.remove(i);
            }
        }
        queries.add(0, query);
        // Trims from the end, dropping the oldest beyond ten.
        while (queries.size() > MAX_ENTRIES) {
            queries.remove(queries.size() - 1);
        }
        if (preferences != null) {
            StringBuilder saved = new StringBuilder();
            for (String entry : queries) {
                // Newlines become spaces because a newline separates entries, so a query
                // containing one reloads with spaces.
                saved.append(entry.replace('\n', ' ')).append('\n');
            }
            // apply writes the preferences in the background without waiting.
            preferences.edit().putString(KEY, saved.toString()).apply();
        }
    }
}
