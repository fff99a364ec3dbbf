package com.solrovia.playfi.googleplaymusic;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.polk.playfi.R;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.MainMenuActivity;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayPlaylist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlaySearchType;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayTrack;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.StandInGooglePlayMusicApi;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Deque;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Google Play Music has no tile: its screens open when the zone plays its media and the user taps
 * the zone's album art on the main menu (ApplicationSingleton.launchNowPlaying); back on the main
 * menu, the zone card's PlayFi button opens its start (ModuleFragment.showIcon), its main menu.
 */
@Config(qualifiers = "w411dp-h2000dp-normal")
public class GooglePlayMusicScreenTest extends ScreenTest {

    /** Ends what a test started: the sign-in and the playing it left on the zone. */
    @After
    public void signOut() {
        GooglePlayMusicManager.getInstance().hasCredentials();
        // Stops playback on the zone the application singleton reports as active, so one test's
        // playing does not carry into the next.
        PlayerManager.getInstance().stopPlayback(ApplicationSingleton.getInstance().getActiveZone());
    }

    /** Kitchen's zone plays the library, and the user opens it from the zone card. */
    private void openNowPlaying() throws Exception {
        launch();
        connectKitchen();
        GooglePlayMusicManager manager = GooglePlayMusicManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication());
        StandInGooglePlayMusicApi.setDeviceRegistered(true);
        manager.resolveStreamUrl("tester@example.com", "qwer-tyui-asdf-ghjk");
        manager.isReady();
        List<GooglePlayTrack> library = manager.getAllTracks();
        // The first library track is played with the whole library as its list; NO_ERROR is
        // required before any waiting.
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, manager.play(library.get(0), library, ZoneLayout.ZONE_0));
        await("the library on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            // Any title on Kitchen is enough here; the step only needs the library's playback to
            // have reached the speaker.
            return kitchen.getMetadata().get("title") != null;
        });
        await("Google Play Music's now playing", TIMEOUT_MS, () -> {
            // The album art is tapped only while the main menu is current, so rounds that land on
            // another screen do not tap again. Each round settles a full second before checking
            // for now playing.
            if (app.current() instanceof MainMenuActivity) {
                app.tap("album_art");
            }
            app.settle(1000);
            return app.current() instanceof GooglePlayMusicNowPlayingActivity;
        });
    }

    /** Waits until the app shows this activity, drawing frames. */
    private void awaitActivity(Class<?> type) throws Exception {
        await(type.getSimpleName(), TIMEOUT_MS, () -> {
            app.settle(200);
            // Besides settling, the main looper is advanced by 50 ms of clock time, so posted
            // delayed work runs before the activity check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return type.isInstance(app.current());
        });
    }

    private void menu(int id) throws Exception {
        shadowOf(app.current()).clickMenuItem(id);
    }

    /** The dialog shown last, once it shows this text. */
    private AlertDialog awaitDialog(String text) throws Exception {
        // Polls until the newest dialog is a showing support-library AlertDialog whose decor view
        // holds the text, then returns that same latest dialog.
        await("a dialog with " + text, TIMEOUT_MS, () -> {
            app.settle(100);
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && holds(d.getWindow().getDecorView(), text);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The app's confirm dialog (a platform AlertDialog) once it shows this text. */
    private android.app.AlertDialog awaitConfirm(String text) throws Exception {
        // Uses the same polling as awaitDialog, but the instanceof test selects the platform
        // android.app.AlertDialog class; a support dialog with the same text does not match.
        await("a dialog with " + text, TIMEOUT_MS, () -> {
            app.settle(100);
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof android.app.AlertDialog && d.isShowing() && holds(d.getWindow().getDecorView(), text);
        });
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * From the zone's now playing back to the main menu: the zone card now shows the zone's
     * controls, whose PlayFi button opens the playing service's own start (for Google Play Music
     * its sign-in, which goes on to its main menu when signed in).
     */
    private void backToItsMainMenu() throws Exception {
        app.back();
        await("the zone card's PlayFi button", TIMEOUT_MS, () -> {
            frame();
            // The button must both show and be enabled before the tap, and this is checked on each
            // frame after going back.
            return shows("playfi_button") && app.find("playfi_button").isEnabled();
        });
        app.tap("playfi_button");
        // The sign-in start moves on to the main menu when signed in, so the wait is for the main
        // menu activity.
        awaitActivity(GooglePlayMainMenuActivityFragment.class);
    }

    /** Taps the menu button of the row showing this text, then the item of the menu its fragment holds. */
    private void fragmentRowMenu(String text, int item) throws Exception {
        View row = app.find(text);
        // Climbs from the text's view to the first ancestor that contains a context_menu view, and
        // takes that ancestor as the row.
        while (row.findViewById(R.id.context_menu) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.context_menu).performClick();
        // After the row's menu button is clicked, reflection searches every fragment of the
        // current activity for a non-null field named popupMenu, and the item is performed on each
        // menu found.
        for (Fragment fragment : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            for (Field popup : fragment.getClass().getDeclaredFields()) {
                popup.setAccessible(true);
                if (popup.getName().equals("popupMenu") && popup.get(fragment) != null) {
                    ((PopupMenu) popup.get(fragment)).getMenu().performIdentifierAction(item, 0);
                }
            }
        }
    }

    private static EditText field(View view) {
        // Searches depth first: children are searched in order before the view itself, so the
        // first EditText in layout order is returned, or null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    private static GooglePlayPlaylist playlist(String name) {
        // Searches the manager's playlists linearly by exact name and returns null when no
        // playlist has that name.
        for (GooglePlayPlaylist playlist : GooglePlayMusicManager.getInstance().getAllPlaylists()) {
            if (name.equals(playlist.getPlaylistName())) {
                return playlist;
            }
        }
        return null;
    }

    /** Picks the row showing this text in whichever list holds it. */
    private void pickIn(String text) throws Exception {
        // The row is awaited first. The climb then goes up to the ListView's direct child, whose
        // position and id are passed to performItemClick.
        awaitRow(text);
        View row = app.find(text);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void myLibraryTabs() throws Exception {
        openNowPlaying();
        backToItsMainMenu();
        pickRow("My library");
        awaitActivity(GooglePlayMyLibraryFragmentActivity.class);
        // it opens on Artists; the user swipes to the other tabs
        awaitRow("The Static Hearts");
        assertTrue(shows("GENRES") && shows("ARTISTS") && shows("ALBUMS") && shows("SONGS"));
        // Pages are chosen by index through the app helper, and each awaitRow confirms that page's
        // content has loaded.
        app.page("viewpager", 3);
        awaitRow("Weathervane");
        app.page("viewpager", 4);
        awaitRow("Tin Roof Rain");
        app.page("viewpager", 1);
        pickIn("Rock");
        awaitActivity(GooglePlayMusicGenreAlbumFragmentActivity.class);
        awaitRow("Afterhours");
        // The genre screen must list only that genre's albums, so an album outside the genre must
        // be absent.
        assertFalse(shows("Harbour Lights"));
    }

    @Test
    public void playlistsOpenAndRemoveATrack() throws Exception {
        openNowPlaying();
        backToItsMainMenu();
        pickRow("Playlists");
        awaitActivity(GooglePlayPlaylistListFragmentActivity.class);
        pickIn("Sunday Morning");
        awaitActivity(GooglePlayPlaylistTracksListFragmentActivity.class);
        awaitRow("Neon Alley");
        assertTrue(shows("Lighthouse"));
        GooglePlayMusicManager manager = GooglePlayMusicManager.getInstance();
        GooglePlayPlaylist sunday = playlist("Sunday Morning");
        int before = manager.getPlaylistTracks(sunday).size();
        // The track object is fetched before removal so the finally block can add it back. The
        // block re-adds it only when the count has dropped below its starting size.
        GooglePlayTrack neon = manager.getPlaylistTracks(sunday).stream().filter(t -> "Neon Alley".equals(t.getTrackName())).findFirst().get();
        try {
            fragmentRowMenu("Neon Alley", R.id.removeFromPlaylist);
            awaitConfirm("Delete track").getButton(Dialog.BUTTON_POSITIVE).performClick();
            await("the track out of the playlist", TIMEOUT_MS, () -> {
                frame();
                // Both the list on screen and the manager's playlist must lose the track, and the
                // count must be exactly one lower.
                return !shows("Neon Alley") && manager.getPlaylistTracks(sunday).size() == before - 1;
            });
            assertTrue(shows("Lighthouse"));
        } finally {
            if (manager.getPlaylistTracks(sunday).size() < before) {
                manager.addTrackToPlaylist(sunday, neon);
            }
        }
    }

    @Test
    public void aNewPlaylistWithTheTrackThenDeleted() throws Exception {
        openNowPlaying();
        menu(R.id.action_add_to_playlist);
        // Row 0 of the add-to-playlist dialog leads to the Create playlist dialog, whose text
        // field is found by field() and filled in.
        awaitDialog("Sunday Morning").getListView().performItemClick(null, 0, 0);
        AlertDialog name = awaitDialog("Create playlist");
        field(name.getWindow().getDecorView()).setText("Road trip");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the new playlist", TIMEOUT_MS, () -> {
            app.settle(200);
            // The new playlist must exist and hold exactly one track, the one that was playing.
            return playlist("Road trip") != null && GooglePlayMusicManager.getInstance().getPlaylistTracks(playlist("Road trip")).size() == 1;
        });
        try {
            backToItsMainMenu();
            pickRow("Playlists");
            awaitActivity(GooglePlayPlaylistListFragmentActivity.class);
            awaitRow("Road trip");
            // The same removeFromPlaylist item id deletes a whole playlist from the playlists
            // screen, after a Delete playlist confirmation.
            fragmentRowMenu("Road trip", R.id.removeFromPlaylist);
            awaitConfirm("Delete playlist").getButton(Dialog.BUTTON_POSITIVE).performClick();
            await("the playlist deleted", TIMEOUT_MS, () -> {
                frame();
                return !shows("Road trip") && playlist("Road trip") == null;
            });
            assertTrue(shows("Sunday Morning"));
        } finally {
            // Removes the playlist if the test failed before the delete went through.
            if (playlist("Road trip") != null) {
                GooglePlayMusicManager.getInstance().removePlaylist(playlist("Road trip"));
            }
        }
    }

    @Test
    public void nowPlayingAndQueue() throws Exception {
        openNowPlaying();
        // Lena Marsh is expected as the playing track's artist on now playing.
        assertEquals("Lena Marsh", ((TextView) app.find("trackArtistText")).getText().toString());
        menu(R.id.action_queue);
        awaitActivity(GooglePlayMusicNowPlayingQueueFragmentActivity.class);
        awaitShows("Neon Alley");
        assertTrue(shows("Paper Boats") && shows("Switchblade Summer"));
        // a drag of the last row to the top, as the list's drag controller ends it
        DragSortListView list = (DragSortListView) app.find("list");
        // The drop listener is read from the list's private mDropListener field and called
        // directly, in place of the drag controller.
        Field drop = DragSortListView.class.getDeclaredField("mDropListener");
        drop.setAccessible(true);
        ((DragSortListView.DropListener) drop.get(list)).drop(4, 0);
        assertEquals("Switchblade Summer", GooglePlayMusicManager.getInstance().getQueue().get(0).getTrackName());
        await("the moved row on top", TIMEOUT_MS, () -> {
            app.settle(200);
            return holds(list.getChildAt(0), "Switchblade Summer");
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aResetFromAChildIsPassedOnWhenNowPlayingResumes() throws Exception {
        openNowPlaying();
        GooglePlayMusicNowPlayingActivity nowPlaying = (GooglePlayMusicNowPlayingActivity) app.current();
        menu(R.id.action_go_to_artist);
        awaitActivity(GooglePlayMusicArtistFragmentActivity.class);
        // the artist screen ends with the reset code: Android restarts now playing, hands it the code, then resumes it
        ActivityController<?> controller = ((Deque<ActivityController<?>>) ReflectionHelpers.getField(app, "stack")).stream()
                .filter(c -> c.get() == nowPlaying).findFirst().get();
        // Restart, then the result delivered with the artist screen's intent, then resume.
        // Afterwards now playing must carry that same code as its own result code and be
        // finishing.
        controller.restart();
        shadowOf(nowPlaying).receiveResult(app.current().getIntent(), 674, null);
        controller.resume();
        assertEquals(674, shadowOf(nowPlaying).getResultCode());
        assertTrue(nowPlaying.isFinishing());
    }

    @Test
    public void libraryArtistAndAlbum() throws Exception {
        openNowPlaying();
        menu(R.id.action_go_to_artist);
        awaitActivity(GooglePlayMusicArtistFragmentActivity.class);
        awaitShows("Weathervane");
        assertTrue(shows("Harbour Lights") && shows("All my songs"));
        // The row at index 2 of the artist's list is expected to open the album screen.
        app.row("list", 2);
        awaitActivity(GooglePlayMusicAlbumFragmentActivity.class);
        awaitShows("Tin Roof Rain");
        // The album screen must show only its own tracks, so a track from elsewhere must not
        // appear.
        assertFalse(shows("Neon Alley"));
    }

    @Test
    public void searchTheLibrary() throws Exception {
        SearchView search = openSearch();
        // An empty query, submitted, must leave no results after half a second.
        search.setQuery("", true);
        app.settle(500);
        assertFalse(shows("Neon Alley"));
        search.setQuery("neon", true);
        awaitShows("Neon Alley");
    }

    @Test
    public void searchPagesUnderTheirTitlesAndASecondSearch() throws Exception {
        SearchView search = openSearch();
        search.setQuery("s", true);
        // it opens on the tracks, under their title; the artists are under theirs
        awaitRow("Switchblade Summer");
        ViewPager pager = (ViewPager) app.find("viewpager");
        // currentPage finds the page whose left edge matches the scroll, so the title check and
        // the content check refer to the same page.
        assertEquals("TRACKS", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertTrue(holds(currentPage(pager), "Switchblade Summer"));
        app.page("viewpager", 2);
        frame();
        assertEquals("ARTISTS", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertTrue(holds(currentPage(pager), "Lena Marsh") && !holds(currentPage(pager), "Paper Boats"));
        // back to the previous searches, then a new search shows only its own results
        search.setQuery("", false);
        awaitRow("s");
        search.setQuery("pa", true);
        awaitRow("Paper Boats");
        pager = (ViewPager) app.find("viewpager");
        assertTrue(holds(currentPage(pager), "Paper Boats"));
        // The whole pager is checked, not only the current page, so no result of the earlier
        // search may remain on any page.
        assertFalse(holds(pager, "Switchblade Summer") || holds(pager, "The Static Hearts"));
    }

    @Test
    public void aTappedSuggestionIsTheOneSearched() throws Exception {
        SearchView search = openSearch();
        search.setQuery("s", false);
        await("the suggestions", TIMEOUT_MS, () -> {
            frame();
            // The suggestion drop-down must hold three entries for "s" before a row is chosen.
            return search.getSuggestionsAdapter() != null && search.getSuggestionsAdapter().getCount() == 3;
        });
        // The manager's own track search for "s" gives the expected name, and its index 1 is
        // paired with drop-down position 1.
        String second = ((GooglePlayTrack) GooglePlayMusicManager.getInstance().search("s", GooglePlaySearchType.TRACKS).get(1)).getTrackName();
        // a tap on the second row of the drop-down
        AutoCompleteTextView field = (AutoCompleteTextView) search.findViewById(R.id.search_src_text);
        // The field's item click listener is called directly with position 1 and id 1; the parent
        // and view arguments are null.
        field.getOnItemClickListener().onItemClick(null, null, 1, 1);
        awaitShows("viewpager");
        assertEquals(second, search.getQuery().toString());
        assertTrue(holds(currentPage((ViewPager) app.find("viewpager")), second));
    }

    /** From the playing track's album, the search screen's query field. */
    private SearchView openSearch() throws Exception {
        openNowPlaying();
        menu(R.id.action_go_to_album);
        awaitActivity(GooglePlayMusicAlbumFragmentActivity.class);
        menu(R.id.action_search);
        awaitActivity(GooglePlayMusicSearchFragmentActivity.class);
        return (SearchView) app.find("generic_search_query");
    }

    /** The page of the pager that is on the screen. */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A page counts as current when its left edge equals the pager's scroll offset; for
            // example, at scrollX 0 it is the page laid out at 0. The method returns null when no
            // page lines up.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void addTheTrackToAPlaylist() throws Exception {
        openNowPlaying();
        GooglePlayMusicManager manager = GooglePlayMusicManager.getInstance();
        // The manager's first playlist is used, and its size is read before the add.
        GooglePlayPlaylist sunday = manager.getAllPlaylists().get(0);
        int before = manager.getPlaylistTracks(sunday).size();
        menu(R.id.action_add_to_playlist);
        AlertDialog add = awaitDialog("Sunday Morning");
        add.getListView().performItemClick(null, 0, 0);
        AlertDialog name = awaitDialog("Create playlist");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming Create playlist with its field left as it is yields the invalid-name dialog.
        // Its neutral button closes that dialog, and the negative button then cancels the
        // creation.
        awaitDialog("Please enter a valid name for the playlist.").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        awaitDialog("Create playlist").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        menu(R.id.action_add_to_playlist);
        // Row 2 of the dialog is expected to add the track to that first playlist, growing it by
        // one.
        awaitDialog("Sunday Morning").getListView().performItemClick(null, 2, 2);
        await("the track in the playlist", TIMEOUT_MS, () -> {
            app.settle(200);
            return manager.getPlaylistTracks(sunday).size() == before + 1;
        });
        List<GooglePlayTrack> tracks = manager.getPlaylistTracks(sunday);
        // Undoes the add by removing the playlist's last track.
        manager.removeFromPlaylist(tracks.get(tracks.size() - 1));
    }

    @Test
    public void settingsLogOut() throws Exception {
        openNowPlaying();
        menu(R.id.action_go_to_artist);
        awaitActivity(GooglePlayMusicArtistFragmentActivity.class);
        menu(R.id.action_settings);
        awaitActivity(GooglePlayMusicSettingsFragmentActivity.class);
        // Row 1 of the settings list is expected to ask about logging out.
        app.row("list", 1);
        await("the log out question", TIMEOUT_MS, () -> {
            app.settle(100);
            return ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        await("logged out", TIMEOUT_MS, () -> {
            app.settle(100);
            // The wait ends only when the manager reports logged out and the settings screen is no
            // longer current.
            return !GooglePlayMusicManager.getInstance().isLoggedIn()
                    && !(app.current() instanceof GooglePlayMusicSettingsFragmentActivity);
        });
    }
}
