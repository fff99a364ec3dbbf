/*
 * Keeps TuneIn data in a local SQLite database opened through TuneInDatabaseHelper: playback
 * reports in stream_reporting, and Gson-encoded items keyed by guide id in tunein_local_data and
 * tunein_favorite_data. A report is stored as a seven-field row, inserted only when no identical
 * row exists and deleted by matching all seven fields. Items are written as JSON bytes and read
 * back as Child objects in reversed query order. All methods share one database handle; most call
 * open() first if it is still null, while getReports returns null and deleteReport and
 * deleteFavorite use the handle as it is.
 */
package com.solrovia.playfi.sdk.tunein;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

class TuneInDatabase {

    /**
     * Null until open() runs; close() does not reset it, so later isOpen checks see the closed
     * handle.
     */
    private SQLiteDatabase database;
    /**
     * Projection for the key scans in storeLocalData and addFavorite; only guide_id is read from
     * it.
     */
    private final String[] columns = {"_id", "guide_id", "data"};
    private final TuneInDatabaseHelper helper;

    public TuneInDatabase(Context context) {
        helper = new TuneInDatabaseHelper(context);
    }

    public void open() {
        database = helper.getWritableDatabase();
    }


    public void close() {
        helper.close();
    }

    /**
     * This method is used for adding new report to the database, if it doesn't exist already.
     *
     * @param report TUNEIN TuneInReport record.
     * @return True if we succeed adding it, false otherwise.
     */
    boolean addReport(TuneInReport report) {
        if (database == null) {
            open();
        }
        // Stays false for a null report, an already existing identical row, or a failed insert.
        boolean success = false;
        if (report != null) {
            ContentValues values = new ContentValues();
            values.put("guide_id", report.getGuideId());
            values.put("stream_id", report.getStreamId());
            values.put("item_token", report.getItemToken());
            // The listen id is stored as decimal text, e.g. 42 becomes "42", the same form
            // toReportArgs binds and readReport parses back with Long.valueOf.
            values.put("listen_id", String.valueOf(report.getListenId()));
            values.put("user_name", report.getUserName());
            // The flag is stored as 1 or 0, the encoding the duplicate check, deleteReport and
            // readReport all use.
            values.put("error", report.isError() ? 1 : 0);
            values.put("message", report.getMessage());

            // Every field takes part in the match, so a report that differs in any one field, even
            // only the message, is inserted as a separate row.
            String wherePart = "guide_id = ? AND stream_id = ? AND item_token = ? AND listen_id = ? AND "
                    + "user_name = ? AND error = ? AND message = ? ";

            Cursor cursor = database.query("stream_reporting",
                    TuneInDatabaseHelper.STREAM_REPORTING_COLUMNS, wherePart, toReportArgs(report), null, null, null, null);
            if (cursor != null) {
                // moveToFirst fails only when no row matched, so only a new report is inserted.
                if (!cursor.moveToFirst()) {
                    long insertId = database.insert("stream_reporting", null,
                            values);
                    TuneInLogger.logInfo("TuneInDataSource", "TUNEIN Reporting :  insert = " + insertId);
                    // SQLiteDatabase.insert returns -1 when the row could not be inserted.
                    if (insertId != -1) {
                        success = true;
                    }
                }
                cursor.close();
            }
        }
        return success;
    }

    /**
     * Bind values follow the placeholder order of the where clause in addReport and use the same
     * text encodings as the stored values.
     */
    private String[] toReportArgs(TuneInReport report) {
        String[] arr = {report.getGuideId(),
                report.getStreamId(),
                report.getItemToken(),
                String.valueOf(report.getListenId()),
                report.getUserName(),
                String.valueOf(report.isError() ? 1 : 0),
                report.getMessage()};
        return arr;
    }

