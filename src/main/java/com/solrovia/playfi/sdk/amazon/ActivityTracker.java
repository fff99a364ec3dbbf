/*
 * Persists playback event reports in an SQLite table, so they outlive the process until they are
 * removed. open must be called before add, remove and getAll have any effect. While the database
 * field is null, after construction or after close, add returns false, remove does nothing and
 * getAll returns an empty list. add writes the report's fields and stores the generated row id
 * back on the report. remove later uses that id to delete the row, and getAll rebuilds the reports
 * in id order, oldest first.
 */
package com.solrovia.playfi.sdk.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The store of playback event reports not yet taken by the server, kept in a database so that they
 * outlive the app and are sent again after the next successful report.
 */
class ActivityTracker extends SQLiteOpenHelper {
    private static final String TABLE = "amazon_reports";

    private SQLiteDatabase database;

    ActivityTracker(Context context) {
        super(context, "amazon_reports.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_type INTEGER, reason INTEGER, elapsed_time TEXT,"
                + " timestamp TEXT, path TEXT, collector TEXT, delay TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized void open() {
        database = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        super.close();
        // Clearing the field after closing makes later calls take the not-open path instead of
        // using a closed database.
        database = null;
    }

    /** Stores a report; false when it could not be stored. */
    synchronized boolean add(ChannelMetadata metadata) {
        if (database == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        // Event type and reason are stored as their integer values, and getAll turns them back
        // with fromValue.
        values.put("event_type", metadata.getEventType().getValue());
        values.put("reason", metadata.getReason().getValue());
        values.put("elapsed_time", metadata.getElapsedTime());
        values.put("timestamp", metadata.getTimestamp());
        values.put("path", metadata.getPath());
        values.put("collector", metadata.getCollector());
        values.put("delay", metadata.getDelay());
        long id = database.insert(TABLE, null, values);
        metadata.setId(id);
        // SQLiteDatabase.insert returns -1 on failure, so in that case the id set on the report is
        // -1.
        return id != -1;
    }

    synchronized void remove(ChannelMetadata metadata) {
        if (database != null) {
            database.delete(TABLE, "_id = ?", new String[]{String.valueOf(metadata.getId())});
        }
    }

    /** The stored reports, oldest first. */
    synchronized List<ChannelMetadata> getAll() {
        List<ChannelMetadata> reports = new ArrayList<>();
        if (database == null) {
            return reports;
        }
        try (Cursor cursor = database.query(TABLE, null, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                ChannelMetadata metadata = new ChannelMetadata();
                // Columns are read by position in the order the table was created, _id first, so
                // any new column must keep these indices in step.
                metadata.setId(cursor.getLong(0));
                metadata.setEventType(AmazonPlaylistRef.fromValue(cursor.getInt(1)));
                metadata.setReason(AmazonTrackRef.fromValue(cursor.getInt(2)));
                metadata.setElapsedTime(cursor.getString(3));
                metadata.setTimestamp(cursor.getString(4));
                metadata.setPath(cursor.getString(5));
                metadata.setCollector(cursor.getString(6));
                metadata.setDelay(cursor.getString(7));
                reports.add(metadata);
            }
        }
        return reports;
    }
}
