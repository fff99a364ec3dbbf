/*
 * Keeps KKBox search queries in a one-table SQLite database held by a singleton. initialize must
 * run first: saveQuery does nothing until then, and getEntries and clearHistory need the open
 * database. Each save deletes any equal query before inserting it, so the new row gets a higher id
 * and reading by id descending puts the latest save first. Every method synchronizes on the
 * singleton.
 */
package com.solrovia.playfi.kkbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrovia.playfi.kkbox.data.SearchHistoryEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The KKBox search history (kkbox_search_history.db): each query once, newest first.
 */
public class KkboxSearchHistory {

    private static final KkboxSearchHistory INSTANCE = new KkboxSearchHistory();

    private SQLiteDatabase database;

    private KkboxSearchHistory() {
    }

    public static KkboxSearchHistory getInstance() {
        return INSTANCE;
    }

    /** Opens the store once, with a context that outlives the screens. */
    public synchronized void initialize(Context context) {
        if (database == null) {
            // Only the writable database is kept, not the helper. Its first open creates the file
            // and runs onCreate.
            database = new SQLiteOpenHelper(context, "kkbox_search_history.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // UNIQUE on query makes a second insert of an equal query fail, which is why
                    // saveQuery deletes first. AUTOINCREMENT keeps ids rising, so newer rows sort
                    // first.
                    db.execSQL("CREATE TABLE search_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, query TEXT NOT NULL UNIQUE)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        }
    }

    /** Stores the query as the newest entry; an earlier copy of it is dropped. */
    public synchronized void saveQuery(String query) {
        if (database != null) {
            // Dropping the old copy lets a re-saved query take a new, higher id. For example,
            // saving "a", then "b", then "a" again lists a, b.
            database.delete("search_history", "query = ?", new String[]{query});
            ContentValues values = new ContentValues();
            values.put("query", query);
            database.insert("search_history", null, values);
        }
    }

    public synchronized List<SearchHistoryEntry> getEntries() {
        List<SearchHistoryEntry> entries = new ArrayList<>();
        // try-with-resources closes the cursor even if reading throws, and "_id DESC" returns the
        // latest save first.
        try (Cursor cursor = database.query("search_history", new String[]{"query"}, null, null, null, null, "_id DESC")) {
            while (cursor.moveToNext()) {
                entries.add(new SearchHistoryEntry(cursor.getString(0)));
            }
        }
        return entries;
    }

    public synchronized void clearHistory() {
        // A null where clause deletes every row; with AUTOINCREMENT, later ids keep counting up
        // from the old highest.
        database.delete("search_history", null, null);
    }
}
