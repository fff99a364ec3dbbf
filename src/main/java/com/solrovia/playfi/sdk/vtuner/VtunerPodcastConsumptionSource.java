/*
 * Keeps a saved listening position for each podcast episode in the podcast_episode_consumption
 * table, keyed by episode id. The constructor has dbHelper create and open the database. open()
 * must then run before any save or load, since database stays null until it does. saveConsumption
 * adds or updates one row, and loadConsumptions reads every row into a map.
 */
package com.solrovia.playfi.sdk.vtuner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.HashMap;

/**
 * <p>VtunerPodcastConsumptionSource is the interface for storing and retrieving
 * information from the Vtuner podcast consumption database, which is used for
 * keeping track of how much of a pod cast a user has listen to</p>
 */
class VtunerPodcastConsumptionSource {    
    private static String vtunerPackage = "com.solrovia.playfi.vtuner";
    private static String logTag = " VtunerPodcastConsumptionDataSource - ";
	private ChannelGenre dbHelper;
	private SQLiteDatabase database;
	/**
	 * The order fixes the cursor indices: 0 is the id and 1 is the value, as loadConsumptions
	 * reads them.
	 */
	private String[] columns = {
			"episode_id",
			"episode_consumption_value"
	};

	protected VtunerPodcastConsumptionSource(Context context){
		dbHelper = new ChannelGenre(context);
		
        try {
            if (false) {
                throw (IOException) null;
            }
			// A failure here is only printed, so construction still continues to openDatabase.
			dbHelper.createDatabase();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        try {
        	dbHelper.openDatabase();
        }
        catch (SQLException e) {
        	e.printStackTrace();
        }
	}
	
	protected void open(){
		database = dbHelper.getWritableDatabase();
	}

	protected boolean saveConsumption(String episodeId, int currentLocation){
	    boolean success = true;      
	    
	    ContentValues values = new ContentValues();
	    values.put("episode_id", episodeId);
	    values.put("episode_consumption_value", currentLocation);
	    
	    // Bound as a parameter so the id is never parsed as SQL
	    String[] selectionArgs = {String.valueOf(episodeId)};
	    
	    boolean itemFound = false;
	    Cursor c = database.query("podcast_episode_consumption", columns, 
	    		"episode_id = ?", selectionArgs, null, null, null);
	    
	    // On an empty result moveToFirst fails and isAfterLast is true, so itemFound stays false
	    // and the row is inserted.
	    c.moveToFirst();
	    while (!c.isAfterLast()) {
	       itemFound = true;
	       c.moveToNext();
	    }
	    c.close();
	    
	    long consumptionItemId = -1;
	    if(!itemFound){
	    	consumptionItemId = database.insert("podcast_episode_consumption", null, values);
	    }
	    else{
		    consumptionItemId = database.update("podcast_episode_consumption", values, 
		    		"episode_id = ?", selectionArgs);
	    }
	    
	    // insert returns -1 on failure, while the update branch stores the number of rows it
	    // changed.
	    if(consumptionItemId == -1) {
	    	success = false;
	    }
	    
	    return success;
	}
	
	protected HashMap<String,Integer> loadConsumptions(){
		HashMap<String,Integer> episodeConsumptionMap = new HashMap<String,Integer>();

	    Cursor c = database.query("podcast_episode_consumption", columns, null, null, null, null, null);
	    
	    c.moveToFirst();
	    while (!c.isAfterLast()) {
	    	String episodeId = c.getString(0);
	        Integer episodeConsumption = c.getInt(1);
	        
	        // If two rows share an id, the later row replaces the earlier one in the map.
	        episodeConsumptionMap.put(episodeId, episodeConsumption);
	        
	        c.moveToNext();
	    }
	    c.close();
	    return episodeConsumptionMap;
	}	
}
