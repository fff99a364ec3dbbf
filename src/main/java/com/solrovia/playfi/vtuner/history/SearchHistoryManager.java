/*
 * Keeps the vTuner search history in a one-table SQLite database. open must run before addEntry,
 * getEntries or clear, because they use the field that open sets and close resets to null.
 * Newest-first order comes from the autoincrement _id.
 */
package com.solrovia.playfi.vtuner.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The vTuner search history (vtuner_search_history.db): each query once, newest first.
 */
public class SearchHistoryManager extends SQLiteOpenHelper {

    private SQLiteDatabase database;

    public SearchHistoryManager(Context context) {
        super(context, "vtuner_search_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique constraint on query allows one row per query.
        db.execSQL("CREATE TABLE IF NOT EXISTS search_history(_id integer primary key autoincrement, query text not null unique);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        database = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        super.close();
        database = null;
    }

    /**
     * Stores the query as the newest entry; an earlier copy of it is dropped.
     */
    public void addEntry(String query) {
        // Deleting first avoids the unique constraint and gives the query a fresh, highest _id.
        // Example: history a(1), b(2); adding a again leaves b(2), a(3), which is read back as a,
        // b.
        database.delete("search_history", "query = ?", new String[]{query});
        ContentValues values = new ContentValues();
        values.put("query", query);
        database.insert("search_history", null, values);
    }

    public List<SearchHistoryEntry> getEntries() {
        List<SearchHistoryEntry> entries = new ArrayList<>();
        // _id DESC lists the most recently added query first.
        Cursor cursor = database.query("search_history", new String[]{"query"}, null, null, null, null, "_id DESC");
        while (cursor.moveToNext()) {
            entries.add(new SearchHistoryEntry(cursor.getString(0)));
        }
        cursor.close();
        return entries;
    }

    public void clear() {
        database.delete("search_history", null, null);
    }
}
