/*
 * Keeps each user's search history in an SQLite table managed by SQLiteOpenHelper: one row per
 * user, query text and search type, with an autoincrement id that follows insertion order.
 * Recording a search deletes any equal row for the same user, text and type before inserting, so a
 * repeat gets a newer id. Reads sort by that id descending, which lists the repeat first. Reads
 * and deletes filter on the user id, so each user's rows are kept apart from the others.
 */
package com.solrovia.playfi.rhapsody.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Rhapsody search history of each user, kept in a small database: the searches made, latest
 * first, by kind.
 */
public class DataManager extends SQLiteOpenHelper {

    public DataManager(Context context) {
        super(context, "rhapsody_search_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, query TEXT, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Opens the database. */
    public void initialize() {
        // getWritableDatabase opens the file and runs onCreate the first time the database is
        // created.
        getWritableDatabase();
    }

    /** Closes the database. */
    public void clear() {
        close();
    }

    /** Keeps a search of the user's (a repeat moves to the top). */
    public synchronized void fetch(String query, int searchType, String userId) {
        SQLiteDatabase db = getWritableDatabase();
        // The same text under another search type stays a separate entry, because the delete
        // matches on type too.
        db.delete("history", "user = ? AND query = ? AND type = ?", new String[]{String.valueOf(userId), query, String.valueOf(searchType)});
        ContentValues values = new ContentValues();
        values.put("user", String.valueOf(userId));
        values.put("query", query);
        values.put("type", searchType);
        db.insert("history", null, values);
    }

    public synchronized List<RhapsodySearchHistoryEntry> getSearchHistory(String userId) {
        List<RhapsodySearchHistoryEntry> entries = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("history", new String[]{"query", "type"}, "user = ?",
                new String[]{String.valueOf(userId)}, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                entries.add(new RhapsodySearchHistoryEntry(cursor.getString(0), cursor.getInt(1)));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    public synchronized void clearSearchHistory(String userId) {
        getWritableDatabase().delete("history", "user = ?", new String[]{String.valueOf(userId)});
    }
}
