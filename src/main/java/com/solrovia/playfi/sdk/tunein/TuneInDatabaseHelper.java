package com.solrovia.playfi.sdk.tunein;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * TuneIn <code>SQLiteOpenHelper</code> extended class.
 */

class TuneInDatabaseHelper extends SQLiteOpenHelper {

    /*
     * *********************************************************************************************************
     * STATIC FIELD(s)
     * *********************************************************************************************************
     */

    // TuneIn report DB table column names.
    static final String[] STREAM_REPORTING_COLUMNS = new String[] {
            "guide_id", 
            "stream_id", 
            "item_token", 
            "listen_id", 
            "user_name", 
            "error",
            "message" };

    // TuneIn local data DB table column names.
    static final String[] LOCAL_DATA_COLUMNS = new String[] {
            "guide_id",
            "data" };

    /*
     * *********************************************************************************************************
     * GENERIC METHOD(s)
     * *********************************************************************************************************
     */

    TuneInDatabaseHelper(Context context) {
        // Opens tunein.db at schema version 2. onCreate builds three tables and a trigger on
        // tunein_favorite_data. After each insert, if more than 100 rows exist, the row at offset
        // 100 in descending _id order is deleted. With _ids 1 to 101, _id 1 goes, leaving the
        // newest 100.
        super(context, "tunein.db", null, 2);
    }

    /*
     * *********************************************************************************************************
     * ABSTRACT METHOD(s) IMPLEMENTATION
     * *********************************************************************************************************
     */

    @Override
    public void onCreate(SQLiteDatabase db) {

        // TuneIn reports SQLite DB table creation.
        db.execSQL("CREATE TABLE IF NOT EXISTS stream_reporting( " 
                + "_id integer primary key autoincrement, guide_id text not null, " 
                + "stream_id text not null, item_token text not null, " 
                + " listen_id text not null, user_name text not null, error integer, "
                + "message text not null  );");

        // TuneIn locally saved data SQLite DB table creation.
        db.execSQL("CREATE TABLE IF NOT EXISTS tunein_local_data( " + "_id integer primary key autoincrement, "
                + "guide_id text not null, data BLOB );");
        
        // TuneIn favorite data SQLite DB table creation.
        db.execSQL("CREATE TABLE IF NOT EXISTS tunein_favorite_data( " + "_id integer primary key autoincrement, "
                + "guide_id text not null, data BLOB );");
        
        // Keep only the latest 100 favorites.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " 
                + "favorite_list_trigger after insert on " 
                + "tunein_favorite_data begin delete from "
                + "tunein_favorite_data where " 
                + " ( select count(*) from tunein_favorite_data ) > 100" 
                + " and " 
                + "_id in ( select _id from " 
                + "tunein_favorite_data order by _id desc limit 100, 1); " 
                + " end;");

    }

    /**
     * Any version change drops all three tables, so stored reports, local data and favorites are
     * lost. SQLite drops a table's triggers with it, so onCreate can create favorite_list_trigger
     * again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drop older table if existed.
            db.execSQL("DROP TABLE IF EXISTS stream_reporting");

            // Drop locally saved data table if existed.
            db.execSQL("DROP TABLE IF EXISTS tunein_local_data");
            
            // Drop favorite data table if existed.
            db.execSQL("DROP TABLE IF EXISTS tunein_favorite_data");
            
            // Drop a table named like the favorite data trigger, if existed.
            db.execSQL("DROP TABLE IF EXISTS " + "favorite_list_trigger");
            
            // Create tables again.
            onCreate(db);
    }

}