    /**
     * This method is used for getting all the reports from the database.
     *
     * @return List of reports, null if the database is not open.
     */
    public List<TuneInReport> getReports() {
        List<TuneInReport> reports = new ArrayList<>();
        if (database != null) {
            Cursor cursor = database.query("stream_reporting",
                    TuneInDatabaseHelper.STREAM_REPORTING_COLUMNS, null, null, null, null, null);
            // For an empty table isAfterLast is already true, so the loop never runs and an empty
            // list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TuneInReport report = readReport(cursor);
                reports.add(report);
                cursor.moveToNext();
            }
            cursor.close();
            return reports;
        }
        return null;
    }

    /**
     * Reads by position, so STREAM_REPORTING_COLUMNS must list guide id, stream id, item token,
     * listen id, user name, error and message in this order.
     */
    private TuneInReport readReport(Cursor cursor) {
        TuneInReport report = new TuneInReport();
        report.setGuideId(cursor.getString(0));
        report.setStreamId(cursor.getString(1));
        report.setItemToken(cursor.getString(2));
        // Parses the text written by addReport; a value that is not a number makes Long.valueOf
        // throw NumberFormatException.
        report.setListenId(Long.valueOf(cursor.getString(3)));
        report.setUserName(cursor.getString(4));
        // Any stored value other than 1 reads as false.
        report.setError(cursor.getInt(5) == 1);
        report.setMessage(cursor.getString(6));
        return report;
    }

    /**
     * This method is used for deleting a report from the database.
     *
     * @param report TUNEIN report data.
     */
    void deleteReport(TuneInReport report) {
        if (report != null) {
            String guideId = report.getGuideId();
            String stremId = report.getStreamId();
            String itemToken = report.getItemToken();
            String id = String.valueOf(report.getListenId());
            String username = report.getUserName();
            String isError = String.valueOf(report.isError() ? 1 : 0);
            String message = report.getMessage();

            String wherePart = "guide_id = ? AND stream_id = ? AND item_token = ? AND listen_id = ? AND "
                    + "user_name = ? AND error = ? AND message = ? ";

            // Removes every row equal to the report in all seven fields, so duplicates go
            // together.
            database.delete("stream_reporting",
                    wherePart,
                    new String[]{guideId,
                            stremId,
                            itemToken,
                            id,
                            username,
                            isError,
                            message});
        }
    }

    long storeLocalData(String key, Object value) {
        // A null or empty key or a null value skips all work and returns 0.
        if (StringUtils.isNotEmpty(key) && value != null) {
            if (database == null) {
                open();
            }
            Cursor cursor = database.query("tunein_local_data", columns,
                    null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Existing rows for the same key are deleted before the insert, so storing a key
                // again replaces its earlier value instead of adding a second row.
                if (cursor.getString(cursor.getColumnIndex("guide_id")).equalsIgnoreCase(key)) {
                    deleteLocalData(key);
                }
                cursor.moveToNext();
            }
            cursor.close();
            // Insert the new row, returning the primary key value of the new row
            if (database.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("guide_id", key);
                Gson gson = new Gson();
                // The value is stored as the bytes of its Gson JSON in the platform default
                // charset, which getLocalData decodes with the same default.
                values.put("data", gson.toJson(value).getBytes());
                long insertId = database.insert("tunein_local_data", null,
                        values);
                TuneInLogger.logInfo("TUNEIN", "storeDataLocally: INSERT " + insertId);
                // The new row id, or -1 if SQLite rejected the insert.
                return insertId;
            }
        }
        return 0;
    }

    private void deleteLocalData(String itemId) {
        String where = "guide_id=?";
        database.delete("tunein_local_data", where, new String[]{itemId});
    }

    RecentDataSet getLocalData() {
        List<Child> result = new ArrayList<>();
        if (database == null) {
            open();
        }
        // After close() this check fails and an empty data set is returned.
        if (database.isOpen()) {
            Cursor cursor = database.query("tunein_local_data",
                    TuneInDatabaseHelper.LOCAL_DATA_COLUMNS,
                    null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    byte[] byteRepOfImage = cursor.getBlob(
                            cursor.getColumnIndex("data"));
                    String json = new String(byteRepOfImage);
                    Gson gson = new Gson();
                    // Each row is decoded as a Child, whatever type was passed to storeLocalData.
                    result.add(gson.fromJson(json, new TypeToken<Child>() {
                    }.getType()));
                } catch (Exception e) {
                    // A row that fails to decode is skipped and the remaining rows are still read.
                    e.printStackTrace();
                }
                cursor.moveToNext();
            }
            // Reverses the query's row order, so when rows come back in insertion order the latest
            // stored item is first.
            Collections.reverse(result);
            cursor.close();
        }
        return new RecentDataSet(result);
    }

    /**
     * Reads favorites the same way getLocalData reads local data, but returns the plain list.
     */
    List<Child> getFavorites() {
        List<Child> result = new ArrayList<>();
        if (database == null) {
            open();
        }
        if (database.isOpen()) {
            Cursor cursor = database.query("tunein_favorite_data",
                    TuneInDatabaseHelper.LOCAL_DATA_COLUMNS,
                    null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    byte[] byteRepOfImage = cursor.getBlob(
                            cursor.getColumnIndex("data"));
                    String json = new String(byteRepOfImage);
                    Gson gson = new Gson();
                    result.add(gson.fromJson(json, new TypeToken<Child>() {
                    }.getType()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cursor.moveToNext();
            }
            Collections.reverse(result);
            cursor.close();
        }
        return result;
    }

    /**
     * Returns -1 when the key is already a favorite, 0 for an empty key, null value or closed
     * handle, otherwise the insert result.
     */
    long addFavorite(String key, Object value) {
        if (StringUtils.isNotEmpty(key) && value != null) {
            if (database == null) {
                open();
            }
            Cursor cursor = database.query("tunein_favorite_data", columns,
                    null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Unlike storeLocalData, an existing favorite is kept and the new value is
                // dropped; this key comparison ignores case.
                if (cursor.getString(cursor.getColumnIndex("guide_id")).equalsIgnoreCase(key)) {
                    cursor.close();
                    return -1;
                }
                cursor.moveToNext();
            }
            cursor.close();
            if (database.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("guide_id", key);
                Gson gson = new Gson();
                values.put("data", gson.toJson(value).getBytes());
                long insertId = database.insert("tunein_favorite_data",
                        null, values);
                TuneInLogger.logInfo("TUNEIN", "addToFavorite: INSERT " + insertId);
                return insertId;
            }
        }
        return 0;
    }

    /**
     * Deletes rows whose guide_id equals itemId, using the handle without opening it first.
     */
    protected void deleteFavorite(String itemId) {
        String where = "guide_id=?";
        database.delete("tunein_favorite_data", where, new String[]{itemId});
    }
}
