/*
 * Keeps per-user favorite shows and episodes, plus per-episode playback progress, in a local
 * SQLite database reached through SiriusXmDatabaseHelper. The constructor has the helper copy and
 * open the database, and openDatabase must then be called to set the writable handle that every
 * other method uses. A favorite show becomes a favorite_show row for the user plus an episode list
 * in favorite_show_episode_list keyed only by show id, and a single favorite episode becomes a
 * favorite_episode row. Playback progress is upserted into episode_consumption by episode id and
 * read back as maps from episode id to one column. Boolean episode flags are stored as the text
 * "true" or "false" and parsed back with Boolean.parseBoolean.
 */
package com.solrovia.playfi.sdk.siriusxm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class SiriusXmFavoriteDataSource {

    /**
     * Tag and prefix used only for the error log written by cursorToFavoriteEpisode.
     */
    private static String logTag = "com.solrovia.playfi.siriusxm";
    private static String logPrefix = " SiriusXmFavoriteDataSource - ";

    private SiriusXmDatabaseHelper dbHelper;
    /**
     * Null until openDatabase runs, so any query or write made before that call fails.
     */
    private SQLiteDatabase database;

    /**
     * Projection for favorite_show reads in getFavoriteShows; cursorToShow looks columns up by
     * name, so their order here does not matter.
     */
    private String[] showColumns = {"user_name",
            "show_name",
            "show_id",
            "show_total_episode",
            "show_channel_id",
            "show_channel_name",
            "show_channel_description",
            "show_is_live",
            "show_is_first_run"
    };
    /**
     * Projection for reads of favorite_show_episode_list; it includes episode_show_id because
     * getEpisodesForShow filters rows by show id in Java, not in SQL.
     */
    private String[] episodeColumns = {"episode_show_id",
            "episode_name",
            "episode_id",
            "episode_description",
            "episode_accesscontrol_id",
            "episode_program_id",
            "episode_base_url",
            "episode_image_url",
            "episode_is_special",
            "episode_is_now_playing",
            "episode_channel_id",
            "episode_aired_date",
            "episode_remaining_days_to_expire",
            "episode_remaining_hrs_to_expire",
            "episode_remaining_mins_to_expire"
    };
    /**
     * Projection for favorite_episode reads; unlike episodeColumns it includes user_name, and it
     * ends with episode_show_id, which cursorToEpisode reads.
     */
    private String[] userEpisodeColumns = {"user_name",
                                            "episode_name",
                                            "episode_id",
                                            "episode_description",
                                            "episode_accesscontrol_id",
                                            "episode_program_id",
                                            "episode_base_url",
                                            "episode_image_url",
                                            "episode_is_special",
                                            "episode_is_now_playing",
                                            "episode_channel_id",
                                            "episode_aired_date",
                                            "episode_remaining_days_to_expire",
                                            "episode_remaining_hrs_to_expire",
                                            "episode_remaining_mins_to_expire",
                                            "episode_show_id"
    };

    /**
     * Shared by the existence check in saveConsumption and by the three map getters.
     */
    private String[] consumptionColumns = {"episode_id",
            "episode_fully_played",
            "episode_total_consumed_time",
            "episode_time_elapsed"
    };

    /**
     * Both steps print and swallow their failures, so a failed copy still attempts the open and
     * the constructor never throws either exception.
     */
    protected SiriusXmFavoriteDataSource(Context context){
        dbHelper = new SiriusXmDatabaseHelper(context);
        try {
            dbHelper.copyDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            dbHelper.openDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after construction and before any favorite or consumption call, because those all
     * use the handle it stores.
     */
    protected void openDatabase() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Dispatches on the runtime type of item; null or any type other than Show or SiriusXmEpisode
     * returns false without touching the database. For an episode the result is true only when its
     * insert returns a row id.
     */
    protected boolean addFavorite(String userName, Object item) {

        if (item instanceof Show) {
            Show show = (Show) item;

            ContentValues showValues = new ContentValues();
            showValues.put("user_name", userName);
            showValues.put("show_name", show.getName());
            showValues.put("show_id", show.getId());
            showValues.put("show_total_episode", show.getTotalEpisodes());
            showValues.put("show_channel_id", show.getChannelId());
            showValues.put("show_channel_name", show.getChannelName());
            showValues.put("show_channel_description", show.getDescription());
            // Live and first-run flags are always written as 0, whatever the show holds.
            showValues.put("show_is_live", 0);
            showValues.put("show_is_first_run", 0);


            // The show row is written first and decides the result. Episode rows carry only the
            // show id, with no user name, are replaced for that show id, and are read back in
            // getEpisodesForShow.
            long showInsertId = database.insert("favorite_show", null, showValues);

            // SQLiteDatabase.insert returns -1 on failure; returning here leaves any existing
            // episode list for this show id untouched.
            if (showInsertId == -1) {
                return false;
            }
            database.delete("favorite_show_episode_list", "episode_show_id = ?",
                    new String[]{show.getId()});
            // getEpisodes() is called on every pass, so the loop writes each episode in the show's
            // list in order.
            for (int index = 0; index < show.getEpisodes().size(); index++) {
                SiriusXmEpisode episode = show.getEpisodes().get(index);
                ContentValues episodeListValues = new ContentValues();
                episodeListValues.put("episode_show_id", show.getId());
                episodeListValues.put("episode_name", episode.getName());
                episodeListValues.put("episode_id", episode.getId());
                episodeListValues.put("episode_description", episode.getDescription());
                episodeListValues.put("episode_accesscontrol_id", episode.getAccessControlId());
                episodeListValues.put("episode_program_id", episode.getProgramId());
                episodeListValues.put("episode_base_url", episode.getBaseUrl());
                episodeListValues.put("episode_image_url", episode.getImageUrl());
                // special must be set on each episode, since getSpecial() is unboxed here outside
                // the try below; a null would throw out of addFavorite after the show row and the
                // delete have already happened.
                episodeListValues.put("episode_is_special", (episode.getSpecial() ? "true" : "false"));
                episodeListValues.put("episode_is_now_playing", (episode.getNowPlaying() ? "true" : "false"));
                episodeListValues.put("episode_channel_id", episode.getChannelId());
                episodeListValues.put("episode_aired_date", episode.getAiredDate());
                episodeListValues.put("episode_remaining_days_to_expire", episode.getRemainingDays());
                episodeListValues.put("episode_remaining_hrs_to_expire", episode.getRemainingHours());
                episodeListValues.put("episode_remaining_mins_to_expire", episode.getRemainingMinutes());

                // A failed episode insert is printed and skipped. The remaining episodes are still
                // written.
                try {
                    database.insert("favorite_show_episode_list", null, episodeListValues);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            return true;

        } else if (item instanceof SiriusXmEpisode) {
            SiriusXmEpisode episode = (SiriusXmEpisode) item;

            ContentValues episodeValues = new ContentValues();
            episodeValues.put("user_name", userName);
            episodeValues.put("episode_name", episode.getName());
            episodeValues.put("episode_id", episode.getId());
            episodeValues.put("episode_description", episode.getDescription());
            episodeValues.put("episode_accesscontrol_id", episode.getAccessControlId());
            episodeValues.put("episode_program_id", episode.getProgramId());
            episodeValues.put("episode_base_url", episode.getBaseUrl());
            episodeValues.put("episode_image_url", episode.getImageUrl());
            episodeValues.put("episode_is_special", (episode.getSpecial() ? "true" : "false"));
            episodeValues.put("episode_is_now_playing", (episode.getNowPlaying() ? "true" : "false"));
            episodeValues.put("episode_channel_id", episode.getChannelId());
            episodeValues.put("episode_aired_date", episode.getAiredDate());
            episodeValues.put("episode_remaining_days_to_expire", episode.getRemainingDays());
            episodeValues.put("episode_remaining_hrs_to_expire", episode.getRemainingHours());
            episodeValues.put("episode_remaining_mins_to_expire", episode.getRemainingMinutes());
            episodeValues.put("episode_show_id", episode.getShowId());

            // A failed insert gives -1, which falls through to the final return false.
            long episodeInsertId = database.insert("favorite_episode", null, episodeValues);

            if (episodeInsertId != -1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only when a row matching both the user name and the item's id was deleted. An
     * exception during the main delete returns false, and null or an unknown type returns false.
     */
    protected boolean removeFavorite(String userName, Object item) {
        if (item instanceof Show) {
            Show show = (Show) item;
            String favoriteId;
            int showDel;
            try{
                favoriteId = show.getId();
                showDel= database.delete("favorite_show",
                        "user_name=? AND show_id =?",
                        new String[]{userName, favoriteId} );

            }catch (Exception ex){
                return false;
            }

            // Episode rows are matched by show id alone, with no user name, so they are cleared
            // only when no user still has that show id as a favorite.
            try{
                // queryNumEntries counts the favorite_show rows left for this show id across all
                // users, so with two users sharing show "S1", removing one user's row keeps the
                // list.
                if (DatabaseUtils.queryNumEntries(database, "favorite_show",
                        "show_id = ?", new String[]{favoriteId}) == 0) {
                    database.delete("favorite_show_episode_list",
                            "episode_show_id = ?",
                new String[]{favoriteId} );
                }

            }catch (Exception ex){
                // Ignored; the result depends only on the show deletion
            }

            if(showDel > 0){
                return true;
            }

        } else if (item instanceof SiriusXmEpisode) {
            SiriusXmEpisode episode = (SiriusXmEpisode) item;

            try{
                String favoriteId = episode.getId();
                int episodeDel = database.delete("favorite_episode",
                        "user_name=? AND episode_id =?",
                        new String[]{userName, favoriteId} );

                if(episodeDel > 0){
                    return true;
                }

            }catch (Exception ex){
                return false;
            }

        }

        return false;
    }

    /**
     * Any exception stops filling fields and returns the show with what was set so far; it never
     * returns null, so the null check in getFavoriteShows keeps every row.
     */
    private Show cursorToShow(Cursor cursor) {

        Show show = new Show();
        try{
            show.setName(cursor.getString(cursor.getColumnIndex("show_name")));
            show.setId(cursor.getString(cursor.getColumnIndex("show_id")));
            show.setTotalEpisodes(cursor.getString(cursor.getColumnIndex("show_total_episode")));
            show.setChannelId(cursor.getString(cursor.getColumnIndex("show_channel_id")));
            show.setChannelName(cursor.getString(cursor.getColumnIndex("show_channel_name")));
            show.setDescription(cursor.getString(cursor.getColumnIndex("show_channel_description")));
            // Runs a second query for each show row while the favorite_show cursor is still open.
            show.setEpisodes(getEpisodesForShow(cursor.getString(cursor.getColumnIndex("show_id"))));

        }catch(Exception ex){

        }

        return show;
    }

    /**
     * Reads the whole episode-list table and keeps rows whose show id equals showId ignoring case,
     * so a stored "ab12" matches "AB12". Rows with a null show id are skipped, and the returned
     * list may be empty but is never null.
     */
    protected List<SiriusXmEpisode> getEpisodesForShow(String showId) {

        List<SiriusXmEpisode> episodes = new ArrayList<>();

        Cursor cursor = database.query("favorite_show_episode_list",
                episodeColumns, null, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            try{
                String favShowId = cursor.getString(cursor.getColumnIndex("episode_show_id"));

                if (favShowId != null) {
                    if (favShowId.equalsIgnoreCase(showId)) {
                        // cursorToFavoriteEpisode catches its own errors and never returns null,
                        // so the catch here only covers reading episode_show_id.
                        SiriusXmEpisode episode = cursorToFavoriteEpisode(cursor);

                        if (episode != null) {
                            episodes.add(episode);
                        }
                    }
                }
            }catch(Exception e){

            }

            cursor.moveToNext();

        }
        cursor.close();
        return episodes;
    }

    /**
     * Maps one episode-list row in column order; on any exception it logs and returns the episode
     * filled up to that point. The show id is not set, because the caller already matched it.
     */
    private SiriusXmEpisode cursorToFavoriteEpisode(Cursor cursor) {

        SiriusXmEpisode episode = new SiriusXmEpisode();
        try{
            episode.setName(cursor.getString(cursor.getColumnIndex("episode_name")));
            episode.setId(cursor.getString(cursor.getColumnIndex("episode_id")));
            episode.setDescription(cursor.getString(cursor.getColumnIndex("episode_description")));
            episode.setAccessControlId(cursor.getString(cursor.getColumnIndex("episode_accesscontrol_id")));
            episode.setProgramId(cursor.getString(cursor.getColumnIndex("episode_program_id")));
            episode.setBaseUrl(cursor.getString(cursor.getColumnIndex("episode_base_url")));
            episode.setImageUrl(cursor.getString(cursor.getColumnIndex("episode_image_url")));
            episode.setSpecial(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("episode_is_special"))));
            episode.setNowPlaying(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("episode_is_now_playing"))));
            episode.setChannelId(cursor.getString(cursor.getColumnIndex("episode_channel_id")));
            episode.setAiredDate(cursor.getString(cursor.getColumnIndex("episode_aired_date")));
            // getString on an integer column returns its text, so a stored 3 comes back as "3" and
            // parses to 3; a null column makes Long.parseLong throw, which the catch turns into a
            // partly filled episode.
            episode.setRemainingDays(Long.parseLong(cursor.getString(cursor.getColumnIndex("episode_remaining_days_to_expire"))));
            episode.setRemainingHours(Long.parseLong(cursor.getString(cursor.getColumnIndex("episode_remaining_hrs_to_expire"))));
            episode.setRemainingMinutes(Long.parseLong(cursor.getString(cursor.getColumnIndex("episode_remaining_mins_to_expire"))));

        }catch(Exception ex){

            AppLogger.logError(logTag, logPrefix + " Exception while cursorToFavoriteShowEpisode is called");
        }

        return episode;
    }

    /**
     * Same mapping as cursorToFavoriteEpisode plus the show id, but with no catch, so a null or
     * non-numeric remaining-time column throws out to the caller of getFavoriteEpisodes.
     */
    private SiriusXmEpisode cursorToEpisode(Cursor cursor) {

        SiriusXmEpisode episode = new SiriusXmEpisode();
        episode.setName(cursor.getString(cursor.getColumnIndex("episode_name")));
        episode.setId(cursor.getString(cursor.getColumnIndex("episode_id")));
        episode.setDescription(cursor.getString(cursor.getColumnIndex("episode_description")));
        episode.setAccessControlId(cursor.getString(cursor.getColumnIndex("episode_accesscontrol_id")));
        episode.setProgramId(cursor.getString(cursor.getColumnIndex("episode_program_id")));
        episode.setBaseUrl(cursor.getString(cursor.getColumnIndex("episode_base_url")));
        episode.setImageUrl(cursor.getString(cursor.getColumnIndex("episode_image_url")));
        episode.setSpecial(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("episode_is_special"))));
        episode.setNowPlaying(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("episode_is_now_playing"))));
        episode.setChannelId(cursor.getString(cursor.getColumnIndex("episode_channel_id")));
        episode.setAiredDate(cursor.getString(cursor.getColumnIndex("episode_aired_date")));
        episode.setRemainingDays(Long.parseLong(cursor.getString(cursor.getColumnIndex("episode_remaining_days_to_expire"))));
        episode.setRemainingHours(Long.parseLong(cursor.getString(cursor.getColumnIndex("episode_remaining_hrs_to_expire"))));
        episode.setRemainingMinutes(Long.parseLong(cursor.getString(cursor.getColumnIndex("episode_remaining_mins_to_expire"))));
        episode.setShowId(cursor.getString(cursor.getColumnIndex("episode_show_id")));

        return episode;
    }

    /**
     * A null userName returns an empty list without querying; otherwise one Show per matching row,
     * each with its episode list loaded.
     */
    protected List<Show> getFavoriteShows(String userName) {
        List<Show> shows = new ArrayList<>();
        if(userName != null){
            Cursor cursor = database.query("favorite_show",
                    showColumns, "user_name=?"
                    , new String[]{userName}, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Show show = cursorToShow(cursor);
                if (show != null) {
                    shows.add(show);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return shows;
    }

    /**
     * A null userName returns an empty list without querying; otherwise one episode per
     * favorite_episode row for that user, in cursor order.
     */
    protected List<SiriusXmEpisode> getFavoriteEpisodes(String userName) {
        List<SiriusXmEpisode> episodes = new ArrayList<>();
        if (userName != null) {
            Cursor cursor = database.query("favorite_episode",
                    userEpisodeColumns, "user_name=?"
                    , new String[]{userName}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SiriusXmEpisode episode = cursorToEpisode(cursor);
                if (episode != null) {
                    episodes.add(episode);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return episodes;
    }


    /**
     * Upserts one episode_consumption row per episode id by checking for an existing row first.
     * Returns false only when the insert reports -1.
     */
    protected boolean saveConsumption(String episodeId, int fullyPlayed, String totalConsumedTime, int timeElapsed){
        ContentValues initialValues = new ContentValues();

        initialValues.put("episode_id", episodeId);
        initialValues.put("episode_fully_played", fullyPlayed);
        initialValues.put("episode_total_consumed_time", totalConsumedTime);
        initialValues.put("episode_time_elapsed", timeElapsed);

        // Update the existing row for this episode, or insert a new one
        boolean isPresent = false;
        Cursor cursor = database.query("episode_consumption",
            consumptionColumns, "episode_id = ?",
                new String[]{String.valueOf(episodeId)}, null, null, null);
        cursor.moveToFirst();

        // Any matching row sets isPresent; the number of matches does not matter.
        while (!cursor.isAfterLast()) {
            isPresent = true;
            cursor.moveToNext();
        }
        cursor.close();

        long rowId;
        if(!isPresent){
            rowId = database.insert("episode_consumption", null, initialValues);
        } else{
            // update returns the number of rows changed rather than a row id, so this path never
            // yields -1 and returns true whenever update does not throw.
            rowId = database.update("episode_consumption", initialValues, "episode_id = ?", new String[]{String.valueOf(episodeId)});
        }

        if(rowId!= -1){
            return true;
        }

        return false;
    }

    /**
     * Maps episode id to its episode_fully_played value across all consumption rows; if two rows
     * share an id, HashMap.put keeps the later one. An empty table gives an empty map.
     */
    protected HashMap<String, Integer> getFullyPlayedMap(){
        HashMap<String, Integer> hashMap = new HashMap<>();
        Cursor cursor = database.query("episode_consumption",
                consumptionColumns, null, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            hashMap.put(cursor.getString(cursor.getColumnIndex("episode_id")),
                    cursor.getInt(cursor.getColumnIndex("episode_fully_played")));
            cursor.moveToNext();
        }
        cursor.close();

        return(hashMap);
    }

    /**
     * Maps episode id to episode_total_consumed_time as the stored text, with no parsing.
     */
    protected HashMap<String, String> getConsumedTimeMap(){
        HashMap<String, String> hashMap = new HashMap<>();
        Cursor cursor = database.query("episode_consumption",
                consumptionColumns, null, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            hashMap.put(cursor.getString(cursor.getColumnIndex("episode_id")),
                    cursor.getString(cursor.getColumnIndex("episode_total_consumed_time")));
            cursor.moveToNext();
        }
        cursor.close();

        return(hashMap);
    }

    /**
     * Maps episode id to episode_time_elapsed read as an int; a later row with the same id
     * replaces the earlier value.
     */
    protected HashMap<String, Integer> getTimeElapsedMap(){
        HashMap<String, Integer> hashMap = new HashMap<>();
        Cursor cursor = database.query("episode_consumption",
                consumptionColumns, null, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            hashMap.put(cursor.getString(cursor.getColumnIndex("episode_id")),
                    cursor.getInt(cursor.getColumnIndex("episode_time_elapsed")));
            cursor.moveToNext();
        }
        cursor.close();

        return(hashMap);
    }
}
