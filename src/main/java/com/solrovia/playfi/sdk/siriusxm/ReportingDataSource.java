/*
 * Persists play reports as Java-serialized blobs in the stream_event table, each row tagged with
 * the report's record id. open must run before insert, delete or getAll, since they use the
 * database it sets. insert serializes one event, and delete removes every row with a channel's key
 * or an episode's guid (else its id). getAll reads back each row and skips any that fail to
 * deserialize.
 */
package com.solrovia.playfi.sdk.siriusxm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each play report until the tracking service has taken it, keyed by its content (the
 * channel key of a live report, the episode of an on-demand one), so that reports a failed send
 * left behind go out with the next session.
 */
class ReportingDataSource {

    private final SiriusXmDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    ReportingDataSource(Context context) {
        dbHelper = new SiriusXmDatabaseHelper(context);
    }

    /**
     * Sets the database handle that the other methods use; until this runs, they work on a null
     * handle.
     */
    void open() {
        database = dbHelper.getWritableDatabase();
    }

    boolean insert(StreamEvent event) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(event);
            out.close();
            ContentValues values = new ContentValues();
            values.put("record_id", event.getRecordId());
            values.put("event", bytes.toByteArray());
            // SQLiteDatabase.insert returns -1 on failure, so true means a row was written.
            return database.insert("stream_event", null, values) != -1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    boolean delete(Channel channel) {
        return delete(channel.getChannelKey());
    }

    boolean delete(SiriusXmEpisode episode) {
        // An episode's reports are matched by guid when it has one, else by id; this must equal
        // the record id the event was stored under, or nothing is removed.
        return delete(episode.getGuid() != null ? episode.getGuid() : episode.getId());
    }

    private boolean delete(String recordId) {
        // A null id deletes nothing. The result is true only when at least one row went, so
        // deleting an already removed report returns false.
        return recordId != null && database.delete("stream_event", "record_id = ?", new String[]{recordId}) > 0;
    }

    List<StreamEvent> getAll() {
        List<StreamEvent> events = new ArrayList<>();
        Cursor cursor = database.query("stream_event", new String[]{"event"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            try {
                // Each row is deserialized on its own, so a corrupt blob is skipped without losing
                // the rest.
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
                events.add((StreamEvent) in.readObject());
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return events;
    }
}
