package com.solrovia.playfi.sdk.core;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import com.solrovia.playfi.queue.PlayQueue;
import com.solrovia.playfi.queue.PlayQueueResult;
import com.solrovia.playfi.queue.ServiceCallback;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

class MediaBrowser implements ServiceCallback {

    /**
     * Singleton holder class used to hold the one instance of the MediaBrowser class.<br>
     * Lazily instantiated only when getInstance() is called.
     */
    private static class SingletonHolder {
        /**
         * The singleton keeps whatever Context initialize receives for the life of the process.
         */
        @SuppressLint("StaticFieldLeak")
        private final static MediaBrowser INSTANCE = new MediaBrowser();
    }

    /** Gets the singleton instance of this class. */
    static MediaBrowser getInstance() {
        // The holder class is initialized on first access, so the instance is created lazily and
        // only once without explicit locking.
        return SingletonHolder.INSTANCE;
    }

    private final String logCategory = "sdk";

    private final String logPrefix = "PlayFiMediaBrowserSingleton - ";

    private List<Playlist2> playlists;

    private ArrayList<MediaItem> folders;
    private ArrayList<MediaItem> artists;
    private ArrayList<MediaItem> albums;
    private ArrayList<MediaItem> genres;
    private ArrayList<MediaItem> songs;
    private ArrayList<MediaItem> podcasts;

    private MediaCategory category;

    private Context context;

    private int pendingAlbumArtQueries;
    private int albumArtQueryCounter;
    private final HashMap<String, String> albumArtCache = new HashMap<>();

    private PlayerManager player;
    private final PlayQueue browser;

    // Private constructor. Prevents instantiation from other classes.
    private MediaBrowser() {
        // Create the play queue with the tag "MediaBrowser" and this instance as its callback
        browser = new PlayQueue("MediaBrowser", this);
    }

    // Call before using MediaBrowser singleton to give the instance of MediaBrowser the context it needs.
    void initialize(Context context) {
        // Give the instance of MediaBrowser the context it needs
        this.context = context;

        // Reference the PlayerManager singleton
        player = PlayerManager.getInstance();
        // This sends to the zone that is active at the time of the call.
        sendPlayerCommand();

        // Create the lists that cache the local media library
        albums = new ArrayList<>();
        artists = new ArrayList<>();
        folders = new ArrayList<>();
        genres = new ArrayList<>();
        podcasts = new ArrayList<>();
        songs = new ArrayList<>();
    }

    /**
     * This can be called again later to hand the adapter to whichever zone is active then.
     */
    void sendPlayerCommand() {
        // Hand the local media playback adapter to the player for the active zone
        player.invokeCommand(PlayFiController.getInstance().getZone(), 3917404, new Object[]{PlaybackAdapter.getInstance()});
    }

    /**
     * The play queue is stopped first. The cached lists are emptied but kept as the same objects,
     * so lists held by callers become empty. Playlists are not cleared.
     */
    void reset() {
        browser.stop((SpeakerEnums.ZoneLayout) null);

        // If ListArrays exist, clear out all items so memory can be cleaned up
        if (albums != null) {
            albums.clear();
        }
        if (artists != null) {
            artists.clear();
        }
        if (folders != null) {
            folders.clear();
        }
        if (genres != null) {
            genres.clear();
        }
        if (podcasts != null) {
            podcasts.clear();
        }
        if (songs != null) {
            songs.clear();
        }

        // Hint it would be helpful to clean up any unreferenced objects to free up some memory
        // However, nothing is guaranteed by calling this method
        System.gc();
    }

    /**
     * This returns true only for NO_ERROR; every other result is logged and reported as false.
     */
    boolean goToNextTrack(boolean limit, SpeakerEnums.ZoneLayout zone) {
        // Pass the call down to browser
        PlayQueueResult result = browser.next(limit, zone);

        // Log result
        SdkLogger.logInfo(logCategory, logPrefix + "goToNextTrack: " + result);

        return result == PlayQueueResult.NO_ERROR;
    }

    boolean goToPreviousTrack(SpeakerEnums.ZoneLayout zone) {
        // Pass the call down to browser
        PlayQueueResult result = browser.previous(zone);

        // Log result
        SdkLogger.logInfo(logCategory, logPrefix + "goToPreviousTrack: " + result);

        return result == PlayQueueResult.NO_ERROR;
    }

    void onPause() {
    }

    /**
     * For any provider other than local media, this returns false without touching the play queue.
     */
    boolean playLocalMedia(PlayerTypes.MusicService provider, SpeakerEnums.ZoneLayout zone, boolean forward) {
        // Check if local media was requested
        if (provider == PlayerTypes.MusicService.LOCAL_MEDIA) {
            // Call PlayQueue method to play and check result, passing it the direction and current zone
            return browser.play(forward, zone) == PlayQueueResult.NO_ERROR;
        }

        return false;
    }

    /**
     * The queue result is turned into a PlayerError by ordinal; see toPlayerError.
     */
    PlayerTypes.PlayerError playListItem(List<MediaItem> songList, int index, SpeakerEnums.ZoneLayout zone) {
        PlayQueueResult error = browser.playList(songList, index, zone);
        return toPlayerError(error);
    }

    /**
     * This key is stored as the genre name of items built by getSongsByArtist.
     */
    String getAllSongsKey() {
        return "all_songs";
    }

    MediaCategory getCategory() {
        return category;
    }

    void setCategory(MediaCategory category) {
        this.category = category;
    }


    /** Retrieves the list of albums from the local media collection, sorted by album name. */
    ArrayList<MediaItem> retrieveTopLevelAlbums(boolean deleteExistingList) {
        // The list is a cache. It is reloaded only when refresh is requested or the list is empty,
        // so an empty library re-queries on every call. The internal list itself is returned, so
        // callers see later clears and reloads.
        SdkLogger.logTrace(logCategory, logPrefix + "retrieveTopLevelAlbumsList" + " - refresh: " + deleteExistingList);

        if (deleteExistingList) {
            // If necessary, clear the list so it gets reloaded
            albums.clear();
        }

        // The lists are created in initialize, which must run before any retrieve method.
        if (albums.size() == 0) {
            // Query the external albums table sorted by album name
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ChannelCategory.ALBUM_COLUMNS, null, null, getSortOrder(MediaCategory.ALBUMS));

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // If the cursor has more than 0 items in it, set the cursor pointer to the first element in the cursor
                    cursor.moveToFirst();

                    // Slots with no column behind them are filled with literal placeholder
                    // strings, not null. The album's _id serves as both the album ID and the audio
                    // ID.
                    do {
                        // Create a new MediaItem
                        MediaItem mediaItem = new MediaItem("genreName", "genreId", cursor.getString(cursor.getColumnIndex("artist")),
                                "artistId", cursor.getString(cursor.getColumnIndex("album")),
                                cursor.getString(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("album_art")),
                                cursor.getLong(cursor.getColumnIndex("_id")), "songName",
                                "songURI");

                        // Add the album to the albums list
                        albums.add(mediaItem);
                    } while (cursor.moveToNext());  // Get the next element in the cursor and continue with the do-while loop while there are more elements left in the cursor to process
                }

