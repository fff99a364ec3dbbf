/*
 * Fixed column projections for MediaStore audio queries on albums, artists, songs and genres. When
 * an array is passed as a query projection, the cursor's column indexes follow its order, so
 * reading a column by index depends on where it sits here.
 */
package com.solrovia.playfi.sdk.core;

import android.provider.MediaStore;

/**
 * The MediaStore columns the library reads for each kind of query.
 */
final class ChannelCategory {

    static final String[] ALBUM_COLUMNS = new String[]{
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Albums.ALBUM_ART
    };

    static final String[] ARTIST_COLUMNS = new String[]{
            MediaStore.Audio.Artists._ID,
            MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS
    };

    /**
     * Queries on the general audio media table read this projection: DATA is the file path, and
     * the IS_MUSIC and IS_PODCAST flags come back with every song row.
     */
    static final String[] SONG_COLUMNS = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.IS_PODCAST
    };

    static final String[] GENRE_COLUMNS = new String[]{
            MediaStore.Audio.Genres._ID,
            MediaStore.Audio.Genres.NAME
    };

    /**
     * Private so the class is never instantiated, and only its static arrays are used.
     */
    private ChannelCategory() {
    }
}
