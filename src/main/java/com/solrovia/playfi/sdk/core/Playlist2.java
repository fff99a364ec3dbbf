package com.solrovia.playfi.sdk.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.solrovia.playfi.sdk.controller.MediaItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist of the phone's media store: its id, its name and, once loaded, its songs in play
 * order. Each song carries the playlist's name and id in its genre slots, its member row id as
 * track id and its play order.
 */
public class Playlist2 implements Serializable {

    private long id;
    private String name;
    private ArrayList<MediaItem> songs = new ArrayList<>();

    public Playlist2(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The songs as last loaded. */
    public ArrayList<MediaItem> getSongs() {
        return songs;
    }

    /** Reads the playlist's members from the media store, in play order. */
    void load(Context context) {
        ArrayList<MediaItem> loaded = new ArrayList<>();
        String[] columns = {
                MediaStore.Audio.Playlists.Members._ID,
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.ARTIST_ID,
                MediaStore.Audio.Playlists.Members.ALBUM,
                MediaStore.Audio.Playlists.Members.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.DATA};
        Cursor cursor = context.getContentResolver().query(membersUri(), columns, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                loaded.add(new MediaItem(name, String.valueOf(id), cursor.getString(4), cursor.getString(5),
                        cursor.getString(6), cursor.getString(7), null, cursor.getLong(1),
                        cursor.getString(3), cursor.getString(8), cursor.getLong(0), cursor.getInt(2)));
            }
            cursor.close();
        }
        songs = loaded;
    }

    /** How many songs the playlist holds now (its callers read it as the playlist's size). */
    int clear(Context context) {
        load(context);
        return songs.size();
    }

    private Uri membersUri() {
        return MediaStore.Audio.Playlists.Members.getContentUri("external", id);
    }
}
