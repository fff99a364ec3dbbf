/*
 * Stands in for the phone's media store as a ContentProvider over an in-memory SQLite database,
 * holding audio files, genres and playlists. query and update turn a URI into a table or read-only
 * grouped view plus the row condition the URI names, through source(), and join that with the
 * caller's selection through and(). insert fills in album and artist ids from the names already
 * stored via idFor, and routes member URIs to the member tables with the parent id taken from the
 * path. Deleting playlists also drops members left without a playlist, and update handles moving a
 * playlist member as its own case.
 */
package com.solrovia.playfi.sdk.core;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * The phone's media store for a test run: the audio tables of the "media" authority kept in an
 * in-memory database. Rows go in through the ContentResolver as on a phone (audio files, genres,
 * playlists and their members); albums and artists are read from the audio files, with album and
 * artist ids given to new names as the media store does.
 */
public class MediaStoreFixture extends ContentProvider {

    /**
     * Created in onCreate as an in-memory database, so each provider instance starts empty.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // is_music defaults to 1, so rows inserted without it count as music.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, artist TEXT,"
                + " artist_id INTEGER, album TEXT, album_id INTEGER, track INTEGER, is_music INTEGER DEFAULT 1,"
                + " is_podcast INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE genre_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, genre_id INTEGER, audio_id INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        return true;
    }

    /** The table or view behind a media store URI, with the row condition the URI itself names. */
    private String[] source(Uri uri) {
        // Example: external/audio/albums/5 gives kind "albums" and id "5".
        List<String> p = uri.getPathSegments(); // external, audio, kind, ...
        // A path too short for a kind gives "", which ends in the unknown-URI exception.
        String kind = p.size() > 2 ? p.get(2) : "";
        String id = p.size() > 3 ? p.get(3) : null;
        switch (kind) {
            case "media":
                // Long.parseLong makes a non-numeric id throw before it reaches any SQL.
                return new String[]{"audio", id == null ? null : "_id = " + Long.parseLong(id)};
            case "albums":
                // One row per album_id, with the number of audio rows as numsongs, the name as
                // album_key and no album art.
                return new String[]{"(SELECT album_id AS _id, album, artist, artist_id, NULL AS album_art,"
                        + " album AS album_key, COUNT(*) AS numsongs FROM audio GROUP BY album_id)",
                        id == null ? null : "_id = " + Long.parseLong(id)};
            case "artists":
                // One row per artist_id, counting distinct album ids as albums and every audio row
                // as a track.
                return new String[]{"(SELECT artist_id AS _id, artist, artist AS artist_key,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                        + " FROM audio GROUP BY artist_id)", id == null ? null : "_id = " + Long.parseLong(id)};
            case "genres":
                // A members path always has a genre id, since it has more than four segments.
                if (p.size() > 4 && p.get(4).equals("members")) {
                    return new String[]{"(SELECT audio.*, genre_members.genre_id AS genre_id FROM audio"
                            + " JOIN genre_members ON audio._id = genre_members.audio_id)",
                            "genre_id = " + Long.parseLong(id)};
                }
                return new String[]{"genres", id == null ? null : "_id = " + Long.parseLong(id)};
            case "playlists":
                if (p.size() > 4 && p.get(4).equals("members")) {
                    // Example: playlists/7/members/3 gives "playlist_id = 7 AND _id = 3".
                    String member = p.size() > 5 ? " AND _id = " + Long.parseLong(p.get(5)) : "";
                    return new String[]{"(SELECT m._id AS _id, m.playlist_id AS playlist_id, m.audio_id AS audio_id,"
                            + " m.play_order AS play_order, a.title AS title, a.artist AS artist, a.artist_id AS artist_id,"
                            + " a.album AS album, a.album_id AS album_id, a._data AS _data"
                            + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id)",
                            "playlist_id = " + Long.parseLong(id) + member};
                }
                return new String[]{"playlists", id == null ? null : "_id = " + Long.parseLong(id)};
            default:
                throw new IllegalArgumentException("Unknown media store URI " + uri);
        }
    }

    /**
     * A null or empty part is dropped; two parts are each parenthesized so an OR inside one cannot
     * spread to the other, as in "(_id = 5) AND (title = ?)".
     */
    private static String and(String a, String b) {
        if (a == null || a.isEmpty()) {
            return b;
        }
        if (b == null || b.isEmpty()) {
            return a;
        }
        return "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] source = source(uri);
        StringBuilder sql = new StringBuilder("SELECT ");
        // A null projection selects every column.
        if (projection == null) {
            sql.append('*');
        } else {
            for (int i = 0; i < projection.length; i++) {
                sql.append(i == 0 ? "" : ", ").append(projection[i]);
            }
        }
        sql.append(" FROM ").append(source[0]);
        String where = and(source[1], selection);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (sortOrder != null) {
            // The phone's media store sorts by the locale; here NOCASE stands in for that collation.
            sql.append(" ORDER BY ").append(sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE"));
        }
        // selectionArgs bind the caller's ? placeholders; the URI's own conditions have their ids
        // written in.
        return db.rawQuery(sql.toString(), selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> p = uri.getPathSegments();
        String kind = p.get(2);
        // The caller's values are copied before ids are added to them.
        ContentValues row = new ContentValues(values);
        String table;
        if (kind.equals("media")) {
            table = "audio";
            // Ids are looked up only when the caller gave none.
            if (!row.containsKey("artist_id")) {
                row.put("artist_id", idFor("artist_id", "artist", row.getAsString("artist")));
            }
            if (!row.containsKey("album_id")) {
                row.put("album_id", idFor("album_id", "album", row.getAsString("album")));
            }
        } else if (kind.equals("genres") && p.size() > 4) {
            table = "genre_members";
            // The genre id comes from the path, as in genres/3/members.
            row.put("genre_id", Long.parseLong(p.get(3)));
        } else if (kind.equals("genres")) {
            table = "genres";
        } else if (kind.equals("playlists") && p.size() > 4) {
            table = "playlist_members";
            row.put("playlist_id", Long.parseLong(p.get(3)));
        } else if (kind.equals("playlists")) {
            table = "playlists";
        } else {
            throw new IllegalArgumentException("Unknown media store URI " + uri);
        }
        long id = db.insert(table, null, row);
        // db.insert returns -1 on failure, which gives null; otherwise the row id is appended to
        // the URI.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /** The id the media store gives a name: the one it already has, or the next free one. */
    private long idFor(String idColumn, String nameColumn, String name) {
        // The first stored row with this name gives its id; a new name gets one more than the
        // largest id so far, so Horizons, Horizons and Currents get 1, 1 and 2.
        try (Cursor c = db.rawQuery("SELECT " + idColumn + " FROM audio WHERE " + nameColumn + " IS ?",
                new String[]{name})) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        // IFNULL turns the MAX of an empty table into 0, so the first id is 1.
        try (Cursor c = db.rawQuery("SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> p = uri.getPathSegments();
        String kind = p.get(2);
        if (kind.equals("playlists") && p.size() > 4) {
            return db.delete("playlist_members", and("playlist_id = " + Long.parseLong(p.get(3)), selection), selectionArgs);
        }
        if (kind.equals("playlists")) {
            int deleted = db.delete("playlists", and(p.size() > 3 ? "_id = " + Long.parseLong(p.get(3)) : null, selection), selectionArgs);
            // Members of any playlist no longer present are removed after every playlist delete.
            db.execSQL("DELETE FROM playlist_members WHERE playlist_id NOT IN (SELECT _id FROM playlists)");
            return deleted;
        }
        if (kind.equals("media")) {
            return db.delete("audio", and(p.size() > 3 ? "_id = " + Long.parseLong(p.get(3)) : null, selection), selectionArgs);
        }
        throw new IllegalArgumentException("Unknown media store URI " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> p = uri.getPathSegments();
        // A move needs a members/position path of more than five segments and the query parameter
        // move=true.
        if (p.size() > 5 && p.get(2).equals("playlists") && "true".equals(uri.getQueryParameter("move"))) {
            // Members.moveItem: the member at position from goes to position to, the others shift.
            long playlist = Long.parseLong(p.get(3));
            int from = Integer.parseInt(p.get(5));
            int to = values.getAsInteger("play_order");
            java.util.List<Long> ids = new java.util.ArrayList<>();
            try (Cursor c = db.rawQuery("SELECT _id FROM playlist_members WHERE playlist_id = ? ORDER BY play_order",
                    new String[]{String.valueOf(playlist)})) {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
            }
            // A position outside the list changes nothing and reports 0 rows.
            if (from < 0 || from >= ids.size() || to < 0 || to >= ids.size()) {
                return 0;
            }
            // Example: ids [a, b, c] moved from 0 to 2 become [b, c, a].
            ids.add(to, ids.remove(from));
            for (int i = 0; i < ids.size(); i++) {
                // Positions count from 0, but play_order is rewritten from 1 in list order.
                db.execSQL("UPDATE playlist_members SET play_order = ? WHERE _id = ?", new Object[]{i + 1, ids.get(i)});
            }
            return 1;
        }
        String[] source = source(uri);
        // The grouped and joined views start with "(", so their URIs are rejected here.
        String table = source[0].startsWith("(") ? null : source[0];
        if (table == null) {
            throw new IllegalArgumentException("Read-only media store URI " + uri);
        }
        return db.update(table, values, and(source[1], selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }
}
