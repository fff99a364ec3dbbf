/*
 * Opens the local SQLite database of SiriusXM data through SQLiteOpenHelper and, on first use,
 * creates it. The first getWritableDatabase call on a device without the file runs onCreate, which
 * builds all five tables. Two of those tables share one episode column list, and favorite_episode
 * puts user_name in front of it. Schema version 1 has no upgrade steps. openDatabase keeps the
 * handle it opens in a field as well as returning it.
 */
package com.solrovia.playfi.sdk.siriusxm;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The SiriusXM database: favourite shows and episodes, episode consumption and the play reports
 * not yet sent.
 */
class SiriusXmDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared by favorite_show_episode_list and favorite_episode, so a column added here appears in
     * both. Every column is TEXT, so flags, dates and counts are stored as strings.
     */
    private static final String EPISODE_COLUMNS = "episode_name TEXT, episode_id TEXT, episode_description TEXT, "
            + "episode_accesscontrol_id TEXT, episode_program_id TEXT, episode_base_url TEXT, episode_image_url TEXT, "
            + "episode_is_special TEXT, episode_is_now_playing TEXT, episode_channel_id TEXT, episode_aired_date TEXT, "
            + "episode_remaining_days_to_expire TEXT, episode_remaining_hrs_to_expire TEXT, "
            + "episode_remaining_mins_to_expire TEXT, episode_show_id TEXT";

    private SQLiteDatabase database;

    SiriusXmDatabaseHelper(Context context) {
        // Version 1, with no CursorFactory. onUpgrade is empty, so a file created under an older
        // version keeps its tables unchanged.
        super(context, "siriusxm.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE favorite_show (user_name TEXT, show_name TEXT, show_id TEXT, show_total_episode TEXT, "
                + "show_channel_id TEXT, show_channel_name TEXT, show_channel_description TEXT, show_is_live INTEGER, "
                + "show_is_first_run INTEGER)");
        db.execSQL("CREATE TABLE favorite_show_episode_list (" + EPISODE_COLUMNS + ")");
        db.execSQL("CREATE TABLE favorite_episode (user_name TEXT, " + EPISODE_COLUMNS + ")");
        // episode_id is the primary key, so there is one row per episode; a plain insert of an id
        // that already exists fails on the constraint.
        db.execSQL("CREATE TABLE episode_consumption (episode_id TEXT PRIMARY KEY, episode_fully_played INTEGER, "
                + "episode_total_consumed_time TEXT, episode_time_elapsed INTEGER)");
        // record_id is not a key, so several rows may share one value; event holds raw bytes.
        db.execSQL("CREATE TABLE stream_event (record_id TEXT, event BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Creates the database file with its tables when it is not there yet. */
    void copyDatabase() throws IOException {
        try {
            // The returned handle is dropped; the call is made only so the file is created and
            // onCreate runs when the file is absent.
            getWritableDatabase();
        } catch (SQLException e) {
            // Wraps the unchecked SQLException so that callers deal with a single checked
            // IOException.
            throw new IOException(e);
        }
    }

    SQLiteDatabase openDatabase() throws SQLException {
        // Each call replaces the stored handle; SQLiteOpenHelper hands back the same database
        // object while it stays open.
        database = getWritableDatabase();
        return database;
    }
}
