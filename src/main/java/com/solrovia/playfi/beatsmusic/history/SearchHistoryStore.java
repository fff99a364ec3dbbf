/*
 * Stores Beats searches in a single SQLite table in which the autoincrementing _id gives the order
 * of insertion. addQuery deletes any row with the same text and then inserts a new one, getEntries
 * reads the rows newest first, and clear empties the table. The methods are synchronized, so the
 * delete-then-insert in addQuery cannot interleave with another call on the same store.
 */
package com.solrovia.playfi.beatsmusic.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Beats searches made, latest first, kept in a small database.
 */
public class SearchHistoryStore extends SQLiteOpenHelper {

    public SearchHistoryStore(Context context) {
        // Database version 1; when this number is raised, onUpgrade is called on existing
        // installs.
        super(context, "beats_search_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, query TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Keeps a search (a repeat moves to the top). */
    public synchronized void addQuery(String query) {
        SQLiteDatabase db = getWritableDatabase();
        // Removing earlier rows with the same text keeps one row per query; the new row gets a
        // higher _id, so the repeated search sorts first.
        db.delete("history", "query = ?", new String[]{query});
        ContentValues values = new ContentValues();
        values.put("query", query);
        db.insert("history", null, values);
    }

    public synchronized List<SearchHistoryEntry> getEntries() {
        List<SearchHistoryEntry> entries = new ArrayList<>();
        // AUTOINCREMENT never reuses an _id, even after deletes, so sorting by _id descending
        // always puts the latest search first.
        Cursor cursor = getReadableDatabase().query("history", new String[]{"query"}, null, null, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                entries.add(new SearchHistoryEntry(cursor.getString(0)));
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return entries;
    }

    public synchronized void clear() {
        getWritableDatabase().delete("history", null, null);
    }
}
