/*
 * Creates and versions the local SQLite schema that caches iHeartRadio data: the stream list
 * version, image URLs, live stations with their markets and genres, the genre list, states, cities
 * and market streams. SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade
 * when the stored version is below the one passed to the constructor. onUpgrade throws every table
 * away and rebuilds through onCreate. onOpen runs on each open and turns on the foreign key checks
 * that the genre-stream and market-stream tables depend on.
 */
package com.solrovia.playfi.sdk.iheartradio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Class used for creating database tables used with iHeartRadio.
 */
public class IHeartRadioDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Constructor.
     *
     * @param context Application's context.
     */
    public IHeartRadioDatabaseHelper(Context context) {
        // Version 1 is the schema version; raising it makes the next open call onUpgrade, which
        // deletes every stored row.
        super(context, "iheartradio.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogHelper.logInfo("IHEARTRADIO_DB", "creating tables...");
        db.execSQL("CREATE TABLE IF NOT EXISTS iheartradio_streams_version( streams_list_version integer primary key  );");
        db.execSQL("CREATE TABLE IF NOT EXISTS iheartradio_img_urls( image_url_id integer primary key, image_url text );");
        db.execSQL("CREATE TABLE IF NOT EXISTS iheartradio_live_station_list( station_id integer primary key, station_count integer, station_cume text, station_band text, station_call_letter text, station_call_letter_alias text, station_call_letter_royalty text, station_countries text, station_description text, station_esid text, station_format text, station_frequency text, station_is_active integer, station_logo text, station_modified text, station_name text, station_provider text, station_rds text, station_response_type text, station_score text, station_stream_flv text, station_stream_hls text, station_stream_pls text, station_stream_secure_rtmp text, station_stream_shoutcast text, station_stream_stw text, station_website text  );");
        // This table has no primary key and no foreign key, so a station can appear in several
        // markets and duplicate rows are not rejected; station_id matches
        // iheartradio_live_station_list only by value.
        db.execSQL("CREATE TABLE IF NOT EXISTS iheartradio_stations_markets( stations_market_id integer, station_id integer, stations_market_count integer, stations_market_name text, stations_market_state text, stations_market_state_abbreviation text, stations_market_state_id text, stations_market_sort_order integer  );");
        db.execSQL("CREATE TABLE IF NOT EXISTS iheartradio_stations_genres( stations_genre_id integer, stations_genre_name text, stations_genre_sort_index integer, station_id integer  );");
        LogHelper.logInfo("IHEARTRADIO_DB", "halfway there...");
        db.execSQL("CREATE TABLE IF NOT EXISTS iheartradio_genres_list( genre_id integer primary key, genre_name text, genre_count integer  );");
        // Once foreign keys are on, genre_id must match a row in iheartradio_genres_list, so a
        // genre has to be inserted before its streams.
        db.execSQL("CREATE TABLE IF NOT EXISTS iheartradio_genres_streams( genres_stream_id integer, genre_id integer, FOREIGN KEY (genre_id) REFERENCES iheartradio_genres_list (genre_id)  );");
        db.execSQL("CREATE TABLE IF NOT EXISTS iheartradio_states_list( state_id integer primary key, state_abbreviation text, state_name text  );");
        db.execSQL("CREATE TABLE IF NOT EXISTS iheartradio_cities_list( city_id integer primary key, city_name text, city_abbreviation text, city_state_id text, city_state text, city_state_abbreviation text, city_country_id text, city_country text, city_country_abbreviation text  );");
        // The same rule as the genre streams applies: city_id must already exist in
        // iheartradio_cities_list.
        db.execSQL("CREATE TABLE IF NOT EXISTS iheartradio_markets_streams( markets_stream_Id integer primary key, city_id integer, FOREIGN KEY (city_id) REFERENCES iheartradio_cities_list (city_id)  );");

        LogHelper.logInfo("IHEARTRADIO_DB", "All tables created successfully! ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are dropped rather than migrated, and oldVersion and newVersion are ignored, so
        // every stored row is lost on an upgrade.
        db.execSQL("DROP TABLE IF EXISTS iheartradio_streams_version");
        db.execSQL("DROP TABLE IF EXISTS iheartradio_img_urls");
        db.execSQL("DROP TABLE IF EXISTS iheartradio_live_station_list");
        db.execSQL("DROP TABLE IF EXISTS iheartradio_stations_markets");
        db.execSQL("DROP TABLE IF EXISTS iheartradio_stations_genres");
        db.execSQL("DROP TABLE IF EXISTS iheartradio_genres_list");
        db.execSQL("DROP TABLE IF EXISTS iheartradio_genres_streams");
        db.execSQL("DROP TABLE IF EXISTS iheartradio_states_list");
        db.execSQL("DROP TABLE IF EXISTS iheartradio_cities_list");
        db.execSQL("DROP TABLE IF EXISTS iheartradio_markets_streams");
        // Rebuilds all ten tables with the current schema after they are dropped.
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite starts each connection with foreign key enforcement off, so it is switched on at
        // every open; read-only connections skip it because they cannot write rows that break the
        // references.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
}
