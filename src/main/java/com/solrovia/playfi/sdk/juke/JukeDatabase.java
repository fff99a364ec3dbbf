package com.solrovia.playfi.sdk.juke;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds two tables: search_history, a per-user list of past searches, and juke_local_data, JSON
 * bodies keyed by request URL with their etag. Only the juke_local_data methods and dropTables
 * take lock.
 */
@SuppressWarnings("unused")
class JukeDatabase {
    /**
     * Column order is relied on: cursors read index 0 as _id, 1 as search_term and 2 as
     * search_type.
     */
    private final String[] searchColumns = {"_id", "search_term",
            "search_type", "user_id"};
    /**
     * Indexes 0 to 2 are read by position for logging; _data is looked up by name.
     */
    private final String[] localDataColumns = {"_id", "_url", "_etag",
            "_data"};
    private final JukeDbHelper dbHelper;

    /**
     * Null until the first openDatabase call; most methods open it lazily.
     */
    private SQLiteDatabase database;
    private final Object lock = new Object();

    public JukeDatabase(Context context) {
        dbHelper = new JukeDbHelper(context);
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Saves the given search term into the search database
     *
     * @param search_term the string value to be searched
     * @param search_type the type of search term
     * @param user_id     the current logged in user id
     */
    public void saveSearchTerm(String search_term, String search_type, String user_id) {
        // A null term or null user writes nothing.
        if (search_term == null || user_id == null)
            return;

        ContentValues values = new ContentValues();
        values.put("search_term", search_term);

        if (search_type != null) {
            values.put("search_type", search_type);
        }

        values.put("user_id", user_id);

        if (database == null) {
            openDatabase();
        }

        // All of the user's rows are scanned so that terms differing only in case are found; the
        // query itself matches user_id exactly.
        Cursor cursor = database.query("search_history",
                searchColumns, "user_id = ? ", new String[]{user_id}, null, null,
                null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // A match is deleted here and reinserted below, so a repeated search leaves one row
            // instead of a second copy. Rows written by this method always have a non-null
            // search_term.
            if (cursor.getString(1).equalsIgnoreCase(search_term)) {
                // Use search_type data from the existing entry if present.
                if (cursor.getString(2) != null) {
                    // A stored type overrides the one passed in. For example, saving "Jazz" with a
                    // null type after "jazz" with type "genre" leaves one row, "Jazz" with type
                    // "genre".
                    values.put("search_type", cursor.getString(2));
                }

                deleteSearchEntry(cursor.getLong(0));
            }

            cursor.moveToNext();
        }

        cursor.close();

        // Inserted only after every case-insensitive copy is deleted, so one row per term remains
        // for this user.
        database.insert("search_history", null, values);
    }

    /**
     * Finds the search type associated with this search term for the current logged in user.
     *
     * @param search_term the search term to look up
     * @param user_id     the currently logged in user ID
     * @return the matching search type corresponding to the search_term for the current user.
     */
    public String getSearchType(String search_term, String user_id) {
        if (search_term == null || user_id == null) {
            return null;
        }

        if (database == null) {
            openDatabase();
        }

        Cursor cursor = database.query("search_history",
                searchColumns, "user_id = ? ",
                new String[]{user_id}, null, null, null);

        // Returns the first case-insensitive match. Returns null if no row matches or if the
        // matched row has no type.
        while (cursor.moveToNext()) {
            if (cursor.getString(1).equalsIgnoreCase(search_term)) {
                String search_type = cursor.getString(2);
                cursor.close();
                return search_type;
            }
        }

        cursor.close();
        return null;
    }

    /**
     * Deletes a search row matching the row Id
     *
     * @param row_id ID of row to delete
     */
    private void deleteSearchEntry(long row_id) {
        // row_id is a long, so concatenating it needs no bind argument. Only called from
        // saveSearchTerm, after it has opened database.
        database.delete("search_history", "_id"
                + " = " + row_id, null);
    }

    /**
     * Deletes all search history for the given username.
     *
     * @param username username to delete search history
     */
    public void deleteSearchHistory(String username) {
        if (username == null) {
            return;
        }

        if (database == null) {
            openDatabase();
        }

        database.delete("search_history", "user_id = ? ",
                new String[]{username});
    }

    /**
     * Returns a List of search terms for the given username. Returns null if
     * username is null
     *
     * @param username String username for which to return search list
     * @return List of search terms for the given username. Returns null if
     * username is null
     */
    public List<JukeSearchTerm> getSearchHistory(String username) {
        if (username == null) {
            return null;
        }

        List<JukeSearchTerm> terms = new ArrayList<JukeSearchTerm>();

        if (database == null) {
            openDatabase();
        }

        Cursor cursor = database.query("search_history",
                searchColumns, "user_id = ? ", new String[]{username}, null,
                null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            JukeSearchTerm term = cursorToSearchTerm(cursor);
            terms.add(term);
            cursor.moveToNext();
        }

        // No ORDER BY is given, so the list is reversed from query order and the last row returned
        // comes first.
        Collections.reverse(terms);

        cursor.close();

        return terms;
    }

    public void openDatabase() {
        // Replaces database with the helper's writable handle on every call.
        database = dbHelper.getWritableDatabase();
    }

    private JukeSearchTerm cursorToSearchTerm(Cursor cursor) {
        JukeSearchTerm term = new JukeSearchTerm();
        term.setSearchTerm(cursor.getString(1));
        term.setSearchType(cursor.getString(2));
        return term;
    }

    /**
     * Method to store objects that are read from Result JSON Files locally
     *
     * @param url  Actual API Request URL
     * @param etag Corresponding etag
     * @param data Actual Data mapped Object
     * @return row ID of the inserted row, or 0 if nothing was stored
     */
    public long storeDataLocally(String url, String etag, Object data) {
        // lock serialises cache reads, cache writes and dropTables.
        synchronized (lock) {
            // Without stored credentials nothing is cached and 0 is returned, as when the database
            // is not open. A failed SQLite insert returns -1 instead.
            if (!JukeSingleton.getInstance().hasStoredCredentials()) {
                return 0;
            }
            if (database == null) {
                openDatabase();
            }
            if (!database.isOpen()) {
                return 0;
            }
            Gson gson = new Gson();
            ContentValues values = new ContentValues();
            values.put("_url", url);
            values.put("_etag", etag);
            // Encoded in the platform default charset. getLocallyStoredData decodes with new
            // String(byte[]), which uses the same default, so the two must stay in step.
            values.put("_data", gson.toJson(data).getBytes());
            // Any row already stored for the URL is deleted first, so readers, which take the first
            // row the query returns, see only the latest etag and data.
            database.delete("juke_local_data", "_url = ? ", new String[]{url});
            long rowId = database.insert("juke_local_data", null, values);
            Logger.log("JUKE", "storeDataLocally: INSERT " + rowId);
            return rowId;
        }
    }

    /**
     * Method to get a specific request's etag
     *
     * @param url The request URL
     * @return etag or empty String
     */
    String getETag(String url) {
        synchronized (lock) {
            if (!JukeSingleton.getInstance().hasStoredCredentials()) {
                // An empty string, not null, means no etag is known.
                return "";
            }
            if (database == null) {
                openDatabase();
            }
            Cursor cursor = database.query("juke_local_data",
                    localDataColumns, "_url = ? ", new String[]{url}, null, null, null);

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                Logger.log("JUKE", " getETag: ID = " + cursor.getString(0) +
                        "  URL = " + cursor.getString(1) + " ETAG = " + cursor.getString(2));

                String etag = cursor.getString(2);
                cursor.close();
                return etag;
            }
            cursor.close();
            return "";
        }
    }

