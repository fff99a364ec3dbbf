/*
 * Robolectric screen tests that drive the Rhapsody activity against StandInRhapsodyApi. They cover
 * sign-in, the main menu's pages, playback on the Kitchen zone, the play queue, playlists, the
 * library, favourites, search history and a station's hourly skip limit. Before each test the SDK
 * is logged out and the stored credentials are cleared, because both outlive a test. After each
 * test the subscription flag is cleared and the active zone is stopped. Tests opt into a paid
 * account with setSubscribed(true) before logIn; anExpiredAccountIsAskedToRenew relies on the flag
 * being off. The helpers locate a row by its text and climb to its ListView to click it, or to
 * open its item menu from the adapter's popupMenu field.
 */
package com.solrovia.playfi.rhapsody.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.polk.playfi.R;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.TestSupport;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrack;
import com.solrovia.playfi.stubs.StandInRhapsodyApi;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Rhapsody's screens: a tall screen, so that a list lays out all its rows. */
@Config(qualifiers = "w360dp-h1600dp")
public class RhapsodyScreenTest extends ScreenTest {

    /** Each test starts signed out, with no saved login (the SDK and the store live for the whole run). */
    @Before
    public void signedOut() {
        // Logs the SDK out first, then clears both saved values, so no session or stored
        // credential carries into the next test.
        RhapsodyService.getInstance().logout();
        PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        store.putString("rhapsody_username", null);
        store.putString("rhapsody_password", null);
    }

    /** Ends what a test started: the subscription it gave and the playing it left on the zone. */
    @After
    public void noSubscription() {
        StandInRhapsodyApi.setSubscribed(false);
        // Stops the active zone so that a track left playing cannot satisfy the next test's
        // metadata checks.
        PlayerManager.getInstance().stopPlayback(ApplicationSingleton.getInstance().getActiveZone());
    }

    /**
     * Fills in the form and taps sign-in without waiting for the result; each caller waits on the
     * screen it expects next.
     */
    private void logIn() throws Exception {
        openService("Rhapsody", RhapsodyActivity.class);
        awaitShows("username_edittext");
        app.type("username_edittext", "tester@example.com");
        app.type("password_edittext", "secret1");
        app.tap("button1");
    }

