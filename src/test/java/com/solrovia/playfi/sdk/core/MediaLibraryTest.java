/*
 * Reads the phone's music library through QueueManager from rows setUp puts into
 * MediaStoreFixture: two albums by two artists, with three audio files and one text file. The
 * first test checks albums from getDownloaded, artists from getCached and songs from getRemote,
 * each sorted by name, plus album track order and a title search. The second creates, fills,
 * renames and deletes a playlist, checking the counts and ids each call returns.
 */
package com.solrovia.playfi.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.solrovia.playfi.sdk.controller.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The phone's own music library, read from what the run puts into the media store. */
/* The plain Application: the app's own one starts the whole app. */
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {

    private QueueManager library;

    private static void addSong(Application app, String path, String title, String artist, String album, int track) {
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.DATA, path);
        song.put(MediaStore.Audio.Media.TITLE, title);
        song.put(MediaStore.Audio.Media.ARTIST, artist);
        song.put(MediaStore.Audio.Media.ALBUM, album);
        song.put(MediaStore.Audio.Media.TRACK, track);
        song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
    }

    /**
     * Gives song names, or "album/artist" for album and artist items.
     */
    private static List<String> names(List<MediaItem> items, boolean songs) {
        List<String> names = new ArrayList<>();
        for (MediaItem item : items) {
            names.add(songs ? item.getSongName() : item.getAlbumName() + "/" + item.getArtistName());
        }
        return names;
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreFixture.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        // The fixture gives Horizons album id 1 and The Aviators artist id 1; Currents and Mara
        // Quinn get 2.
        addSong(app, "/sdcard/Music/Aviators/Night Drive.mp3", "Night Drive", "The Aviators", "Horizons", 2);
        addSong(app, "/sdcard/Music/Aviators/Blue Sky.mp3", "Blue Sky", "The Aviators", "Horizons", 1);
        addSong(app, "/sdcard/Music/Quinn/Slow River.flac", "Slow River", "Mara Quinn", "Currents", 1);
        // Marked as music like the others, so only its .txt file keeps it out of the songs.
        addSong(app, "/sdcard/Music/Quinn/notes.txt", "notes", "Mara Quinn", "Currents", 2);
        library = QueueManager.getInstance();
        library.init(app);
    }

    @Test
    public void listsAlbumsArtistsAndSongsAndFindsASongByPartOfItsTitle() {
        // Sorted by name: Currents before Horizons.
        List<MediaItem> albums = library.getDownloaded(true);
        assertEquals(2, albums.size());
        assertEquals("Currents", albums.get(0).getAlbumName());
        assertEquals("Horizons", albums.get(1).getAlbumName());

        List<MediaItem> artists = library.getCached(true);
        assertEquals(2, artists.size());
        // Mara Quinn sorts before The Aviators, who have 2 tracks.
        assertEquals("Mara Quinn", artists.get(0).getArtistName());
        assertEquals(2, artists.get(1).getNumberOfTracks());

        // Only audio files count as songs.
        List<String> songs = names(library.getRemote(true), true);
        // Three of the four rows: the .txt file is left out.
        assertEquals(3, songs.size());
        assertEquals("Blue Sky", songs.get(0));
        // Sorted by title: Blue Sky, Night Drive, Slow River.
        assertEquals("Slow River", songs.get(2));

        // The songs of an album come in track order.
        String horizons = albums.get(1).getAlbumId();
        // Blue Sky is track 1 and comes first, though it was inserted after Night Drive.
        assertEquals("Blue Sky", library.getSongsByAlbum(horizons).get(0).getSongName());

        // A part of a word matches: "iver" finds only Slow River.
        List<MediaItem> found = library.searchForTracks("iver");
        assertEquals(1, found.size());
        assertEquals("Slow River", found.get(0).getSongName());
    }

    @Test
    public void aPlaylistIsCreatedFilledRenamedAndDeleted() {
        // Asking for a name that is not there creates the playlist and returns its id.
        int id = library.indexOfPlaylistName("Road Trip");
        assertTrue(id > 0);
        // The same name in other case gives -2, and no second playlist is made.
        assertEquals(-2, library.indexOfPlaylistName("road trip"));
        Playlist2 playlist = library.getPlaylists().get(0);
        assertEquals("Road Trip", playlist.getName());

        List<MediaItem> songs = library.getRemote(true);
        // 1 for a song added, -1 for the same song again; adding all three then adds only the 2
        // not already there.
        assertEquals(1, library.addToPlaylist(playlist, songs.get(0)));
        assertEquals(-1, library.addToPlaylist(playlist, songs.get(0)));
        assertEquals(2, library.addAllToPlaylist(playlist, songs));

        // Renaming gives the playlist a new id and updates the object's name.
        int newId = library.renamePlaylist(playlist, "Long Drive");
        assertTrue(newId > 0 && newId != id);
        assertEquals("Long Drive", playlist.getName());
        assertEquals(1, library.getPlaylists().size());
        // After addPlaylist the object holds its three members, Blue Sky first as the song added
        // first.
        library.addPlaylist(playlist);
        assertEquals(3, playlist.getSongs().size());
        assertEquals("Blue Sky", playlist.getSongs().get(0).getSongName());

        // 1 is the playlist deleted.
        assertEquals(1, library.removePlaylist(playlist));
        assertTrue(library.getPlaylists().isEmpty());
    }
}