    /**
     * Method to get specific request's corresponding locally available mapped data
     *
     * @param url         The request URL
     * @param java_object Ordinal of the cached data type to map the stored data to
     * @return Locally available mapped data if any, else null
     */
    public Object getLocallyStoredData(String url, int java_object) {
        synchronized (lock) {
            if (!JukeSingleton.getInstance().hasStoredCredentials()) {
                return null;
            }
            if (database == null) {
                openDatabase();
            }
            if (!database.isOpen()) {
                return null;
            }
            Cursor cursor = database.query("juke_local_data",
                    localDataColumns, "_url = ? ", new String[]{url}, null, null, null);

            try {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    try {
                        byte[] data = cursor.getBlob(cursor.getColumnIndex("_data"));
                        String data_str = new String(data);
                        Logger.log("JUKE", "getLocallyStoredData: ID = " +
                                cursor.getString(0) +
                                "  URL = " + cursor.getString(1) + " ETAG = " + cursor.getString(2) + " ordinal = " + java_object);

                        Gson gson = new Gson();

                        // The stored JSON carries no type tag, so the caller's ordinal alone picks
                        // the class and must match what was stored for url. Reordering CacheType
                        // changes which ordinal maps to which class. An unmatched ordinal returns
                        // null.
                        if (java_object == JukeDataTypes.CacheType.TRACKDATASET.ordinal()) {
                            return gson.fromJson(data_str,
                                    new TypeToken<TrackDataSet>() {
                                    }.getType());
                        } else if (java_object == JukeDataTypes.CacheType.ARTISTDATASET.ordinal()) {
                            return gson.fromJson(data_str,
                                    new TypeToken<ArtistDataSet>() {
                                    }.getType());
                        } else if (java_object == JukeDataTypes.CacheType.ALBUMDATASET.ordinal()) {
                            return gson.fromJson(data_str,
                                    new TypeToken<AlbumDataSet>() {
                                    }.getType());
                        } else if (java_object == JukeDataTypes.CacheType.GENREDATASET.ordinal()) {
                            return gson.fromJson(data_str,
                                    new TypeToken<GenreDataSet>() {
                                    }.getType());
                        } else if (java_object == JukeDataTypes.CacheType.PLAYLISTDATASET.ordinal()) {
                            return gson.fromJson(data_str,
                                    new TypeToken<PlaylistDataSet>() {
                                    }.getType());
                        } else if (java_object == JukeDataTypes.CacheType.ENTRYDATASET.ordinal()) {
                            return gson.fromJson(data_str,
                                    new TypeToken<EntryDataSet>() {
                                    }.getType());
                        } else if (java_object == JukeDataTypes.CacheType.ALBUM.ordinal()) {
                            return gson.fromJson(data_str,
                                    new TypeToken<Album>() {
                                    }.getType());
                        } else if (java_object == JukeDataTypes.CacheType.TRACK.ordinal()) {
                            return gson.fromJson(data_str,
                                    new TypeToken<Track>() {
                                    }.getType());
                        } else if (java_object == JukeDataTypes.CacheType.PLAYLIST.ordinal()) {
                            return gson.fromJson(data_str,
                                    new TypeToken<Playlist>() {
                                    }.getType());
                        } else if (java_object == JukeDataTypes.CacheType.ARTIST.ordinal()) {
                            return gson.fromJson(data_str,
                                    new TypeToken<Artist>() {
                                    }.getType());
                        }


                    } catch (Exception ex) {
                        // Any read or parse failure is printed, and the method falls through to
                        // return null.
                        ex.printStackTrace();
                    }
                }
            } finally {
                // Runs on every return path, including the returns inside the branches above.
                cursor.close();
            }
            return null;
        }
    }

    /**
     * resets the juke database
     */
    void resetTables() {
        if (database == null) {
            openDatabase();
        }
        dropTables(database);
    }

    /**
     * Drops all tables, data and the search trigger, then recreates them
     *
     * @param database SQLite database
     */
    private void dropTables(SQLiteDatabase database) {
        // Both tables are dropped, then the trigger, and onCreate rebuilds the schema. All of this
        // happens under lock, so no cache call sees a half-dropped database.
        synchronized (lock) {
            database.execSQL("DROP TABLE IF EXISTS search_history");
            database.execSQL("DROP TABLE IF EXISTS juke_local_data");
            database.execSQL("DROP TRIGGER IF EXISTS search_history_trigger");
            dbHelper.onCreate(database);
        }
    }
}
