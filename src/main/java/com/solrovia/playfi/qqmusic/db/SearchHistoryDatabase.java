/*
 * Stores search queries in a private SQLite table of query text and a millisecond timestamp. The
 * constructor opens the database and creates the table if it is absent, so every later method can
 * assume the table exists. Reads order rows by timestamp, newest first, and each public method is
 * synchronized on the instance.
 */
package com.solrovia.playfi.qqmusic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the QQ Music search history in a small database of the app, newest query first.
 */
public class SearchHistoryDatabase {

    private final SQLiteDatabase database;

    public SearchHistoryDatabase(Context context) {
        database = context.openOrCreateDatabase("qqmusic_search_history.db", Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS search_history (query TEXT, time INTEGER)");
    }

    /** Records a query; a query searched again moves to the top. */
    public synchronized void addSearchHistory(String query) {
        // Deleting equal rows before inserting keeps each query once and gives a repeat the newest
        // timestamp; without it the list would show duplicates.
        database.delete("search_history", "query = ?", new String[]{query});
        ContentValues values = new ContentValues();
        values.put("query", query);
        values.put("time", System.currentTimeMillis());
        database.insert("search_history", null, values);
    }

    public synchronized List<SearchHistoryEntry> getSearchHistory() {
        List<SearchHistoryEntry> entries = new ArrayList<>();
        // Only the query column is selected, so getString(0) below is the query text.
        Cursor cursor = database.query("search_history", new String[]{"query"}, null, null, null, null, "time DESC");
        try {
            while (cursor.moveToNext()) {
                entries.add(new SearchHistoryEntry(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    public synchronized void clearSearchHistory() {
        database.delete("search_history", null, null);
    }
}
