/*
 * Opens the local Juke SQLite file at schema version 1 and builds its two tables the first time
 * the file is created.
 */
package com.solrovia.playfi.sdk.juke;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the Juke database: the search history and the local copies of answers by URL.
 */
class JukeDbHelper extends SQLiteOpenHelper {

    JukeDbHelper(Context context) {
        super(context, "juke.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only search_type may be null; each history row must name the user id it belongs to.
        db.execSQL("CREATE TABLE search_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, search_term TEXT NOT NULL, "
                + "search_type TEXT, user_id TEXT NOT NULL)");
        // Cached answers are keyed by URL, with the ETag and the raw body bytes beside them.
        db.execSQL("CREATE TABLE juke_local_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, _url TEXT NOT NULL, _etag TEXT, _data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
