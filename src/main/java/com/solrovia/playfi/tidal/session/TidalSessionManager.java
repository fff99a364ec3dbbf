/*
 * Stores search queries per user in a private SQLite table of user id, query and time, and returns
 * them newest first. init must run before the other methods, and cleanup closes the database;
 * every method is synchronized on the manager, so calls from several threads run one at a time.
 */
package com.solrovia.playfi.tidal.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrovia.playfi.tidal.db.SearchHistoryEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each TIDAL user's search history in a small database of the app, newest query first.
 */
public class TidalSessionManager {

    private final Context context;
    private SQLiteDatabase database;

    public TidalSessionManager(Context context) {
        this.context = context;
    }

    public synchronized void init() {
        database = context.openOrCreateDatabase("tidal_search_history.db", Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS search_history (user_id TEXT, query TEXT, time INTEGER)");
    }

    /**
     * Records a search query in the user's history; a query searched again moves to the top.
     */
    public synchronized void login(String query, String userId) {
        // String.valueOf turns a null user id into the text "null", so all such queries share one
        // history.
        String[] args = {String.valueOf(userId), query};
        // Deleting the same pair before inserting keeps one row per user and query, carrying the
        // newest time.
        database.delete("search_history", "user_id = ? AND query = ?", args);
        ContentValues values = new ContentValues();
        values.put("user_id", args[0]);
        values.put("query", query);
        values.put("time", System.currentTimeMillis());
        database.insert("search_history", null, values);
    }

    public synchronized List<SearchHistoryEntry> getSearchHistory(String userId) {
        List<SearchHistoryEntry> entries = new ArrayList<>();
        // Descending time puts the latest search first; queries saved in the same millisecond come
        // back in no set order.
        Cursor cursor = database.query("search_history", new String[]{"query"}, "user_id = ?",
                new String[]{String.valueOf(userId)}, null, null, "time DESC");
        try {
            while (cursor.moveToNext()) {
                entries.add(new SearchHistoryEntry(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    public synchronized void clearSearchHistory(String userId) {
        database.delete("search_history", "user_id = ?", new String[]{String.valueOf(userId)});
    }

    public synchronized void cleanup() {
        if (database != null) {
            // Set to null so a second cleanup does nothing; the other methods need init again
            // afterwards.
            database.close();
            database = null;
        }
    }
}