    @Test
    public void logInShowsTheMainMenu() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        awaitRow("My music");
        assertTrue(shows("Featured") && shows("Settings"));
    }

    /** Show password shows the typed password; the keyboard's Next in the password field signs nobody in. */
    @Test
    public void thePasswordField() throws Exception {
        openService("Rhapsody", RhapsodyActivity.class);
        awaitShows("username_edittext");
        app.type("password_edittext", "secret1");
        app.tap("Show password");
        EditText password = (EditText) app.find("password_edittext");
        // A null transformation method means the password field shows plain text rather than
        // masked characters.
        assertNull(password.getTransformationMethod());
        // One frame after the keyboard's Next, the form must still show and the main menu must
        // not, so that action starts no sign-in.
        password.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        frame();
        assertTrue(shows("username_edittext") && !shows("My music"));
    }

    @Test
    public void anExpiredAccountIsAskedToRenew() throws Exception {
        logIn();
        // With the subscription flag off after the previous test, sign-in ends on the renewal
        // prompt instead of the main menu.
        awaitShows("renew_subscription_button");
    }

    @Test
    public void myMusicAlbums() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("My music");
        pickRow("Albums");
        awaitRow("Harbor Lights");
        assertTrue(shows("Nora Vale"));
    }

    @Test
    public void featuredPostsAndNewReleases() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("Featured");
        awaitRow("Sounds of the Harbor");
        assertTrue(shows("Editors' Picks") && shows("Late Night Radio"));
        // Each back returns to the main menu, so the next pick starts from there.
        app.back();
        pickRow("New releases");
        awaitRow("Harbor Lights");
        assertTrue(shows("Blue Hours"));
        app.back();
        pickRow("Popular");
        awaitRow("TOP ARTISTS");
        assertTrue(shows("Nora Vale"));
    }

    @Test
    public void browseGenres() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("Browse");
        awaitRow("Rock");
        assertTrue(shows("Jazz"));
    }

    @Test
    public void settingsLogOut() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("Settings");
        awaitRow("tester@example.com");
        pickRow("Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitShows("username_edittext");
    }

    @Test
    public void artistPage() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("Browse");
        pickRow("Rock");
        pickRow("Top artists");
        pickRow("Nora Vale");
        awaitRow("All albums");
        pickRow("Related artists");
        awaitRow("The Low Tides");
        assertTrue(shows("Miles Arbor"));
    }

    @Test
    public void playAnAlbumTrack() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("New releases");
        pickRow("Harbor Lights");
        pickRow("Lantern");
        awaitShows("trackTitleText");
        assertEquals("Lantern", ((TextView) app.find("trackTitleText")).getText().toString());
        // The screen can show the title before the speaker reports it, so the zone's metadata is
        // awaited separately.
        TestSupport.await("the track on the speaker", TIMEOUT_MS, () -> "Lantern".equals(kitchen.getMetadata().get("title")));
        // the album's third track, within its first 3 s: Previous plays its second
        awaitEnabled("Previous");
        app.tap("Previous");
        TestSupport.await("Salt Air on the speaker and on screen", TIMEOUT_MS, () -> {
            frame();
            return "Salt Air".equals(kitchen.getMetadata().get("title"))
                    && "Salt Air".equals(((TextView) app.find("trackTitleText")).getText().toString());
        });
    }

    @Test
    public void playlists() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("My music");
        pickRow("Playlists");
        pickRow("Morning Mix");
        awaitRow("First Light");
        assertTrue(shows("Night Ferry"));
    }

    @Test
    public void searchKeepsItsHistory() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("My music");
        awaitRow("Albums");
        shadowOf(app.current()).clickMenuItem(R.id.action_search);
        awaitShows("generic_search_query");
        ((SearchView) app.find("generic_search_query")).setQuery("nora", true);
        frame();
        // Closing search and opening it again must show the earlier query under the history
        // heading.
        app.back();
        frame();
        shadowOf(app.current()).clickMenuItem(R.id.action_search);
        awaitRow("PREVIOUS SEARCHES");
        assertTrue(shows("nora"));
    }

    @Test
    public void aStationStopsSkippingAtTheHourlyLimit() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("Radio");
        pickRow("Rock");
        pickRow("Harbor Radio");
        awaitShows("First Light");
        // a station never goes back: once Next is enabled, Previous stays off and a tap does nothing
        awaitEnabled("Next");
        app.settle(1000);
        // The second of settling gives Previous time to turn on if it were going to, before
        // asserting that it stays off.
        assertFalse(app.find("Previous").isEnabled());
        app.tap("Previous");
        // Next, tapped once it is enabled, goes on through the station: six skips an hour
        for (String track : new String[] {"Paper Walls", "Salt Air", "Slow Static", "Lantern", "First Light", "Paper Walls"}) {
            awaitEnabled("Next");
            app.tap("Next");
            TestSupport.await(track + " on the speaker", TIMEOUT_MS, () -> {
                frame();
                return track.equals(kitchen.getMetadata().get("title")) && shows(track);
            });
        }
        // then Next turns off, and a thumbs down (a skip too) is refused
        TestSupport.await("Next off, thumbs down on", TIMEOUT_MS, () -> {
            frame();
            return !app.find("Next").isEnabled() && app.find("Thumbs down").isEnabled();
        });
        app.tap("Thumbs down");
        awaitShows("Hourly skip limit reached");
        FragmentManager fragments = ((FragmentActivity) app.current()).getSupportFragmentManager();
        assertTrue(fragments.findFragmentByTag("SkipLimitDialogFragment") != null);
        // The refused thumbs down changed nothing: the sixth skip's track is still on the speaker.
        assertEquals("Paper Walls", kitchen.getMetadata().get("title"));
    }

    /** Opens the item menu of the list row showing this text, as a tap on the row's menu icon. */
    private Menu rowMenu(String text) throws Exception {
        // Climbs from the text to the direct child of the ListView and clicks that row's
        // context_menu icon. A list with headers wraps its adapter in a HeaderViewListAdapter, so
        // it is unwrapped to reach the adapter that holds the popupMenu field. The caller acts on
        // the returned menu directly.
        awaitRow(text);
        View row = app.find(text);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.context_menu).performClick();
        Object adapter = ((ListView) row.getParent()).getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return ((PopupMenu) ReflectionHelpers.getField(adapter, "popupMenu")).getMenu();
    }

    /** Picks the row showing this text in the list of the dialog on top. */
    private void pickInADialog(String text) throws Exception {
        // Climbs the same way as rowMenu, then clicks the row through the list; the frame
        // afterwards lets the dialog react before the next step.
        awaitRow(text);
        View row = app.find(text);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        frame();
    }

    /** Waits, drawing frames, until no view shows this text. */
    private void awaitGone(String text) throws Exception {
        // Draws a frame on each check so that removals posted to the main loop are applied before
        // the text is looked for.
        TestSupport.await(text + " gone", TIMEOUT_MS, () -> {
            frame();
            return !shows(text);
        });
    }

    /**
     * Starts Salt Air from the new release's album and returns once the Kitchen zone reports it
     * playing.
     */
    private void playSaltAir() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("New releases");
        pickRow("Harbor Lights");
        pickRow("Salt Air");
        TestSupport.await("the track on the speaker", TIMEOUT_MS, () -> "Salt Air".equals(kitchen.getMetadata().get("title")));
    }

    @Test
    public void theQueueListsAndRemovesTracks() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("New releases");
        pickRow("Harbor Lights");
        awaitRow("Lantern");
        openRowMenu("Lantern"); // a row outside the queue offers no Remove from queue
        assertFalse(menuIds().contains(R.id.removeFromQueue));
        app.back();
        pickRow("Salt Air");
        awaitShows("trackTitleText");
        // the queue opens from now playing once the track plays
        TestSupport.await("playing", TIMEOUT_MS, () -> {
            app.settle(100);
            return PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone());
        });
        // The queue option is reached only after the zone reports active playback.
        shadowOf(app.current()).clickMenuItem(R.id.action_queue);
        awaitRow("First Light");
        assertTrue(shows("Salt Air") && shows("Lantern"));
        rowMenu("Lantern", R.id.removeFromQueue);
        awaitGone("Lantern");
        assertTrue(shows("First Light") && shows("Salt Air"));
        List<String> queue = new ArrayList<>();
        // The SDK's own queue must keep the remaining tracks in their order, not just the screen.
        for (RhapsodyTrack track : RhapsodyService.getInstance().getPlayQueue().getTracks()) {
            queue.add(track.getName());
        }
        assertEquals(Arrays.asList("First Light", "Salt Air"), queue);
        // Removing a track that is not playing leaves the current track playing.
        assertEquals("Salt Air", kitchen.getMetadata().get("title"));
    }

    @Test
    public void aSignInElsewhereEndsThisSession() throws Exception {
        playSaltAir();
        // the same account signs in on another device
        HttpURLConnection other = (HttpURLConnection) new URL(System.getProperty("playfi.rhapsody.url") + "oauth/token").openConnection();
        other.setRequestMethod("POST");
        other.setDoOutput(true);
        other.getOutputStream().write("username=tester%40example.com&password=secret1".getBytes("UTF-8"));
        // A 200 response shows the second sign-in was accepted before the app makes its next
        // request.
        assertEquals(200, other.getResponseCode());
        awaitShows("trackTitleText");
        ArrayList<View> next = new ArrayList<>();
        // Next is found by its content description, not by shown text.
        app.current().getWindow().getDecorView().findViewsWithText(next, "Next", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        next.get(0).performClick();
        // Moves the main looper's clock on by one second so that delayed work from the Next tap
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitShows("Account in use");
    }

    /** A new playlist with an album's track; the track removed, the playlist renamed and deleted. */
    @Test
    public void editAPlaylist() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("New releases");
        pickRow("Harbor Lights");
        // performIdentifierAction runs the item's action as if it had been chosen from the open
        // menu.
        rowMenu("Lantern").performIdentifierAction(R.id.addToPlaylist, 0);
        pickInADialog("Create new playlist");
        app.type("edittext", "Road trip");
        // Confirms the typed name; the two backs that follow return to the main menu.
        pressOk();
        app.back();
        app.back();
        pickRow("My music");
        pickRow("Playlists");
        pickRow("Road trip");
        rowMenu("Lantern").performIdentifierAction(R.id.removeFromPlaylist, 0);
        pressOk();
        // the playlist's last track gone, its page closes
        awaitRow("Morning Mix");
        // Removing the playlist's only track closes its page and reports the removal in a toast.
        assertEquals("Removed Lantern from Road trip", ShadowToast.getTextOfLatestToast());
        rowMenu("Road trip").performIdentifierAction(R.id.renamePlaylist, 0);
        frame();
        app.type("edittext", "Long drive");
        pressOk();
        rowMenu("Long drive").performIdentifierAction(R.id.deletePlaylist, 0);
        pressOk();
        awaitGone("Long drive");
        assertTrue(shows("Morning Mix"));
    }

    /** Presses OK on the dialog that the last step opened. */
    private void pressOk() throws Exception {
        // The frame before the click lets the dialog appear; the frame after lets the click's
        // result post.
        frame();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frame();
    }

    /** A playlist's first track dragged below the second in the playlist editor, then back: opened again, it holds its two tracks in the new order. */
    @Test
    public void reorderAPlaylist() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("My music");
        pickRow("Playlists");
        // Two rounds, each dropping row 0 below row 1: the first puts Night Ferry above First
        // Light, and the second restores the original order.
        for (String[] order : new String[][]{{"Night Ferry", "First Light"}, {"First Light", "Night Ferry"}}) {
            rowMenu("Morning Mix").performIdentifierAction(R.id.editPlaylist, 0);
            awaitRow("Night Ferry");
            // the end of a drag: the first row let go below the second
            DragSortListView list = (DragSortListView) app.find("list");
            ((DragSortListView.DropListener) ReflectionHelpers.getField(list, "mDropListener")).drop(0, 1);
            TestSupport.await(order[0] + " above " + order[1], TIMEOUT_MS, () -> {
                frame();
                List<String> rows = texts();
                // A missing order[1] gives an index of -1 and fails the check, so both rows must
                // show with order[0] above.
                return rows.indexOf(order[0]) >= 0 && rows.indexOf(order[0]) < rows.indexOf(order[1]);
            });
            app.back();
            pickRow("Morning Mix");
            awaitRow(order[0]);
            // retainAll keeps only the two track names, in the order they show on screen.
            List<String> tracks = new ArrayList<>(texts());
            tracks.retainAll(Arrays.asList(order));
            assertEquals(Arrays.asList(order), tracks);
            app.back();
        }
    }

    /** A track, an artist's album and a station added to My library show in My music; removed there, they are gone. */
    @Test
    public void addToAndRemoveFromMyLibrary() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("New releases");
        pickRow("Harbor Lights");
        awaitRow("Lantern");
        rowMenu("Lantern", R.id.addToLibrary);
        awaitToast("Added Lantern to your library");
        app.back();
        app.back();
        pickRow("Browse");
        pickRow("Jazz");
        pickRow("Top artists");
        pickRow("Miles Arbor");
        pickRow("All albums");
        awaitRow("Blue Hours");
        rowMenu("Blue Hours", R.id.addToLibrary);
        awaitToast("Added Blue Hours to your library");
        app.back();
        app.back();
        app.back();
        pickRow("Stations");
        awaitRow("Late Jazz");
        rowMenu("Late Jazz", R.id.addToLibrary);
        awaitToast("Added Late Jazz to your library");
        app.back();
        app.back();
        app.back();
        pickRow("My music");
        // Inside My music the same addToLibrary item removes the entry, as its toast confirms, and
        // the row then disappears from that list.
        for (String[] list : new String[][]{{"Tracks", "Lantern"}, {"Albums", "Blue Hours"}, {"Stations", "Late Jazz"}}) {
            pickRow(list[0]);
            awaitRow(list[1]);
            rowMenu(list[1], R.id.addToLibrary);
            awaitToast("Removed " + list[1] + " from your library");
            awaitGone(list[1]);
            app.back();
        }
    }

    /** A track added to the favourite tracks shows in My music's Favorite tracks; removed there, it is gone. */
    @Test
    public void addToAndRemoveFromFavoriteTracks() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("New releases");
        pickRow("Harbor Lights");
        awaitRow("Lantern");
        rowMenu("Lantern", R.id.addToFavoriteTracks);
        awaitToast("Added Lantern to your favorite tracks");
        app.back();
        app.back();
        pickRow("My music");
        pickRow("Favorite tracks");
        awaitRow("Lantern");
        // On the Favorite tracks page the same menu item removes the track instead of adding it.
        rowMenu("Lantern", R.id.addToFavoriteTracks);
        awaitToast("Removed Lantern from your favorite tracks");
        awaitGone("Lantern");
    }

    @Test
    public void followAStationTrack() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("Radio");
        pickRow("Rock");
        pickRow("Harbor Radio");
        awaitShows("trackTitleText");
        ArrayList<View> up = new ArrayList<>();
        // Thumbs up is found by its content description, and its selected state shows the follow
        // took effect.
        app.current().getWindow().getDecorView().findViewsWithText(up, "Thumbs up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        TestSupport.await("thumbs up shown", TIMEOUT_MS, () -> {
            frame();
            return up.get(0).isSelected();
        });
    }
}
