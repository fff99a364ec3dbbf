/*
 * Keeps unsent streaming reports and each user's past search queries in one SQLite file. start()
 * must be called first: until then, and after close(), every method sees a null database and
 * returns false, returns an empty list or does nothing. All access methods are synchronized on
 * this object, so start or close cannot swap the database in the middle of a call. Reports are
 * written as rows of text columns and read back oldest first. Searches are kept as one row per
 * query and user and read back newest first.
 */
package com.solrovia.playfi.sdk.qobuz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Qobuz SDK's local store: streaming reports not yet sent (kept until the servers take them)
 * and each user's previous searches.
 */
class StreamingReporter extends SQLiteOpenHelper {

    private static final String REPORTS = "reports";
    private static final String SEARCHES = "searches";
    /**
     * Order matters: onCreate, the row array in addReport and the indexes passed to text(cursor,
     * i) in getReports all follow this list, so adding or moving a column means changing all
     * three.
     */
    private static final String[] COLUMNS = {"user_id", "server_time", "duration", "streaming", "intent", "is_sample",
            "device_id", "track_id", "purchased", "offline", "credential_id", "format_id", "event_type"};

    private SQLiteDatabase database;

    StreamingReporter(Context context) {
        // Version 1 with an empty onUpgrade: raising the version number would reach onUpgrade and
        // change no table.
        super(context, "qobuz_reports.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder columns = new StringBuilder();
        for (String column : COLUMNS) {
            // Every report column is TEXT; for example, the streaming flag is stored as "true" and
            // intent 0 as "0".
            columns.append(", ").append(column).append(" TEXT");
        }
        db.execSQL("CREATE TABLE " + REPORTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT" + columns + ")");
        db.execSQL("CREATE TABLE " + SEARCHES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, query TEXT, user TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Opens the store. */
    synchronized void start() {
        database = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        // Cleared before the helper closes, so calls made after close see null and return early
        // instead of using a closed database.
        database = null;
        super.close();
    }

    /** Stores a report until it is sent; false when the store is closed. */
    synchronized boolean addReport(StreamingReport report) {
        if (database == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        String[] row = {report.getUserId(), report.getServerTime(), report.getDuration(), String.valueOf(report.getStreaming()),
                String.valueOf(report.getIntent()), String.valueOf(report.getIsSample()), report.getDeviceId(), report.getTrackId(),
                String.valueOf(report.getPurchased()), String.valueOf(report.getOffline()), report.getCredentialId(),
                report.getFormatId(), String.valueOf(report.getEventType())};
        for (int i = 0; i < COLUMNS.length; i++) {
            values.put(COLUMNS[i], row[i]);
        }
        // insert returns the new row id, or -1 on failure; the id is kept on the report so
        // removeReport can later delete exactly that row.
        report.rowId = database.insert(REPORTS, null, values);
        return report.rowId != -1;
    }

    /** Drops a sent report. */
    synchronized void removeReport(StreamingReport report) {
        if (database != null) {
            database.delete(REPORTS, "_id = ?", new String[]{String.valueOf(report.rowId)});
        }
    }

    /** The reports still to be sent, oldest first. */
    synchronized List<StreamingReport> getReports() {
        List<StreamingReport> reports = new ArrayList<>();
        if (database == null) {
            return reports;
        }
        // Ordered by the autoincrement _id, which grows with each insert, so the first report
        // stored comes first.
        Cursor cursor = database.query(REPORTS, null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                StreamingReport report = new StreamingReport();
                report.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                report.setUserId(text(cursor, 0));
                report.setServerTime(text(cursor, 1));
                report.setDuration(text(cursor, 2));
                report.setStreaming(Boolean.parseBoolean(text(cursor, 3)));
                report.setIntent(Integer.parseInt(text(cursor, 4)));
                report.setIsSample(Boolean.parseBoolean(text(cursor, 5)));
                report.setDeviceId(text(cursor, 6));
                report.setTrackId(text(cursor, 7));
                report.setPurchased(Boolean.parseBoolean(text(cursor, 8)));
                report.setOffline(Boolean.parseBoolean(text(cursor, 9)));
                report.setCredentialId(text(cursor, 10));
                report.setFormatId(text(cursor, 11));
                report.setEventType(Integer.parseInt(text(cursor, 12)));
                reports.add(report);
            }
        } finally {
            cursor.close();
        }
        return reports;
    }

    private static String text(Cursor cursor, int column) {
        // Looks the column up by name, so the index is a position in COLUMNS, not in the cursor.
        return cursor.getString(cursor.getColumnIndex(COLUMNS[column]));
    }

    /** Records a search of the user's (the latest replaces an equal earlier one). */
    synchronized void reportPlayback(String query, String user) {
        if (database != null && query != null) {
            // Deleting an equal earlier row and then inserting a new one gives the query a higher
            // _id, which moves it to the front of getSuggestions. A null user is stored as the
            // text "null" through String.valueOf.
            database.delete(SEARCHES, "query = ? AND user = ?", new String[]{query, String.valueOf(user)});
            ContentValues values = new ContentValues();
            values.put("query", query);
            values.put("user", String.valueOf(user));
            database.insert(SEARCHES, null, values);
        }
    }

    /** Forgets the user's searches. */
    synchronized void removeReport(String user) {
        if (database != null) {
            database.delete(SEARCHES, "user = ?", new String[]{String.valueOf(user)});
        }
    }

    /** The user's searches, latest first. */
    synchronized List<AutoComplete> getSuggestions(String user) {
        List<AutoComplete> suggestions = new ArrayList<>();
        if (database == null) {
            return suggestions;
        }
        Cursor cursor = database.query(SEARCHES, new String[]{"query"}, "user = ?", new String[]{String.valueOf(user)},
                null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                suggestions.add(new AutoComplete(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return suggestions;
    }
}
