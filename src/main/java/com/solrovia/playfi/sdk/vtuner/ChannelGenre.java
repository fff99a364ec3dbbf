package com.solrovia.playfi.sdk.vtuner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * vTuner <code>SQLiteOpenHelper</code> for the podcast consumption database: how far into each
 * episode the user has listened.
 */
class ChannelGenre extends SQLiteOpenHelper {

    ChannelGenre(Context context) {
        super(context, "vtuner_podcast_consumption.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS podcast_episode_consumption( "
                + "_id integer primary key autoincrement, episode_id text not null, "
                + "episode_consumption_value integer not null);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates the database file and its table when they don't exist yet.
     */
    void createDatabase() throws java.io.IOException {
        getWritableDatabase();
    }

    void openDatabase() {
        getReadableDatabase();
    }
}
