/*
 * Tests the phone-music browser against a Robolectric media store seeded before each test with
 * three music tracks (Gamma in the Echoes folder), a Jazz genre holding Gamma, and one podcast
 * episode. Tests open the Music service, move between the category pages, pick rows or open their
 * context menus, and check the titles on screen or the title the Kitchen speaker reports. The
 * helpers menu, pick and rowOf climb from a shown text to its ListView row and act on it as a user
 * would; menu also searches popup windows for the item to tap. After each test zone 0 is cleared
 * and the player manager reset.
 */
package com.solrovia.playfi.mediabrowser.ui;

import static com.solrovia.playfi.TestSupport.await;
import static com.solrovia.playfi.TestSupport.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.core.MediaStoreFixture;
import com.solrovia.playfi.sdk.player.PlayerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The phone's music (the "Music" tile): its media store browsed, played on Kitchen, playlists. */
public class MediaBrowserScreenTest extends ScreenTest {
    /**
     * The Echoes folder under the temp directory, kept so browseTheLibrary can look for its name
     * on the folders page.
     */
    private File folder;

    @Before
    public void songsOnThePhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers MediaStoreFixture for the media authority, so the inserts below and the
        // screens' queries use the same store.
        Robolectric.setupContentProvider(MediaStoreFixture.class, "media");
        // the user allowed the app the phone's storage
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A fresh temp directory per test; wav writes the files whose paths go into each row's
        // DATA column.
        File dir = Files.createTempDirectory("music").toFile();
        folder = new File(dir, "Echoes");
        folder.mkdir();
        // Alpha, Beta and Gamma are inserted in this order; playASong and the queue tests rely on
        // the list order Alpha, Beta, Gamma.
        song(app, wav(dir, "Alpha.wav", 5), "Alpha", "The Testers", "Loops");
        song(app, wav(dir, "Beta.wav", 2), "Beta", "The Testers", "Loops");
        Uri gamma = song(app, wav(folder, "Gamma.wav", 2), "Gamma", "Other Band", "Echoes");
        // A Jazz genre row, then a member row linking Gamma's id to it, gives the genres page one
        // entry.
        ContentValues jazz = new ContentValues();
        jazz.put(MediaStore.Audio.Genres.NAME, "Jazz");
        Uri genre = app.getContentResolver().insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, jazz);
        ContentValues member = new ContentValues();
        member.put(MediaStore.Audio.Genres.Members.AUDIO_ID, ContentUris.parseId(gamma));
        app.getContentResolver().insert(MediaStore.Audio.Genres.Members.getContentUri("external", ContentUris.parseId(genre)), member);
        // Episode One has IS_MUSIC 0 and IS_PODCAST 1, so it is expected on the podcasts page, not
        // among the songs.
        ContentValues episode = new ContentValues();
        episode.put(MediaStore.Audio.Media.DATA, wav(dir, "Episode.wav", 2).getPath());
        episode.put(MediaStore.Audio.Media.TITLE, "Episode One");
        episode.put(MediaStore.Audio.Media.ARTIST, "Talk Show");
        episode.put(MediaStore.Audio.Media.ALBUM, "Talk Show");
        episode.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        episode.put(MediaStore.Audio.Media.IS_PODCAST, 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, episode);
    }

    @Test
    public void browseTheLibrary() throws Exception {
        openService("Music", MediaBrowserActivity.class);
        awaitShows("Gamma");
        assertTrue(shows("Alpha") && shows("Beta"));
        // Pages counted from 0: 0 is the songs page that opens first, 1 artists, 2 albums, 3
        // playlists, 4 genres, 5 podcasts, 6 folders.
        page(1); // artists
        // The Testers have two songs, Alpha and Beta, hence the 2 Songs count.
        awaitShows("2 Songs");
        assertTrue(shows("The Testers") && shows("Other Band"));
        page(2); // albums
        awaitShows("Echoes");
        page(4); // genres
        awaitShows("Jazz");
        page(5); // podcasts
        awaitShows("Episode One");
        page(6); // folders
        awaitShows(folder.getName());
    }

    @Test
    public void playASong() throws Exception {
        openService("Music", MediaBrowserActivity.class);
        awaitShows("Beta");
        // Picking Beta plays it; Previous must then go to Alpha, the row before it.
        pick("Beta");
        await("Beta on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Beta".equals(kitchen.getMetadata().get("title"));
        });
        awaitShows("action_queue"); // now playing
        awaitEnabled("Previous");
        app.tap("Previous"); // the song before Beta
        await("Alpha on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Alpha".equals(kitchen.getMetadata().get("title"));
        });
    }

    @Test
    public void shuffleTheSongs() throws Exception {
        openService("Music", MediaBrowserActivity.class);
        awaitShows("Gamma");
        // Shuffle is a row in the song list; the track it plays is random, so only membership in
        // the three songs is checked.
        pick("Shuffle");
        await("a song on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return kitchen.getMetadata().get("title") != null;
        });
        // Episode One is left out of the accepted set, so a podcast played here fails.
        assertTrue(java.util.Arrays.asList("Alpha", "Beta", "Gamma").contains(kitchen.getMetadata().get("title")));
        awaitShows("action_queue"); // now playing
    }

    @Test
    public void queueASongNext() throws Exception {
        openService("Music", MediaBrowserActivity.class);
        awaitShows("Alpha");
        pick("Alpha");
        await("Alpha on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Alpha".equals(kitchen.getMetadata().get("title"));
        });
        app.back(); // from now playing to the songs
        awaitShows("Gamma");
        // Next on Gamma puts it right after the playing Alpha; the wait ends when Alpha stops, and
        // the title must then be Gamma rather than Beta.
        menu("Gamma", "Next");
        await("the next song on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return !"Alpha".equals(kitchen.getMetadata().get("title"));
        });
        assertEquals("Gamma", kitchen.getMetadata().get("title"));
    }

    @Test
    public void queueASongLast() throws Exception {
        openService("Music", MediaBrowserActivity.class);
        awaitShows("Alpha");
        pick("Alpha"); // the queue: Alpha, Beta, Gamma
        await("Alpha on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Alpha".equals(kitchen.getMetadata().get("title"));
        });
        app.back(); // from now playing to the songs
        awaitShows("Gamma");
        // Adding Beta at the end makes the queue Alpha, Beta, Gamma, Beta; Kitchen must reach
        // Gamma and then Beta again.
        menu("Beta", "Add to queue");
        await("Gamma on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Gamma".equals(kitchen.getMetadata().get("title"));
        });
        await("Beta again after Gamma", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Beta".equals(kitchen.getMetadata().get("title"));
        });
    }

    @Test
    public void editAPlaylistsSongs() throws Exception {
        // Mix is inserted before the screen opens, so the add-to-playlist dialog lists it.
        ContentValues playlist = new ContentValues();
        playlist.put(MediaStore.Audio.Playlists.NAME, "Mix");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
        openService("Music", MediaBrowserActivity.class);
        awaitShows("Gamma");
        for (String song : new String[]{"Alpha", "Beta", "Gamma"}) {
            // In the dialog that opens, item 1 is Mix and item 0 is Create new playlist, as
            // createAPlaylistAnEmptyNameRefused uses.
            menu(song, "Add to playlist");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // Mix
            app.settle(300);
        }
        page(3); // playlists
        awaitShows("Mix");
        pick("Mix");
        await("the playlist's songs", TIMEOUT_MS, () -> {
            app.settle(100);
            // PLAYLISTS disappearing shows the pager has been left for the playlist's own list.
            return !shows("PLAYLISTS") && shows("Beta");
        });
        shadowOf(app.current()).clickMenuItem(com.polk.playfi.R.id.playlist_edit);
        awaitShows("delete_button");
        // Climbs from the Beta text to the direct ListView child, the row holding that row's
        // delete button.
        View beta = app.find("Beta");
        while (!(beta.getParent() instanceof ListView)) {
            beta = (View) beta.getParent();
        }
        beta.findViewById(com.polk.playfi.R.id.delete_button).performClick(); // asks to delete the song
        app.settle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("Beta taken out", TIMEOUT_MS, () -> {
            app.settle(100);
            return !shows("Beta") && shows("Alpha") && shows("Gamma");
        });
        // rowOf gives list positions; Gamma's row is dragged onto Alpha's, and after leaving edit
        // mode Gamma must come before Alpha with Beta still gone.
        app.drag("list", rowOf("Gamma"), rowOf("Alpha")); // Gamma dragged to the top
        app.back();
        awaitShows("Gamma");
        assertTrue(texts().indexOf("Gamma") < texts().indexOf("Alpha") && !shows("Beta"));
    }

    @Test
    public void swipeASongFromTheQueue() throws Exception {
        openService("Music", MediaBrowserActivity.class);
        awaitShows("Alpha");
        pick("Alpha"); // the queue: Alpha, Beta, Gamma
        awaitShows("action_queue"); // now playing
        // action_queue opens the queue list from now playing.
        app.tap("action_queue");
        awaitRow("Gamma");
        // A swipe removes Gamma at once and offers Undo; tapping Undo must bring it back.
        app.swipe("list", rowOf("Gamma"));
        app.settle(300);
        assertTrue(shows("Undo") && !shows("Gamma") && shows("Beta"));
        app.tap("Undo");
        awaitShows("Gamma");
    }

    @Test
    public void searchTheLibrary() throws Exception {
        openService("Music", MediaBrowserActivity.class);
        awaitShows("Gamma");
        shadowOf(app.current()).clickMenuItem(com.polk.playfi.R.id.action_search); // from the overflow menu
        awaitShows("search_src_text");
        // gam matches only Gamma, whose second line joins artist and album with a slash.
        app.type("search_src_text", "gam");
        awaitShows("Other Band / Echoes");
        assertTrue(shows("Gamma") && !shows("Alpha") && !shows("Beta"));
    }

    @Test
    public void createAPlaylistAnEmptyNameRefused() throws Exception {
        openService("Music", MediaBrowserActivity.class);
        awaitShows("Alpha");
        menu("Alpha", "Add to playlist");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0); // Create new playlist
        app.settle(300);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with the name field empty opens a dialog whose message is the
        // Playlist_name_invalid string.
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(300);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.current().getString(com.polk.playfi.R.string.Playlist_name_invalid),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // OK: the name again
        app.settle(300);
        name = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name dialog has reopened; its first EditText gets the new name.
        find(name.getWindow().getDecorView(), EditText.class).setText("Road Trip");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page(3); // playlists
        awaitShows("Road Trip");
    }

    @Test
    public void renameAndDeleteAPlaylist() throws Exception {
        ContentValues playlist = new ContentValues();
        playlist.put(MediaStore.Audio.Playlists.NAME, "Road Trip");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
        openService("Music", MediaBrowserActivity.class);
        page(3); // playlists
        awaitShows("Road Trip");
        // Rename opens a dialog with an EditText; its positive button applies the new name, and
        // the old one must be gone.
        menu("Road Trip", "Rename");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        find(rename.getWindow().getDecorView(), EditText.class).setText("Night Drive");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitShows("Night Drive");
        assertTrue(!shows("Road Trip"));
        menu("Night Drive", "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delete asks first; the wait ends once the row leaves the list.
        await("the playlist gone", TIMEOUT_MS, () -> {
            app.settle(100);
            return !shows("Night Drive");
        });
    }

    @Test
    public void pickTheOpusComplexity() throws Exception {
        openService("Music", MediaBrowserActivity.class);
        awaitShows("Gamma");
        app.openMenu();
        app.settle(200);
        app.tap("Opus encoding complexity");
        awaitRow("4"); // the levels, 1 to 10
        // Picking level 4, then reopening the same menu item, must show 4 as the current
        // complexity.
        app.tap("4");
        app.settle(300);
        app.openMenu();
        app.settle(200);
        app.tap("Opus encoding complexity");
        awaitShows("Current complexity: 4");
        app.back(); // the dialog closes, the songs stay
        app.settle(300);
        assertTrue(!shows("Current complexity: 4") && app.current() instanceof MediaBrowserActivity && shows("Gamma"));
    }

    @After
    public void stopPlaying() {
        // Clears zone 0 and resets the player manager, so one test's queue does not reach the
        // next.
        PlayerManager.getInstance().clearZone(ZoneLayout.ZONE_0);
        PlayerManager.getInstance().reset();
    }

    /** Taps the row's menu button, then the item with this title in the menu that opens. */
    @SuppressWarnings("unchecked")
    private void menu(String row, String title) throws Exception {
        // Climbs to the row that is a direct child of its ListView, since the context_menu button
        // is looked up inside that row.
        View view = app.find(row);
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        view.findViewById(com.polk.playfi.R.id.context_menu).performClick();
        app.settle(300);
        // The menu opens in its own window, so every window view is read through
        // WindowManagerGlobal.getWindowViews by reflection; the activity's own decor view is
        // skipped so the song list is never matched.
        for (View window : (List<View>) WindowManagerGlobal.class.getMethod("getWindowViews").invoke(WindowManagerGlobal.getInstance())) {
            ListView items = window == app.current().getWindow().getDecorView() ? null : find(window, ListView.class);
            // Each row's first TextView is compared with contentEquals, since getText returns a
            // CharSequence.
            for (int i = 0; items != null && i < items.getChildCount(); i++) {
                TextView text = find(items.getChildAt(i), TextView.class);
                if (text != null && title.contentEquals(text.getText())) {
                    items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                    app.settle(300);
                    return;
                }
            }
        }
        // Reached when no window has an item with this title, failing the test.
        throw new AssertionError("no menu item " + title);
    }

    /** The first view of this type in the tree. */
    private static <V extends View> V find(View view, Class<V> type) {
        // Depth-first, pre-order: the view itself counts first, then its children in index order;
        // a view that is not a ViewGroup ends the loop at once, giving null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Swipes the category pager to page n. */
    private void page(int n) throws Exception {
        // app.page is passed n + 1, so page(3), the playlists page, passes 4.
        app.page("viewpager", n + 1);
        app.settle(300);
    }

    /** The position in its list of the row showing this text. */
    private int rowOf(String text) {
        View view = app.find(text);
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        // The row's position in the list's adapter, which drag and swipe take.
        return ((ListView) view.getParent()).getPositionForView(view);
    }

    /** Picks the list row showing this text, as a tap on the row does. */
    private void pick(String text) {
        // Calls performItemClick with the row, its position and its item id, the arguments a real
        // tap hands the list's listener.
        View view = app.find(text);
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        ListView list = (ListView) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    /** A song put in the phone's media store. */
    public static Uri song(Application app, File file, String title, String artist, String album) {
        // IS_MUSIC 1 puts the row among the songs; the returned Uri ends with the new id, which
        // the genre setup reads with parseId.
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.DATA, file.getPath());
        song.put(MediaStore.Audio.Media.TITLE, title);
        song.put(MediaStore.Audio.Media.ARTIST, artist);
        song.put(MediaStore.Audio.Media.ALBUM, album);
        song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        return app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
    }
}
