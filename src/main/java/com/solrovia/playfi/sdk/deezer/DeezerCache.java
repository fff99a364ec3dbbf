/*
 * SQLite helper with two tables. data_set keeps one row per request URL, holding a checksum and
 * the result as Gson JSON. search_history keeps per-user queries with auto-increment ids. Every
 * read and write goes through the database field, so openDatabase must run first. Restoring a data
 * set needs a DataSetType ordinal to choose the class Gson builds.
 */
package com.solrovia.playfi.sdk.deezer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of the Deezer layer: the last answer of each collection list with its checksum (given
 * back when the server says the list has not changed), and the user's search history.
 */
class DeezerCache extends SQLiteOpenHelper {
    private SQLiteDatabase database;

    DeezerCache(Context context) {
        super(context, "deezer_cache.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url is the primary key, so the replace-on-conflict insert keeps one row per URL and the
        // newest write wins.
        db.execSQL("CREATE TABLE data_set (url TEXT PRIMARY KEY, checksum TEXT, data TEXT)");
        // AUTOINCREMENT ids are never reused, so ordering by _id still means insertion order after
        // deletions.
        db.execSQL("CREATE TABLE search_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, query TEXT, title TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void openDatabase() {
        database = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        super.close();
        // After close the field is null, and openDatabase must run again before any other call.
        database = null;
    }

    String getChecksum(String url) {
        try (Cursor cursor = database.query("data_set", new String[]{"checksum"}, "url = ?", new String[]{url}, null, null, null)) {
            // Returns null when no row was ever stored for that URL.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    void storeDataLocally(String url, String checksum, Object dataSet) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("checksum", checksum);
        values.put("data", new Gson().toJson(dataSet));
        database.insertWithOnConflict("data_set", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    Object getLocallyStoredData(String url, int dataSetType) {
        try (Cursor cursor = database.query("data_set", new String[]{"data"}, "url = ?", new String[]{url}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // dataSetType is a DataSetType ordinal. For example, 1 selects ALBUMDATASET and builds
            // an AlbumDataSet2. A value outside 0 to 4 throws ArrayIndexOutOfBoundsException.
            return new Gson().fromJson(cursor.getString(0), DeezerLocalStorage.DataSetType.values()[dataSetType].dataClass);
        }
    }

    /** Keeps a search of the user's, once: an earlier entry of the same query is dropped. */
    synchronized void storeDataLocally(String query, String title, String userId) {
        // Deleting before inserting moves a repeated query to the newest id. Searching "a", then
        // "b", then "a" leaves history a, b.
        database.delete("search_history", "user_id = ? AND query = ?", new String[]{userId, query});
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("query", query);
        values.put("title", title);
        database.insert("search_history", null, values);
    }

    /** The user's searches, newest first. */
    List<DeezerSearchHistoryItem> getSearchHistory(String userId) {
        List<DeezerSearchHistoryItem> items = new ArrayList<>();
        // Descending _id gives newest first, since ids only grow.
        try (Cursor cursor = database.query("search_history", new String[]{"_id", "query", "title"}, "user_id = ?", new String[]{userId}, null, null, "_id DESC")) {
            while (cursor.moveToNext()) {
                items.add(new DeezerSearchHistoryItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        return items;
    }

    void clearSearchHistory(String userId) {
        database.delete("search_history", "user_id = ?", new String[]{userId});
    }
}