                // Done with cursor - close it
                cursor.close();
            } else {
                SdkLogger.logWarning(logCategory, "retrieveTopLevelAlbumsList - Cursor was NULL!");
            }
        }

        return albums;
    }

    /**
     * Retrieves the list of artists from the local media collection, sorted by artist name.
     *
     * @param deleteExistingList Clear the list and reload it prior to doing anything else
     */
    ArrayList<MediaItem> retrieveTopLevelArtists(boolean deleteExistingList) {
        SdkLogger.logTrace(logCategory, logPrefix + "retrieveTopLevelArtistsList" + " - refresh: " + deleteExistingList);

        // Check to see if list needs to be invalidated or initially loaded
        if (deleteExistingList) {
            // If necessary, clear the list so it gets reloaded
            artists.clear();
        }

        if (artists.size() == 0) {
            // Query the external artists table sorted by artist name
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, ChannelCategory.ARTIST_COLUMNS, null, null, getSortOrder(MediaCategory.ARTISTS));


            // Check to see if the artists cursor is null or not
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // If the cursor has more than 0 items in it, set the cursor pointer to the first element in the cursor
                    cursor.moveToFirst();

                    // The artist's _id is used both as the artist ID and as the audio ID.
                    // number_of_tracks is passed as the track count.
                    do {
                        // Create a new MediaItem
                        MediaItem mediaItem = new MediaItem("genreName", "genreId", cursor.getString(cursor.getColumnIndex("artist")),
                                cursor.getString(cursor.getColumnIndex("_id")), "album", "albumId",
                                "albumArtURI", cursor.getLong(cursor.getColumnIndex("_id")), "songName",
                                "songURI", cursor.getInt(cursor.getColumnIndex("number_of_tracks")));

                        // Add the artist to the artists list
                        artists.add(mediaItem);
                    } while (cursor.moveToNext()); // Get the next element in the cursor and continue with the do-while loop while there are more elements left in the cursor to process
                }

                // Done with cursor - close it
                cursor.close();
            } else {
                SdkLogger.logWarning(logCategory, "retrieveTopLevelAlbumsList - Cursor was NULL!");
            }
        }

        return artists;
    }

    /**
     * Retrieves the list of folders containing music or podcasts from the local media collection, sorted alphabetically.
     *
     * @param deleteExistingList Clear the list and reload it prior to doing anything else
     */
    ArrayList<MediaItem> retrieveTopLevelFolders(boolean deleteExistingList) {
        SdkLogger.logTrace(logCategory, logPrefix + "retrieveTopLevelFoldersList" + " - refresh: " + deleteExistingList);

        if (deleteExistingList) {
            // If necessary, clear the list so it gets reloaded
            folders.clear();
        }

        // Every media row is read with no extension filter and no sort order; folder ordering
        // comes from the insertion below. The folder name is stored in the genre-name slot, and
        // getGenreName is what is compared.
        if (folders.size() == 0) {
            // Query all entries of the external media table
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ChannelCategory.SONG_COLUMNS, null, null, null);

            // Check to see if the folders cursor is null or not
            if (cursor != null) {
                int count = cursor.getCount();

                SdkLogger.logTrace(logCategory, logPrefix + "retrieveTopLevelFoldersList" + " - count: " + count);

                if (count > 0) {
                    // Set of folder names already added to the list
                    TreeSet<String> folderNames = new TreeSet<>();

                    cursor.moveToFirst();

                    do {
                        String songUri = cursor.getString(cursor.getColumnIndex("_data"));
                        SdkLogger.logTrace(logCategory, logPrefix + "retrieveTopLevelFoldersList" + " - songUri: " + songUri);
                        String songName = cursor.getString(cursor.getColumnIndex("title"));
                        String artistName = cursor.getString(cursor.getColumnIndex("artist"));
                        String albumName = cursor.getString(cursor.getColumnIndex("album"));

                        if (songUri == null) {
                            SdkLogger.logException(new Throwable("retrieveTopLevelFoldersList - songUri is NULL! songName != null: "
                                    + (songName != null) + " artistName != null: " + (artistName != null) + " albumName != null: " + (albumName != null)));
                        } else {
                            // The folder name is the path segment between the last two slashes
                            int lastIndexOfSlash = songUri.lastIndexOf("/");
                            SdkLogger.logTrace(logCategory, logPrefix + "retrieveTopLevelFoldersList" + " - lastIndexOfSlash: " + lastIndexOfSlash);
                            // The folder is the path segment between the last two slashes. For
                            // "/sdcard/Music/Rock/a.mp3" the last slash is at 18 and the one
                            // before it at 13; adding 1 gives 14, and substring(14, 18) is "Rock".
                            // A path with a single leading slash, such as "/a.mp3", gives
                            // lastIndexOf("/", -1) == -1, which becomes 0, so the folder name is
                            // "". The path must contain a slash, because the last slash index is
                            // used as substring's end index.
                            int lastIndexOfSecondToLastSlash = songUri.lastIndexOf("/", lastIndexOfSlash - 1);
                            lastIndexOfSecondToLastSlash += 1;
                            SdkLogger.logTrace(logCategory, logPrefix + "retrieveTopLevelFoldersList" + " - lastIndexOfSecondToLastSlash: " + lastIndexOfSecondToLastSlash);
                            String folderName = songUri.substring(lastIndexOfSecondToLastSlash, lastIndexOfSlash);

                            SdkLogger.logTrace(logCategory, logPrefix + "retrieveTopLevelFoldersList" + " - folderName: " + folderName);

                            boolean isMusic = false;
                            if (cursor.getInt(cursor.getColumnIndex("is_music")) == 1) {
                                isMusic = true;
                            }

                            boolean isPodcast = false;
                            if (cursor.getInt(cursor.getColumnIndex("is_podcast")) == 1) {
                                isPodcast = true;
                            }

                            SdkLogger.logInfo("sdk", "folderName: " + folderName + ", songName: " + songName + ", isMusic: " + isMusic + ", isPodcast: " + isPodcast);

                            // Create a new MediaItem
                            MediaItem mediaItem = new MediaItem(folderName, "genreId", artistName,
                                    cursor.getString(cursor.getColumnIndex("artist_id")), albumName,
                                    cursor.getString(cursor.getColumnIndex("album_id")), null, cursor.getLong(cursor.getColumnIndex("_id")),
                                    songName, songUri);

                            boolean folderAlreadyAdded = false;

                            // folderNames is a case-sensitive TreeSet, but folders are ordered
                            // with compareToIgnoreCase and matched with equalsIgnoreCase in
                            // getSongsByFolder. "Rock" and "rock" therefore become two entries
                            // here, and either name returns the songs of both.
                            if (folderNames.contains(mediaItem.getGenreName())) {
                                folderAlreadyAdded = true;
                            }

                            // Only the first music or podcast row of a folder creates that
                            // folder's item, and its album art comes from that row's album. Rows
                            // that are neither music nor podcast do not mark the folder as added,
                            // so a later music row in the same folder can still create it. A
                            // folder holding neither kind never appears.
                            if (!folderAlreadyAdded && (isMusic || isPodcast)) {
                                // Look up album art for the first song found in the folder
                                Cursor curAlbumArt = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ChannelCategory.ALBUM_COLUMNS,
                                        "_id = " + mediaItem.getAlbumId(), null, null);

                                if (curAlbumArt != null) {
                                    // Seek to first position of cursor and retrieve album art data if there is any and then close cursor
                                    curAlbumArt.moveToFirst();
                                    // moveToFirst() has already run. On an empty result it returns
                                    // false, and this count check keeps getString from reading a
                                    // row that does not exist; the art then stays null.
                                    if (curAlbumArt.getCount() > 0) {
                                        mediaItem.setAlbumArtURI(curAlbumArt.getString(curAlbumArt.getColumnIndex("album_art")));
                                    }

                                    curAlbumArt.close();
                                }

                                // Insert sort the folder alphabetically into the folders list
                                int index = 0;
                                // This is a linear insertion that keeps folders ordered
                                // case-insensitively. Equal names stop the scan, so the new item
                                // goes before them. Example: with [alpha, Gamma], "beta" passes
                                // "alpha" (compare > 0), stops at "Gamma" (compare < 0) and is
                                // inserted at index 1.
                                while (index < folders.size() && mediaItem.getGenreName().compareToIgnoreCase(folders.get(index).getGenreName()) > 0) {
                                    index++;
                                }
                                folders.add(index, mediaItem);

                                // Remember the folder so it is only added once
                                folderNames.add(mediaItem.getGenreName());
                            }
                        }
                    } while (cursor.moveToNext()); // Get the next element in the cursor and continue with the do-while loop while there are more elements left in the cursor to process

                }

                cursor.close();
            } else {
                SdkLogger.logWarning(logCategory, "retrieveTopLevelAlbumsList - Cursor was NULL!");
            }
        }

        return folders;
    }

    /**
     * Retrieves the list of genres from the local media collection, sorted by genre name.
     *
     * @param deleteExistingList Clear the list and reload it prior to doing anything else
     */
    ArrayList<MediaItem> retrieveTopLevelGenres(boolean deleteExistingList) {
        SdkLogger.logTrace(logCategory, logPrefix + "retrieveTopLevelGenresList" + " - refresh: " + deleteExistingList);

        // Check to see if list needs to be invalidated or initially loaded
        if (deleteExistingList) {
            // If necessary, clear the list so it gets reloaded
            genres.clear();
        }

        if (genres.size() == 0) {
            // Query the external genres table sorted by genre name
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, ChannelCategory.GENRE_COLUMNS, null, null, getSortOrder(MediaCategory.GENRES));

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // If the cursor has more than 0 items in it, set the cursor pointer to the first element in the cursor
                    cursor.moveToFirst();

                    do {
                        // Create a new MediaItem to add
                        MediaItem mediaItem = new MediaItem(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("_id")),
                                "artist", "artistId", "album", "albumId",
                                "albumArtURI", cursor.getLong(cursor.getColumnIndex("_id")), "songName", "songURI");

                        // Add the genre to the genres list
                        genres.add(mediaItem);
                    } while (cursor.moveToNext()); // Get the next element in the cursor and continue with the do-while loop while there are more elements left in the cursor to process
                }

                // Done with cursor - close it
                cursor.close();
            } else {
                SdkLogger.logWarning(logCategory, "retrieveTopLevelAlbumsList - Cursor was NULL!");
            }
        }

        return genres;
    }

    /** Retrieves the music tracks of the local media collection sorted by title; album art is looked up in the background. */
    ArrayList<MediaItem> retrieveTopLevelSongs(boolean deleteExistingList) {
        SdkLogger.logTrace(logCategory, logPrefix + "retrieveTopLevelSongsList" + " - refresh: " + deleteExistingList);

        // Check to see if list needs to be invalidated or initially loaded
        if (deleteExistingList) {
            // If necessary, clear the list so it gets reloaded
            songs.clear();
        }

        // Only query if the list isn't already populated
        if (songs.size() == 0) {
            // The cache and both counters are reset only when a fresh load starts. Query IDs, and
            // with them the every-100 broadcast rule, count from 0 for each load.
            albumArtCache.clear();

            // Reset album art query counters
            pendingAlbumArtQueries = 0;
            albumArtQueryCounter = 0;

            // Query the external media table for supported audio files sorted by title
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ChannelCategory.SONG_COLUMNS, buildSelection(MediaCategory.SONGS),
                    getSelectionArgs(MediaCategory.SONGS), getSortOrder(MediaCategory.SONGS));

            // Check if cursor is null
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Move to first element in cursor
                    cursor.moveToFirst();

                    // Loop through all elements in cursor and add the music tracks to the songs list
                    do {
                        // Determine if the audio file is music or a podcast
                        boolean musicFile = false;
                        if (cursor.getInt(cursor.getColumnIndex("is_music")) == 1) {
                            musicFile = true;
                        }

                        boolean isPodcast = false;
                        if (cursor.getInt(cursor.getColumnIndex("is_podcast")) == 1) {
                            isPodcast = true;
                        }

                        String audioFileName = cursor.getString(cursor.getColumnIndex("title"));

                        SdkLogger.logTrace(logCategory, "retrieveTopLevelSongsList - title: " + audioFileName + ", isMusic: " + musicFile + ", isPodcast: " + isPodcast);

                        // A row flagged as both music and podcast is kept neither here nor in
                        // retrieveTopLevelPodcasts, while searchForTracks does return it. Rows
                        // flagged as neither are dropped in all three.
                        if (!isPodcast && musicFile) {
                            final String albumId = cursor.getString(cursor.getColumnIndex("album_id"));

                            // Create the mediaItem object while iterating through the cursor
                            final MediaItem mediaItem = new MediaItem("genreName", "genreId", cursor.getString(cursor.getColumnIndex("artist")), cursor.getString(cursor.getColumnIndex("artist_id")),
                                    cursor.getString(cursor.getColumnIndex("album")), albumId,
                                    null, cursor.getLong(cursor.getColumnIndex("_id")),
                                    audioFileName, cursor.getString(cursor.getColumnIndex("_data")));

                            // Songs without an album ID get no background task. Their art stays
                            // null and they are not counted in pendingAlbumArtQueries.
                            if (albumId != null) {
                                // Retrieve the album art in the background
                                new AsyncTask<Void, Void, Void>() {
                                    private int queryId;

                                    @Override
                                    protected Void doInBackground(Void... unused) {
                                        return queryAlbumArt(unused);
                                    }

                                    @Override
                                    protected void onPostExecute(Void unused) {
                                        onQueryComplete(unused);
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();

                                        // onPreExecute runs on the thread that calls execute(),
                                        // during the cursor loop. Query IDs are therefore handed
                                        // out in cursor order, 0, 1, 2, and so on, counting only
                                        // songs that have an album ID.
                                        pendingAlbumArtQueries++;

                                        // Store a copy of the current query ID and increment the counter
                                        queryId = albumArtQueryCounter++;
                                    }

                                    protected Void queryAlbumArt(Void... unused) {
                                        // Form a content resolver query for the album art
                                        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                                new String[]{"album_art"},
                                                "_id=?", new String[]{albumId}, null);

                                        // Check if the cursor is null
                                        if (cursor != null) {
                                            // Move to the first element in the cursor and update the media item with its album art if there is any data
                                            boolean success = cursor.moveToFirst();

                                            if (success) {
                                                // doInBackground runs off the calling thread, so the
                                                // check-and-put on the shared cache must be atomic.
                                                // The first task to finish for an album stores its
                                                // art, and later tasks for that album take the
                                                // stored value.
                                                synchronized (albumArtCache) {
                                                    // Look up albumID in albumArtCache map
                                                    if (albumArtCache.containsKey(albumId)) {
                                                        // The album has already been looked up, use its album art
                                                        SdkLogger.logTrace(logCategory, "retrieveTopLevelSongsList" + " containsKey - albumId: " + albumId + ", mAlbumArtQueryID: " + queryId);
                                                        // containsKey also matches an album whose art was
                                                        // stored as null. Later songs of that album get null
                                                        // from the cache rather than their own cursor value.
                                                        String cachedArt = albumArtCache.get(albumId);
                                                        mediaItem.setAlbumArtURI(cachedArt);
                                                    } else {
                                                        SdkLogger.logTrace(logCategory, "retrieveTopLevelSongsList" + " query - albumId: " + albumId + ", mAlbumArtQueryID: " + queryId);

                                                        // First time album is encountered, store queried album art in cache
                                                        String albumArt = cursor.getString(0);
                                                        mediaItem.setAlbumArtURI(albumArt);
                                                        albumArtCache.put(albumId, albumArt);
                                                    }
                                                }
                                            }

                                            // Done with cursor - close it
                                            cursor.close();
                                        }

                                        return null;
                                    }

                                    protected void onQueryComplete(Void unused) {
                                        super.onPostExecute(unused);

                                        // A broadcast goes out when no album art query is left
                                        // pending, or when the finishing query's ID is a multiple
                                        // of 100. Example: with 250 songs that have album IDs, IDs
                                        // 0, 100 and 200 broadcast if others are still pending,
                                        // and the task that brings pending to 0 broadcasts in any
                                        // case. It broadcasts whether or not art was found.
                                        pendingAlbumArtQueries--;
                                        if (pendingAlbumArtQueries > 0) {
                                            // Only send a notification every 100 queries so the UI doesn't get bombarded with events
                                            if (queryId % 100 != 0) {
                                                return;
                                            }
                                        }

                                        SdkLogger.logDebug(logCategory, "retrieveTopLevelSongsList" + " - query complete!");

                                        // Broadcast that album art for the songs list has been retrieved
                                        Intent intent = new Intent("com.solrovia.playfi.sdk.mediabrowser.songs_list_album_art_query_complete");
                                        // The broadcast goes through LocalBroadcastManager, so
                                        // only receivers registered in this process with this
                                        // exact action string receive it. Renaming the action
                                        // breaks those listeners.
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                    }
                                }.execute();
                            }

                            // Add the track to the songs list
                            songs.add(mediaItem);
                        }

                    } while (cursor.moveToNext()); // Get the next element in the cursor and continue with the do-while loop while there are more elements left in the cursor to process
                }

                // Done with cursor - close it
                cursor.close();
            } else {
                SdkLogger.logWarning(logCategory, "retrieveTopLevelSongsList - Cursor was NULL!");
            }
        }

        return songs;
    }

    /** Retrieves the podcasts of the local media collection sorted by title, including their album art. */
    ArrayList<MediaItem> retrieveTopLevelPodcasts(boolean deleteExistingList) {
        SdkLogger.logTrace(logCategory, logPrefix + "retrieveTopLevelPodcastsList" + " - refresh: " + deleteExistingList);

        if (deleteExistingList) {
            // If necessary, clear the list so it gets reloaded
            podcasts.clear();
        }

        if (podcasts.size() == 0) {
            // Query the external media table for supported audio files sorted by title
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ChannelCategory.SONG_COLUMNS, buildSelection(MediaCategory.SONGS),
                    getSelectionArgs(MediaCategory.SONGS), getSortOrder(MediaCategory.SONGS));

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // If the cursor has more than 0 items in it, set the cursor pointer to the first element in the cursor
                    cursor.moveToFirst();

                    do {
                        // Determine if the audio file is music or a podcast
                        boolean musicFile = false;
                        if (cursor.getInt(cursor.getColumnIndex("is_music")) == 1) {
                            musicFile = true;
                        }
                        boolean isPodcast = false;
                        if (cursor.getInt(cursor.getColumnIndex("is_podcast")) == 1) {
                            isPodcast = true;
                        }
                        String audioFileName = cursor.getString(cursor.getColumnIndex("title"));
                        SdkLogger.logTrace(logCategory, "retrieveTopLevelSongsList - title: " + audioFileName + ", isMusic: " + musicFile + ", isPodcast: " + isPodcast);

                        if (isPodcast && !musicFile) {
                            // Here album art is read synchronously on the calling thread, with one
                            // query per podcast and no cache, so the returned items already carry
                            // their art.
                            String albumArt = null;
                            String albumId = cursor.getString(cursor.getColumnIndex("album_id"));
                            if (albumId != null) {
                                // Form a content resolver query for the album art
                                Cursor artCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                        new String[]{"album_art"},
                                        "_id=?", new String[]{albumId}, null);

                                // Check if the cursor is null
                                if (artCursor != null) {
                                    // Move to the first element in the cursor and read the album art if there is any data
                                    boolean success = artCursor.moveToFirst();

                                    if (success) {
                                        albumArt = artCursor.getString(0);
                                    }

                                    // Done with cursor - close it
                                    artCursor.close();
                                }
                            }

                            // Create a new MediaItem
                            MediaItem mediaItem = new MediaItem("genreName", "genreId", cursor.getString(cursor.getColumnIndex("artist")),
                                    cursor.getString(cursor.getColumnIndex("artist_id")), cursor.getString(cursor.getColumnIndex("album")),
                                    albumId, albumArt, cursor.getLong(cursor.getColumnIndex("_id")), audioFileName,
                                    cursor.getString(cursor.getColumnIndex("_data")));

                            // Add the podcast to the podcasts list
                            podcasts.add(mediaItem);
                        }
                    } while (cursor.moveToNext()); // Get the next element in the cursor and continue with the do-while loop while there are more elements left in the cursor to process
                }

                // Done with cursor - close it
                cursor.close();
            } else {
                SdkLogger.logWarning(logCategory, "retrieveTopLevelPodcastsList - Cursor was NULL!");
            }
        }

        return podcasts;
    }

    // Get albums by artistId
    ArrayList<MediaItem> getAlbumsByArtist(String artistId) {
        // artistId goes into the selection as is, so it must be a numeric ID string.
        ArrayList<MediaItem> songs = new ArrayList<>();

        // Query the external albums table for the albums of the given artist
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ChannelCategory.ALBUM_COLUMNS, "artist_id = " + artistId, null, null);

        // Check if cursor is null
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Move to first element in cursor
                cursor.moveToFirst();

                // Loop through all elements in cursor and add the items to the albums ArrayList
                do {
                    // Create the media item from the cursor data values
                    MediaItem mediaItem = new MediaItem("genre", "genreId", cursor.getString(cursor.getColumnIndex("artist")), artistId,
                            cursor.getString(cursor.getColumnIndex("album")), cursor.getString(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("album_art")), cursor.getLong(cursor.getColumnIndex("_id")),
                            "songName", "songURI");

                    songs.add(mediaItem);
                } while (cursor.moveToNext()); // Get the next element in the cursor and continue with the do-while loop while there are more elements left in the cursor to process
            }

            // Done with cursor - close it
            cursor.close();
        }

        return songs;
    }

    /**
     * This uses the same query as getAlbumsByArtist, so the count equals that list's size.
     */
    int countAlbumsByArtist(String artistId) {
        int count = 0;

        // Query the external albums table for the albums of the given artist
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ChannelCategory.ALBUM_COLUMNS, "artist_id = " + artistId, null, null);

        // Check if cursor is null
        if (cursor != null) {
            count = cursor.getCount();

            // Done with cursor - close it
            cursor.close();
        }

        return count;
    }

    // Get songs by albumId
    ArrayList<MediaItem> getSongsByAlbum(String albumId) {
        ArrayList<MediaItem> songs = new ArrayList<>();

        // The album art is read once and shared by every track of the album. Tracks come back in
        // track-number order, and albumId must be a numeric ID string.
        String albumArtURI = null;
        // Query the external media table for the tracks of the given album sorted by track number
        Cursor cursorSongs = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ChannelCategory.SONG_COLUMNS, "album_id = " + albumId, null, "track ASC");

        // Query the external albums table for the album art of the given album
        Cursor albumCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{"album_art"},
                "_id=?", new String[]{albumId}, null);

        // Check if the album cursor is null
        if (albumCursor != null) {
            // Move to the first element in the album cursor and read the album art if there is any data
            boolean success = albumCursor.moveToFirst();

            if (success) {
                albumArtURI = albumCursor.getString(0);
            }

            // Done with cursor - close it
            albumCursor.close();
        }

        // Check if cursor is null
        if (cursorSongs != null) {
            // Check if cursor has more than 0 elements in it
            if (cursorSongs.getCount() > 0) {
                // Move to first element in cursor
                cursorSongs.moveToFirst();

                // Loop through all elements in cursor and add the items to the songs list
                do {
                    // Create the media item from the cursor data values
                    MediaItem mediaItem = new MediaItem("genre", "genreId", cursorSongs.getString(cursorSongs.getColumnIndex("artist")),
                            cursorSongs.getString(cursorSongs.getColumnIndex("artist_id")), cursorSongs.getString(cursorSongs.getColumnIndex("album")),
                            cursorSongs.getString(cursorSongs.getColumnIndex("album_id")), albumArtURI, cursorSongs.getLong(cursorSongs.getColumnIndex("_id")),
                            cursorSongs.getString(cursorSongs.getColumnIndex("title")), cursorSongs.getString(cursorSongs.getColumnIndex("_data")));

                    songs.add(mediaItem);
                } while (cursorSongs.moveToNext()); // Get the next element in the cursor and continue with the do-while loop while there are more elements left in the cursor to process
            }

            // Done with cursor - close it
            cursorSongs.close();
        }

        return songs;
    }

    /**
     * This uses the same query as getSongsByAlbum, so the count equals that list's size.
     */
    int countSongsByAlbum(String albumId) {
        int count = 0;

        // Query the external media table for the tracks of the given album
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ChannelCategory.SONG_COLUMNS, "album_id = " + albumId, null, "track ASC");

        // Check if cursor is null
        if (cursor != null) {
            count = cursor.getCount();

            // Done with cursor - close it
            cursor.close();
        }

        return count;
    }

    // Get songs by artistId
    ArrayList<MediaItem> getSongsByArtist(String artistId) {
        ArrayList<MediaItem> songs = new ArrayList<>();

        // Query the external media table for the tracks of the given artist sorted by title
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ChannelCategory.SONG_COLUMNS, "artist_id = " + artistId, null, "title COLLATE LOCALIZED ASC");

        // Check if cursor is null
        if (cursor != null) {
            // Check if cursor has more than 0 elements in it
            if (cursor.getCount() > 0) {
                // Move to first element in cursor
                cursor.moveToFirst();

                // Loop through all elements in cursor and add the items to the songs list
                do {
                    // Create the media item from the cursor data values
                    MediaItem mediaItem = new MediaItem(getAllSongsKey(), "genreId", cursor.getString(cursor.getColumnIndex("artist")), cursor.getString(cursor.getColumnIndex("artist_id")), cursor.getString(cursor.getColumnIndex("album")),
                            cursor.getString(cursor.getColumnIndex("album_id")), "albumArtURI", cursor.getLong(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("_data")));

                    songs.add(mediaItem);
                } while (cursor.moveToNext()); // Get the next element in the cursor and continue with the do-while loop while there are more elements left in the cursor to process
            }

            // Done with cursor - close it
            cursor.close();
        }

        return songs;
    }

    /**
     * This uses the same query as getSongsByArtist, so the count equals that list's size.
     */
    int countSongsByArtist(String artistId) {
        int count = 0;

        // Query the external media table for the tracks of the given artist
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ChannelCategory.SONG_COLUMNS, "artist_id = " + artistId, null, "title COLLATE LOCALIZED ASC");

        // Check if cursor is null
        if (cursor != null) {
            count = cursor.getCount();

            // Done with cursor - close it
            cursor.close();
        }

        return count;
    }

    /**
     * This scans the whole media table and filters by folder name in Java, ignoring case. Every
     * matching row is returned (the music and podcast flags are only logged), each carrying
     * folderName as passed. The result is sorted by song title.
     */
    ArrayList<MediaItem> getSongsByFolder(String folderName) {
        // Set up ArrayList to be returned by this method
        ArrayList<MediaItem> songs = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ChannelCategory.SONG_COLUMNS, null,null, null);

        // Check to see if the cursor is null or not
        if (cursor != null) {

            // If the cursor has more than 0 items in it, set the cursor pointer to the first element in the cursor
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    String songUri = cursor.getString(cursor.getColumnIndex("_data"));
                    if (songUri == null) {
                        // Inside a do-while, continue jumps to the moveToNext() condition. A row
                        // without a path is skipped and the loop carries on with the next row.
                        continue;
                    }
                    // The folder name is the path segment between the last two slashes
                    int lastIndexOfSlash = songUri.lastIndexOf("/");
                    // This derivation has to stay identical to the one in retrieveTopLevelFolders.
                    // If they differ, a folder listed there matches no rows here.
                    int lastIndexOfSecondToLastSlash = songUri.lastIndexOf("/", lastIndexOfSlash - 1);
                    lastIndexOfSecondToLastSlash += 1;
                    String folder = songUri.substring(lastIndexOfSecondToLastSlash, lastIndexOfSlash);

                    if (folder.equalsIgnoreCase(folderName)) {
                        boolean musicFile = false;
                        if (cursor.getInt(cursor.getColumnIndex("is_music")) == 1) {
                            musicFile = true;
                        }

                        boolean isPodcast = false;
                        if (cursor.getInt(cursor.getColumnIndex("is_podcast")) == 1) {
                            isPodcast = true;
                        }

                        final String audioFileName = cursor.getString(cursor.getColumnIndex("title"));
                        SdkLogger.logInfo(logCategory, "title: " + audioFileName + ", isMusic: " + musicFile + ", isPodcast: " + isPodcast);

                        // Create a new MediaItem
                        MediaItem mediaItem = new MediaItem(folderName, "genreId", cursor.getString(cursor.getColumnIndex("artist")),
                                cursor.getString(cursor.getColumnIndex("artist_id")), cursor.getString(cursor.getColumnIndex("album")),
                                cursor.getString(cursor.getColumnIndex("album_id")), "albumArtURI", cursor.getLong(cursor.getColumnIndex("_id")),
                                audioFileName, cursor.getString(cursor.getColumnIndex("_data")));

                        // Add the track to the songs list
                        songs.add(mediaItem);
                    }

                } while (cursor.moveToNext()); // Get the next element in the cursor and continue with the do-while loop while there are more elements left in the cursor to process
            }

            cursor.close();
        }

        // Sorts by song name
        Collections.sort(songs, new SongNameComparator());

        return songs;
    }

    int countSongsByFolder(String folderName) {
        int count = 0;

        // This builds the full song list only to count it, so it costs as much as
        // getSongsByFolder.
        count = getSongsByFolder(folderName).size();

        return count;
    }

    // Get songs by genre
    ArrayList<MediaItem> getSongsByGenre(String genreId, String genreName) {
        // Items carry the genre name and ID passed in, not values read from the rows.
        ArrayList<MediaItem> songs = new ArrayList<>();

        // Get genre specific members URI based on id
        Uri genreUri = getGenreMembersUri(genreId);

        // Query the genre members sorted by title
        Cursor cursor = context.getContentResolver().query(genreUri, ChannelCategory.SONG_COLUMNS, null, null, "title COLLATE LOCALIZED ASC");

        // Check to see if the cursor is null or not
        if (cursor != null) {

            // If the cursor has more than 0 items in it, set the cursor pointer to the first element in the cursor
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    // Create a new MediaItem
                    MediaItem mediaItem = new MediaItem(genreName, genreId, cursor.getString(cursor.getColumnIndex("artist")),
                            cursor.getString(cursor.getColumnIndex("artist_id")), cursor.getString(cursor.getColumnIndex("album")),
                            cursor.getString(cursor.getColumnIndex("album_id")), "albumArtURI", cursor.getLong(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("_data")));

                    songs.add(mediaItem);
                } while (cursor.moveToNext()); // Get the next element in the cursor and continue with the do-while loop while there are more elements left in the cursor to process
            }

            // Done with cursor - close it
            cursor.close();
        }

        return songs;
    }

    /**
     * This uses the same members URI as getSongsByGenre, so the count equals that list's size.
     */
    int countSongsByGenre(String genreId) {
        int count = 0;

        // Get genre specific members URI based on id
        Uri genreUri = getGenreMembersUri(genreId);

        // Query the genre members
        Cursor cursor = context.getContentResolver().query(genreUri, ChannelCategory.SONG_COLUMNS, null, null, "title COLLATE LOCALIZED ASC");

        // Check if cursor is null
        if (cursor != null) {
            count = cursor.getCount();

            // Done with cursor - close it
            cursor.close();
        }

        return count;
    }

    /** Reloads the list of playlists stored on the device, sorted by name. */
    List<Playlist2> retrievePlaylists() {

        // The same list instance is cleared and refilled on each call. A list returned earlier
        // shows the new contents.
        if (playlists == null) {
            // Create the list holding the playlists
            playlists = new ArrayList<>();
        }

        // Delete all items in the List
        playlists.clear();

        // Columns requested from the database
        final String[] columns = {MediaStore.Audio.Playlists._ID,   // cursor index 0
                MediaStore.Audio.Playlists.NAME,                    // cursor index 1
                MediaStore.Audio.Playlists.DATA};                   // cursor index 2

        // Get the cursor to the playlists on the device
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Audio.Playlists.NAME + " COLLATE LOCALIZED ASC");

        // Check if cursor is null
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // If the cursor has more than 0 items in it, set the cursor pointer to the first element in the cursor
                cursor.moveToFirst();

                do {
                    // Create a playlist from its id and name and add it to the list
                    playlists.add(new Playlist2(cursor.getLong(0), cursor.getString(1)));

                    // Log results
                    SdkLogger.logInfo(logCategory, logPrefix + "retrievePlaylists()" + " - " + cursor.getLong(0) + ", " + cursor.getString(1) + ", " + cursor.getString(2));
                } while (cursor.moveToNext());
            }

            // Done with cursor - close it
            cursor.close();
        } else {
            SdkLogger.logWarning(logCategory, logPrefix + "Cursor was NULL!");
        }

        return playlists;
    }

    void refreshPlaylist(Playlist2 playlist) {
        playlist.load(context);
    }

    int clearPlaylist(Playlist2 playlist) {
        return playlist.clear(context);
    }

    int addSongToPlaylist(Playlist2 playlist, MediaItem mediaItem) {
        int result = 0;

        // IMPORTANT!!! Refresh the playlist prior adding to it!!!
        playlist.load(context);

        // Check to see if the song id is already in the playlist
        for (MediaItem song : playlist.getSongs()) {
            // A song whose audio ID is already a member is rejected with -1 and nothing is
            // inserted. The check runs against the playlist as freshly loaded above.
            if (song.getAudioId() == mediaItem.getAudioId()) {
                SdkLogger.logDebug("temp3", "Track \"" + song.getSongName() + "\" already added. Trying to add \"" + mediaItem.getSongName() + "\"");
                result = -1;
                return result;
            }
        }

        int playOrder = 0;
        // Get the members URI of the playlist
        Uri playlistMembersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId());

        // Get last track's play order from the playlist
        if (playlist.getSongs().size() > 0) {
            // The new member gets the last song's play order plus one, which assumes getSongs() is
            // ordered by play order. For example, a last order of 7 gives 8, and an empty playlist
            // starts at 1.
            playOrder = playlist.getSongs().get(playlist.getSongs().size() - 1).getPlayOrder();
        }

        ContentValues contentValues = new ContentValues();
        SdkLogger.logError("temp3", "addSongToPlaylist - " + playlist.getName() + " - Trying to add \"" + mediaItem.getSongName() + "\" with Audio ID: " + mediaItem.getAudioId() + ", end play_order is " + playOrder);
        // Increment end playOrder to add song at end
        int endPlayOrder = playOrder + 1;
        contentValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, endPlayOrder);
        contentValues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, mediaItem.getAudioId());

        // Insert the audio_id to the playlist referenced by playlistMembersUri
        context.getContentResolver().insert(playlistMembersUri, contentValues);

        // Refresh the playlist after adding to it
        playlist.load(context);

        // On success this returns the playlist size after the reload, not the number added. It
        // returns 0 if the reloaded playlist has no song list.
        result = playlist.getSongs() == null ? 0 : playlist.getSongs().size();

        return result;
    }

    int addSongsToPlaylist(Playlist2 playlist, List<MediaItem> songList) {
        // Initialize result call with an error result
        int result = -1;

        SdkLogger.logInfo(logCategory, logPrefix + "addSongsToPlaylist" + " - playlist: " + (playlist != null ? (playlist.getName() + " ID: " + playlist.getId()) : null));

        // A null playlist or song list returns -1 without touching the store. If every song is
        // already a member, the result is 0.
        if (playlist != null && songList != null) {
            // IMPORTANT!!! Refresh the playlist prior adding to it!!!
            playlist.load(context);

            // Assume 0 was the previous playOrder if no item exists in the playlist
            int playOrder = 0;

            // Get the play order of the last track in order to increment from there
            if (playlist.getSongs().size() > 0) {
                // playOrder advances only for songs that are inserted. Example: with a last order
                // of 3, adding A (new), B (already a member) and C (new) gives A=4 and C=5, and
                // the method returns 2.
                playOrder = playlist.getSongs().get(playlist.getSongs().size() - 1).getPlayOrder();
            }

            // Initialize the counter used to let the caller know how many songs were added
            result = 0;

            // Loop through all items in the songList to be added to the playlist
            for (MediaItem mediaItem : songList) {
                // Initialize a flag used to signal whether the current mediaItem should be added to the playlist
                boolean addSong = true;

                // Check to see if the song id is already in the playlist
                for (MediaItem song : playlist.getSongs()) {
                    // Membership is checked against the playlist as loaded before the loop. The
                    // playlist is reloaded only after all inserts.
                    if (song.getAudioId() == mediaItem.getAudioId()) {
                        SdkLogger.logDebug(logCategory, logPrefix + "addSongsToPlaylist - skip Track \"" + song.getSongName() + "\" already added. Trying to add \"" + mediaItem.getSongName() + "\"");
                        addSong = false;

                        // Break out once match is found
                        break;
                    }
                }

                if (addSong) {
                    // Song was accepted, increment result counter
                    result++;

                    // Get the members URI of the playlist
                    Uri playlistMembersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId());

                    // Increment end playOrder to add song at end
                    int endPlayOrder = playOrder + 1;

                    // Remember the new end play order for the next song
                    playOrder = endPlayOrder;

                    ContentValues contentValues = new ContentValues();
                    SdkLogger.logError(logCategory, logPrefix + "addSongsToPlaylist" + " - " + playlist.getName() + ", Playlist ID: " + playlist.getId() + " Playlist members URI: " + playlistMembersUri
                            + " - Trying to add \"" + mediaItem.getSongName() + "\" with Audio ID: " + mediaItem.getAudioId() + ", end play_order is " + endPlayOrder);
                    contentValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, endPlayOrder);
                    contentValues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, mediaItem.getAudioId());

                    // Insert the audio_id to the playlist referenced by playlistMembersUri
                    context.getContentResolver().insert(playlistMembersUri, contentValues);
                }
            }

            // Refresh the playlist after adding to it
            playlist.load(context);
        }

        return result;
    }

    int removeSongFromPlaylist(Playlist2 playlist, MediaItem mediaItem) {
        // Get the members URI of the playlist
        Uri playlistMembersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId());

        SdkLogger.logError("temp3", "removeSongFromPlaylist - " + playlist.getName() + " - Trying to remove \"" + mediaItem.getSongName() + "\" with Audio ID: " + mediaItem.getAudioId() + ", "
                + "Track ID: " + mediaItem.getTrackId());

        // The delete matches the member row's _ID (the track ID), not the audio ID. Only that one
        // entry is removed, even when the same audio appears more than once in the playlist.
        int numberDeleted = context.getContentResolver().delete(playlistMembersUri, MediaStore.Audio.Playlists.Members._ID + " = " + mediaItem.getTrackId(), null);

        // Refresh the playlist after removing from it
        playlist.load(context);

        return numberDeleted;
    }

    boolean reorderSongInPlaylist(Playlist2 playlist, int sourcePosition, int targetPosition) {
        boolean moved = false;

        // On API level 15 and below, the two positions are first turned into the stored play-order
        // values of those songs, and those values are passed to moveItem. On newer levels the
        // positions are passed as given. The older path needs the playlist loaded and both
        // positions within getSongs().
        SdkLogger.logError("temp3", "reorderSongInPlaylist - Playlist: \"" + playlist.getName() + "\" ID: " + playlist.getId() + ", From: " + sourcePosition + ", To: " + targetPosition + ", SDK_INT: " + Build.VERSION.SDK_INT);

        // Check if the SDK is less than or equal to 15 (ICE_CREAM_SANDWICH_MR1)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Retrieve the play order for the sourcePosition
            int fromID = playlist.getSongs().get(sourcePosition).getPlayOrder();

            // Retrieve the play order for the targetPosition
            int toID = playlist.getSongs().get(targetPosition).getPlayOrder();

            // Call moveItem() and pass it the current playlist ID, the fromID and the toID
            moved = MediaStore.Audio.Playlists.Members.moveItem(context.getContentResolver(), playlist.getId(), fromID, toID);
        } else {
            // Call moveItem() and pass it the current playlist ID, the sourcePosition and the targetPosition
            moved = MediaStore.Audio.Playlists.Members.moveItem(context.getContentResolver(), playlist.getId(), sourcePosition, targetPosition);
        }

        // Refresh the playlist after reordering its contents
        playlist.load(context);

        return moved;
    }

    /** Creates a playlist with the given name and returns its ID, -2 if a playlist with that name exists, or -1 on failure. */
    int createPlaylist(String newPlaylistName) {
        // Initialize playlistId as an invalid value to indicate playlist doesn't exist yet or there was an issue
        int playlistId = -1;

        // Verify the playlist name has a valid value
        if (newPlaylistName != null && !newPlaylistName.contentEquals("")) {

            // Columns requested from the database
            String[] columns = {MediaStore.Audio.Playlists._ID,     // cursor index 0
                                MediaStore.Audio.Playlists.NAME,    // cursor index 1
                                MediaStore.Audio.Playlists.DATA};   // cursor index 2

            // Get the cursor to the playlists on the device
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, columns, null, null, null);

            // Check if cursor was valid
            if (cursor != null) {
                // Check if cursor has items, loop through them and compare them to every playlist in local media
                if (cursor.getCount() > 0) {
                    // Cursor is valid and has items, move it to the first element
                    cursor.moveToFirst();

                    do {
                        // Index 1 is NAME, following the order of the columns array.
                        String name = cursor.getString(1);

                        // Names are compared case-insensitively, so "Rock" blocks creating "rock".
                        // A null or empty name never gets this far and returns -1.
                        if (newPlaylistName.equalsIgnoreCase(name)) {
                            SdkLogger.logError(logCategory, logPrefix + "createPlaylist - Warning!!! There was a playlist with the same name!!! Name is \"" + name + "\"");

                            // Close cursor before returning
                            cursor.close();

                            // Return an invalid ID that indicates a playlist with the same name was found
                            return -2;
                        }
                    } while (cursor.moveToNext());
                }

                // Done with cursor - close it
                cursor.close();
            }

            // Ready to create a new playlist as there aren't any duplicates
            SdkLogger.logDebug(logCategory, logPrefix + "createPlaylist" + " - About to create: " + newPlaylistName);

            // Create new ContentValues object using the name and the current time in milliseconds
            ContentValues contentValues = new ContentValues();
            long millis = System.currentTimeMillis();
            contentValues.put(MediaStore.Audio.Playlists.NAME, newPlaylistName);
            contentValues.put(MediaStore.Audio.Playlists.DATE_ADDED, millis);
            contentValues.put(MediaStore.Audio.Playlists.DATE_MODIFIED, millis);

            // Insert the playlist into the MediaStore to create it and establish an ID for it
            Uri newPlaylistId = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, contentValues);

            SdkLogger.logDebug(logCategory, logPrefix + "createPlaylist" + " - uri: " + newPlaylistId);

            if (newPlaylistId != null) {
                // The insert returns the new row's URI. Querying that URI is how the numeric ID is
                // read back; if the insert yields no URI the result stays -1.
                cursor = context.getContentResolver().query(newPlaylistId, columns, null, null, null);

                SdkLogger.logDebug(logCategory, logPrefix + "createPlaylist" + " - cursor: " + cursor);

                if (cursor != null) {
                    // Move to the only element in the returned cursor
                    // which is the playlist name and its ID
                    cursor.moveToFirst();

                    // Get the playlist ID
                    playlistId = cursor.getInt(cursor.getColumnIndex("_id"));
                    SdkLogger.logDebug(logCategory, logPrefix + "createPlaylist - playlistId: " + playlistId);

                    // Done with cursor - close it
                    cursor.close();
                }
            }

            SdkLogger.logDebug(logCategory, logPrefix + "createPlaylist - Created playlist with ID: " + playlistId);
        }

        return playlistId;
    }

    /**
     * Renames the given playlist by creating a new playlist with the new name, copying the tracks and deleting the old one.
     *
     * @param newPlaylistName The new name of the playlist
     */
    int renamePlaylist(Playlist2 playlist, String newPlaylistName) {
        // Initialize playlistId as an invalid value to indicate playlist doesn't exist yet or there was an issue
        int playlistId = -1;

        if (playlist == null) {
            return playlistId;
        }

        // Verify the playlist name has a valid value
        if (newPlaylistName != null && !newPlaylistName.contentEquals("")) {
            // Build the columns requested from the database
            final String[] columns = {
                    MediaStore.Audio.Playlists._ID,     // cursor index 0
                    MediaStore.Audio.Playlists.NAME};   // cursor index 1

            // Get the cursor to the playlists on the device
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, columns, null, null, null);

            // Check to see if the cursor is null or not
            if (cursor != null) {

                if (cursor.getCount() > 0) {

                    // Move to the first element in the cursor
                    cursor.moveToFirst();

                    // Loop through all the elements in the cursor and look for a playlist with the same name
                    do {
                        // The name check ignores case and includes the playlist being renamed.
                        // Renaming to the same name, or the same name in other case, returns -2
                        // and nothing changes.
                        String name = cursor.getString(1);

                        if (newPlaylistName.equalsIgnoreCase(name)) {

                            SdkLogger.logError(logCategory, logPrefix + "renamePlaylist - Warning!!! There was a playlist with the same name!!! Name is \"" + name + "\"");
                            cursor.close();

                            return -2;
                        }
                    } while (cursor.moveToNext());  // Get the next element in the cursor and continue with the do-while loop while there are more elements left in the cursor to process
                }

                cursor.close();
            }

            SdkLogger.logDebug(logCategory, logPrefix + "About to rename playlist " + playlist.getName() + " to: " + newPlaylistName + ", has ID: " + playlist.getId());

            // The steps run in this order: create the new playlist, look it up, copy the tracks,
            // and only then delete the old one. The old playlist is not deleted until its tracks
            // have been copied.
            playlistId = createPlaylist(newPlaylistName);
            SdkLogger.logInfo(logCategory, logPrefix + "renamePlaylist - Created new playlist " + newPlaylistName + " which has ID: " + playlistId);

            if (playlistId != -1 && playlistId != -2) {
                Playlist2 newPlaylist = null;

                // retrievePlaylists also rebuilds the cached playlists list that callers may
                // hold.
                for (Playlist2 foundPlaylist : retrievePlaylists()) {
                    if (foundPlaylist.getId() == playlistId) {
                        newPlaylist = foundPlaylist;
                        SdkLogger.logInfo(logCategory, logPrefix + "renamePlaylist - found new playlist " + newPlaylist.getName() + " which has ID: " + newPlaylist.getId());

                        break;
                    }
                }

                if (newPlaylist != null) {
                    // Copy the tracks of the old playlist into the new one
                    refreshPlaylist(playlist);

                    ArrayList<MediaItem> songs = playlist.getSongs();
                    SdkLogger.logInfo(logCategory, logPrefix + "renamePlaylist - going to add tracks to playlist: " + songs.size());
                    // The tracks are added to an empty playlist, so their play orders are
                    // renumbered from 1 in the order of the old playlist's songs.
                    addSongsToPlaylist(newPlaylist, songs);

                    // Delete the playlist that is being renamed
                    deletePlaylist(playlist);

                    // Update the playlist object with the new name and new ID
                    playlist.setName(newPlaylistName);
                    // The caller's object is updated to the new ID, so later calls act on the new
                    // playlist.
                    playlist.setId(playlistId);
                } else {
                    return -1;
                }
            }
        }

        return playlistId;
    }

    /** Deletes the given playlist and returns the number of deleted rows, or -1 if the playlist is null. */
    int deletePlaylist(Playlist2 playlistContainedIdList) {
        int numberDeleted = -1;

        if (playlistContainedIdList != null) {
            SdkLogger.logDebug(logCategory, logPrefix + "Delete playlist called for " + playlistContainedIdList.getName() + ", with ID: " + playlistContainedIdList.getId());
            String where = MediaStore.Audio.Playlists._ID + "=?";   // references the element in the Cursor with the name of _id
            String[] whereVal = {"" + playlistContainedIdList.getId()}; // Specifies which playlist by ID to delete

            numberDeleted = context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, where, whereVal);
            SdkLogger.logTrace(logCategory, logPrefix + "deletePlaylist" + " - numberDeleted: " + numberDeleted);
        }

        return numberDeleted;
    }

    /**
     * The term is wrapped in % and is not escaped, so any % or _ in it also acts as a wildcard. An
     * empty term gives "%%", which matches every row with a non-null title, artist or album.
     * Results include music and podcasts, with no extension filter and no sort order.
     */
    List<MediaItem> searchForTracks(String searchTerm) {
        // Set up ArrayList to be returned by this method
        List<MediaItem> searchResults = new ArrayList<>();

        // Convert the searchTerm passed to this method into a String ready for querying
        String searchString = "%" + searchTerm + "%";

        // The array holds searchString three times because three columns are being searched
        String[] args = {searchString, searchString, searchString};

        // Search for the term within the title, artist or album columns
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ChannelCategory.SONG_COLUMNS, "title LIKE ? OR artist LIKE ? OR album LIKE ?", args, null);

        // Debugging lines
        SdkLogger.logTrace(logCategory, "searchForTracks - called query");

        if (cursor != null) {
            int cursorCount = cursor.getCount();
            SdkLogger.logTrace(logCategory, "searchForTracks - cursor not null; count: " + cursorCount);

            if (cursorCount > 0) {
                SdkLogger.logTrace(logCategory, "searchForTracks - count greater than 0");

                cursor.moveToFirst();

                do {
                    final String audioFileName = cursor.getString(cursor.getColumnIndex("title"));
                    final String artistName = cursor.getString(cursor.getColumnIndex("artist"));
                    final String artistId = cursor.getString(cursor.getColumnIndex("artist_id"));
                    final String albumName = cursor.getString(cursor.getColumnIndex("album"));
                    final String albumId = cursor.getString(cursor.getColumnIndex("album_id"));

                    boolean musicFile = false;
                    if (cursor.getInt(cursor.getColumnIndex("is_music")) == 1) {
                        musicFile = true;
                    }

                    boolean isPodcast = false;
                    if (cursor.getInt(cursor.getColumnIndex("is_podcast")) == 1) {
                        isPodcast = true;
                    }

                    SdkLogger.logTrace(logCategory, "searchForTracks item - title: " + audioFileName + ", artist: " + artistName + ", album: " + albumName + ", isMusic: " + musicFile + ", isPodcast: " + isPodcast);

                    // Unlike retrieveTopLevelSongs, this accepts rows flagged as music, as
                    // podcast, or as both.
                    if (musicFile || isPodcast) {
                        // Create the mediaItem object while iterating through the cursor
                        MediaItem mediaItem = new MediaItem("genreName", "genreId", artistName, artistId,
                                albumName, albumId,
                                null, cursor.getLong(cursor.getColumnIndex("_id")),
                                audioFileName, cursor.getString(cursor.getColumnIndex("_data")));

                        searchResults.add(mediaItem);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return searchResults;
    }

    // Get the members URI of a genre given its genreId
    private Uri getGenreMembersUri(String id) {
        // Results in "<genres content URI>/<id>/members"
        return Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString() + "/" + id + "/members");
    }

    // Used to sort collections alphabetically by song name, ignoring case
    private class SongNameComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareBySongName((MediaItem) o1, (MediaItem) o2);
        }

        public int compareBySongName(MediaItem mediaItem1, MediaItem mediaItem2) {
            // The comparison ignores case. Collections.sort is stable, so songs with equal titles
            // keep their cursor order.
            return mediaItem1.getSongName().compareToIgnoreCase(mediaItem2.getSongName());
        }
    }

    private PlayQueueResult toBrowserError(PlayerTypes.PlayerError error) {
        int end = error.ordinal();
        PlayQueueResult[] errors = PlayQueueResult.values();

        // The mapping is by ordinal, so PlayerError and PlayQueueResult must declare their shared
        // constants in the same order. Any ordinal past the end of PlayQueueResult maps to
        // INVALID_METADATA. Reordering or inserting a constant in either enum silently changes the
        // mapping.
        return errors.length > end ? errors[end] : PlayQueueResult.INVALID_METADATA;
    }

    private PlayerTypes.PlayerError toPlayerError(PlayQueueResult error) {
        int end = error.ordinal();
        PlayerTypes.PlayerError[] errors = PlayerTypes.PlayerError.values();

        // This is the reverse of toBrowserError and depends on the same ordinal alignment. An
        // ordinal past the end of PlayerError maps to INVALID_METADATA.
        return errors.length > end ? errors[end] : PlayerTypes.PlayerError.INVALID_METADATA;
    }

    /**
     * Repeat mode changes only when shuffle is being enabled with allowSwitch set. The player is
     * told the final shuffle state last.
     */
    void setShuffle(boolean enable, boolean allowSwitch) {
        // Pass the call down to browser
        browser.setShuffle(enable);

        // Special case logic needed when user is in Repeat One
        if (enable && allowSwitch) {
            if (browser.getRepeatMode() == RepeatMode.REPEAT_ONE) {
                // Switch the mode to Repeat All so shuffling moves on to other tracks
                setRepeatMode(RepeatMode.REPEAT_ALL);
            }
        }

        // Tell the player the shuffle state for local media
        player.setShuffleMode(PlayerTypes.MusicService.LOCAL_MEDIA, enable);
    }

    boolean isShuffling() {
        return browser.isShuffling();
    }

    /**
     * The queue is updated before the player, so both end with the same mode.
     */
    private void setRepeatMode(RepeatMode mode) {
        // Pass the call down to browser and then to the player
        browser.setRepeatMode(mode);

        player.setRepeatMode(PlayerTypes.MusicService.LOCAL_MEDIA, mode);
    }

    /**
     * The cycle runs REPEAT_OFF, then REPEAT_ALL, then REPEAT_ONE, then back to REPEAT_OFF.
     */
    void cycleRepeatMode() {
        // Using the current mode, determine what to change to
        switch (getRepeatMode()) {
            case REPEAT_OFF:
                setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
            case REPEAT_ONE:
                setRepeatMode(RepeatMode.REPEAT_OFF);
                break;
            case REPEAT_ALL:
                setRepeatMode(RepeatMode.REPEAT_ONE);

                // Special case logic needed when user is shuffling
                if (isShuffling()) {
                    // Here allowSwitch is false, so turning shuffle off cannot change the repeat
                    // mode that was just set.
                    setShuffle(false, false);
                }
                break;
            default:
                break;
        }
    }

    RepeatMode getRepeatMode() {
        return browser.getRepeatMode();
    }

    PlayerTypes.PlayerError playByIndex(int index, SpeakerEnums.ZoneLayout zone) {
        PlayQueueResult error = browser.playIndex(index, zone);
        return toPlayerError(error);
    }

    List<MediaItem> getNowPlayingList() {
        return browser.getQueue();
    }

    int getQueueSize() {
        return browser.getCurrentIndex();
    }

    PlayQueueResult playTrack(MediaItem track, SpeakerEnums.ZoneLayout zone) {
        return browser.playTrack(track, zone);
    }

    PlayQueueResult enqueueTrack(MediaItem track, SpeakerEnums.ZoneLayout zone) {
        return browser.enqueue(track, zone);
    }

    PlayQueueResult insertTrack(MediaItem track, int index, SpeakerEnums.ZoneLayout zone) {
        return browser.insert(track, index, zone);
    }

    Pair<MediaItem, Boolean> getTrackAt(int index, SpeakerEnums.ZoneLayout zone) {
        return browser.getTrack(index, zone);
    }

    void moveQueueItem(int fromPosition, int toPosition) {
        browser.move(fromPosition, toPosition);
    }

    void setFilter(String key, String value) {
        browser.setFilter(key, value);
    }

    @Override
    public PlayQueueResult playItem(MediaItem track, SpeakerEnums.ZoneLayout zone) {
        PlayerTypes.PlayerError error = player.loadMedia(track, zone);
        return toBrowserError(error);
    }

    @Override
    public void stop(SpeakerEnums.ZoneLayout zone) {
        player.clearZone(zone);
    }

    @Override
    public int getElapsedTime(SpeakerEnums.ZoneLayout zone) {
        return player.getElapsedTime(zone);
    }

    @Override
    public boolean isActive(SpeakerEnums.ZoneLayout zone) {
        // A prepared zone counts as active even before playback starts.
        return player.isActive(zone) || player.isPrepared(zone);
    }

    @Override
    public boolean isCurrentService(SpeakerEnums.ZoneLayout zone) {
        return player.getMediaType(zone) == PlayerTypes.MusicService.LOCAL_MEDIA;
    }

    @Override
    public boolean isStopped(SpeakerEnums.ZoneLayout zone) {
        return player.isAvailable(zone);
    }

    // Build the selection string matching the supported file extensions
    private String buildSelection(MediaCategory type) {
        // The String that will be returned by this method
        String finalSelection = "";

        // Switch statement used to determine the correct selection values
        switch (type) {
            case SONGS:
                String[] selectionArgs = getSelectionArgs(MediaCategory.SONGS);

                if (selectionArgs != null) {
                    int numberOfArgs = selectionArgs.length;

                    // Add one condition for each argument
                    for (int i = 0; i < numberOfArgs; i++) {
                        // Each selection argument gets one "_data like ?" and the conditions are
                        // joined with OR. With the six SONGS extensions this gives six
                        // placeholders and five ORs, matching getSelectionArgs. Both are built
                        // from the same array, so adding an extension needs only a change there.
                        // SQLite's LIKE ignores ASCII case, so ".MP3" paths also match.
                        finalSelection += "_data like ? ";

                        // Break up the arguments with an 'OR'
                        if (i < (numberOfArgs - 1)) {
                            finalSelection += "OR ";
                        }
                    }
                }
                break;
            default:
                // Other categories get a null selection, which applies no filter.
                finalSelection = null;
                break;
        }

        return finalSelection;
    }

    // Get the selection arguments (supported file extensions) for the given category
    private String[] getSelectionArgs(MediaCategory type) {
        // The strings that will be returned by this method
        String[] finalSelectionArgs;

        // Switch statement used to determine the correct selection values
        switch (type) {
            case SONGS:
                // Only paths ending in one of these extensions reach the songs and podcasts lists.
                // The by-album, by-artist, by-genre, by-folder and search queries do not apply
                // this filter.
                finalSelectionArgs = new String[]{"%.wav", "%.mp3", "%.m4a", "%.aac", "%.flac", "%.asf"};
                break;
            default:
                finalSelectionArgs = null;
                break;
        }

        return finalSelectionArgs;
    }

    private String getSortOrder(MediaCategory type) {
        // The String that will be modified depending on what type of data is being queried for
        String sortOrderValue;

        // Switch statement used to determine whether the List should be sorted by song, artist, album or genre values
        switch (type) {
            case SONGS:
                // COLLATE LOCALIZED sorts by the device locale rather than by plain byte order.
                sortOrderValue = MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC";
                break;
            case ARTISTS:
                sortOrderValue = MediaStore.Audio.Artists.ARTIST + " COLLATE LOCALIZED ASC";
                break;
            case ALBUMS:
                sortOrderValue = MediaStore.Audio.Albums.ALBUM + " COLLATE LOCALIZED ASC";
                break;
            case GENRES:
                sortOrderValue = MediaStore.Audio.Genres.NAME + " COLLATE LOCALIZED ASC";
                break;
            default:
                sortOrderValue = null;
                break;
        }

        return sortOrderValue;
    }
}
