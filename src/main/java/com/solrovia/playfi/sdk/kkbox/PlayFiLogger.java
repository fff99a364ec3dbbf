/*
 * Keeps KKBox favourites and the last song played on each channel in a local SQLite file at schema
 * version 1. open must be called before any query or change, because every other method uses the
 * database handle it stores. Favourites come back as Channel objects sorted by rowid. The last
 * song is written with replace, so each channel keeps one song id.
 */
package com.solrovia.playfi.sdk.kkbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The KKBox store on the phone: the user's favourite channels and the last song played on each
 * channel.
 */
class PlayFiLogger extends SQLiteOpenHelper {

    /**
     * Null until open runs, so calling any method below before open throws NullPointerException.
     */
    private SQLiteDatabase database;

    PlayFiLogger(Context context) {
        super(context, "kkbox.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // channel_id is the primary key in both tables, so each table holds at most one row per
        // channel.
        db.execSQL("CREATE TABLE favorites (channel_id TEXT PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE last_songs (channel_id TEXT PRIMARY KEY, song_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void open() {
        database = getWritableDatabase();
    }

    List<Channel> getFavorites() {
        List<Channel> favorites = new ArrayList<>();
        // Sorted by rowid, the table's implicit row number; the cursor closes when the try block
        // exits.
        try (Cursor cursor = database.query("favorites", new String[]{"channel_id", "name"}, null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                favorites.add(new Channel(cursor.getString(0), cursor.getString(1)));
            }
        }
        return favorites;
    }

    boolean addFavorite(Channel channel) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channel.getId());
        values.put("name", channel.getName());
        // insert returns -1 on failure, for example when the channel id is already a favourite. A
        // duplicate therefore gives false rather than an exception.
        return database.insert("favorites", null, values) != -1;
    }

    boolean removeFavorite(Channel channel) {
        // True only if a row with that id was deleted; removing a channel that is not a favourite
        // gives false.
        return database.delete("favorites", "channel_id = ?", new String[]{channel.getId()}) > 0;
    }

    void saveLastSong(String channelId, String songId) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("song_id", songId);
        // CONFLICT_REPLACE overwrites the earlier row for the same channel. Saving song b after
        // song a on one channel leaves only b.
        database.insertWithOnConflict("last_songs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The last song of each channel, by channel id. */
    HashMap<String, String> getSavedChannels() {
        HashMap<String, String> channels = new HashMap<>();
        // No order is requested; because channel_id is unique, each map key gets exactly one song
        // id.
        try (Cursor cursor = database.query("last_songs", new String[]{"channel_id", "song_id"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                channels.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return channels;
    }
}
