/*
 * Drives the Qobuz screens end to end under Robolectric. @Before grants the phone-state
 * permission, resets the SDK subscription flag, logs out and clears saved credentials. signIn
 * opens the service from Kitchen's tile and passes the login form. Each test then moves through
 * lists, menus and dialogs, checking the screen, toasts, preferences, QobuzApi state and Kitchen's
 * metadata. Most waits poll with a 100 ms settle between tries until TIMEOUT_MS, through the local
 * await or TestSupport.await. The dialog helpers look only at Robolectric's latest dialog and find
 * its views by type or by text.
 */
package com.solrovia.playfi.qobuz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.polk.playfi.R;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.qobuz.ui.playlists.PlaylistContentsFragment2;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.qobuz.PlayFiQobuzSDKJNI;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Qobuz screens from the tile on Kitchen's connected zone, on the stand-in Qobuz SDK front. */
public class QobuzScreenTest extends ScreenTest {
    /**
     * signIn, logIn and autoLogIn use these credentials; aWrongPasswordIsRefused types a different
     * password to be refused.
     */
    private static final String USER = "listener@example.com";
    private static final String PASSWORD = "qobuz-secret";

    @Before
    public void loggedOut() throws Exception {
        // the user has allowed the phone-state permission that the login screen asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // After clearSubscription, signing in brings up the renewal alert, as
        // forgotPasswordAndSubscribeLinks expects. Tests that call setSubscription(false) get no
        // such alert, as logIn checks.
        PlayFiQobuzSDKJNI.clearSubscription();
        QobuzApi.getInstance().logout();
        PreferenceStore prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        // The saved credentials are cleared because, once stored, they sign the user in without
        // the form, as autoLogIn shows.
        prefs.putString("qobuz_username", null);
        prefs.putString("qobuz_password", null);
    }

    @Test
    public void searchWithHistory() throws Exception {
        signIn();
        app.openMenu();
        app.settle(200);
        assertEquals(1, app.menu().size()); // the ⋮ holds only the Search this screen handles
        app.tap("Search");
        awaitShows("search_src_text");
        // Two letters bring up the suggestions before the full query is submitted.
        app.type("search_src_text", "mi");
        awaitShows("Miles Davis");
        search("miles davis");
        awaitShows("ALBUMS");
        assertTrue(shows("Sketches of Spain") && shows("TRACKS") && shows("Freddie Freeloader"));
        // An album by another artist must be absent from the results.
        assertFalse(shows("Waltz for Debby"));
        // the query cleared: the history lists it
        app.type("search_src_text", "");
        awaitShows("PREVIOUS SEARCHES");
        assertTrue(shows("miles davis"));
    }

    @Test
    public void anEmptyQueryIsIgnored() throws Exception {
        signIn();
        shadowOf(app.current()).clickMenuItem(R.id.action_search);
        awaitShows("search_src_text");
        // A query of only spaces is submitted. After a second's settle, no result section may
        // show.
        search("   ");
        app.settle(1000);
        assertFalse(shows("ALBUMS") || shows("TRACKS"));
    }

    @Test
    public void albumPagePlaysOnTheSpeaker() throws Exception {
        PlayFiQobuzSDKJNI.setSubscription(false);
        signIn();
        // Row 1 of the home list opens Discover, where Kind of Blue is listed.
        app.row("list", 1);
        awaitShows("Kind of Blue");
        app.row("list", 2);
        awaitShows("Freddie Freeloader");
        assertTrue(shows("So What") && shows("Blue in Green"));
        // Tapping the track row again plays it: the now-playing title and Kitchen's metadata both
        // follow.
        app.row("list", 2);
        awaitShows("trackTitleText");
        assertEquals("Freddie Freeloader", ((TextView) app.find("trackTitleText")).getText().toString());
        awaitKitchenPlaying("Freddie Freeloader");
    }

    /** An album plays on by itself and by Next, now playing following; Previous within 3 s of its third track plays the second. */
    @Test
    public void albumPlaysOnAndStepsBack() throws Exception {
        PlayFiQobuzSDKJNI.setSubscription(false);
        signIn();
        app.row("list", 4);
        awaitShows("Waltz for Debby");
        tapRow("Waltz for Debby");
        awaitShows("Detour Ahead");
        tapRow("My Foolish Heart");
        awaitKitchenPlaying("My Foolish Heart");
        awaitKitchenPlaying("Waltz for Debby"); // the first track's end (a track's tone lasts 3 s)
        // The time of the tap shows that Detour Ahead came from Next, since a track ending on its
        // own would take the 3 s its tone lasts.
        long tapped = System.currentTimeMillis();
        app.tap("Next");
        awaitKitchenPlaying("Detour Ahead");
        assertTrue("Next, not the second track's end", System.currentTimeMillis() - tapped < 3000);
        app.settle(500); // a tap within half a second of the last is not taken
        app.tap("Previous");
        awaitKitchenPlaying("Waltz for Debby");
        // at its end the next track follows by itself, and now playing shows it
        awaitKitchenPlaying("Detour Ahead");
        // Title, artist and the absence of "Please wait" together show that the now-playing screen
        // caught up with the track that followed by itself.
        await(() -> {
            app.settle(100);
            return "Detour Ahead".equals(((TextView) app.find("trackTitleText")).getText().toString())
                    && "Bill Evans".equals(((TextView) app.find("trackArtistText")).getText().toString()) && !shows("Please wait");
        });
    }

    @Test
    public void rowMenusHoldWhatTheirScreensDo() throws Exception {
        PlayFiQobuzSDKJNI.setSubscription(false);
        signIn();
        app.row("list", 1);
        awaitShows("Kind of Blue");
        // Discover's album row, then a track row of the album's page (which leaves out See album)
        app.tap("context_menu");
        // The ids are compared as an ordered list, so a reordered menu fails this test just as a
        // missing item does.
        assertEquals(Arrays.asList(R.id.seeArtist, R.id.addToFavorites, R.id.addToPlayQueue, R.id.playNext, R.id.addToPlaylist), menuIds());
        app.back();
        app.row("list", 2);
        awaitShows("Freddie Freeloader");
        app.tap("context_menu");
        assertEquals(Arrays.asList(R.id.addToPlaylist, R.id.addToPlayQueue, R.id.playNext, R.id.addToFavorites, R.id.seeArtist), menuIds());
        app.back();
        app.settle(300);
        // After the settle lets the menu close, two Backs leave the album page and Discover for
        // the home list, where Favourites shows.
        app.back();
        app.back();
        awaitShows("Favourites");
        // the search's artist row (Nina Simone), then its playlist row (Late Night: another's, with tracks)
        shadowOf(app.current()).clickMenuItem(R.id.action_search);
        awaitShows("search_src_text");
        search("ni");
        awaitShows("Late Night");
        // The suffix picks a later ⋮ on the results screen. Here it is the artist row's, which
        // offers only Add to favourites.
        app.tap("context_menu#4");
        assertEquals(Arrays.asList(R.id.addToFavorites), menuIds());
        app.back();
        app.tap("context_menu#5");
        assertEquals(Arrays.asList(R.id.subscribe, R.id.addToPlayQueue, R.id.playNext), menuIds());
    }

    @Test
    public void artistPagePlaysOnTheSpeaker() throws Exception {
        PlayFiQobuzSDKJNI.setSubscription(false);
        signIn();
        shadowOf(app.current()).clickMenuItem(R.id.action_search);
        awaitShows("search_src_text");
        search("miles");
        awaitShows("ALBUMS");
        app.row("list", 9); // the artists' section: Miles Davis
        awaitShows("Sketches of Spain");
        assertTrue(shows("Kind of Blue"));
        assertFalse(shows("Waltz for Debby"));
        app.row("list", 2);
        awaitShows("Will o' the Wisp");
        // back on the artist's page: its two albums listed once, under the album count
        app.back();
        awaitShows("2 Albums");
        // After the settle, the list's count minus its header and footer views must be exactly 2.
        // For example, a count of 4 with one header and one footer passes, while albums listed
        // twice would not.
        app.settle(2000);
        android.widget.ListView list = (android.widget.ListView) app.find("list");
        assertEquals(2, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        app.row("list", 2);
        awaitShows("Will o' the Wisp");
        app.row("list", 1);
        awaitKitchenPlaying("Concierto de Aranjuez");
    }

    @Test
    public void nowPlayingAndQueue() throws Exception {
        PlayFiQobuzSDKJNI.setSubscription(false);
        signIn();
        app.row("list", 1);
        awaitShows("Kind of Blue");
        app.row("list", 2);
        awaitShows("So What");
        app.row("list", 1);
        awaitShows("trackTitleText");
        awaitKitchenPlaying("So What");
        // the queue, from the menu while the track plays
        com.solrovia.playfi.TestSupport.await("the play queue", TIMEOUT_MS, () -> {
            // The queue action is performed again on each try until "Play queue" shows, so an
            // early try that opens nothing does no harm.
            actionBarMenu().performIdentifierAction(R.id.action_queue, 0);
            app.settle(200);
            return shows("Play queue");
        });
        awaitShows("Freddie Freeloader");
        assertTrue(shows("So What") && shows("Blue in Green"));
        app.tap("context_menu"); // a queued track's ⋮
        assertEquals(Arrays.asList(R.id.addToPlayQueue, R.id.playNext), menuIds());
    }

    /** A track row's Play next puts the track right after the playing one. */
    @Test
    public void playNextQueuesAfterThePlayingTrack() throws Exception {
        PlayFiQobuzSDKJNI.setSubscription(false);
        signIn();
        app.row("list", 1);
        awaitShows("Kind of Blue");
        app.row("list", 2);
        awaitShows("Blue in Green");
        app.row("list", 1);
        awaitKitchenPlaying("So What");
        app.back();
        awaitShows("Blue in Green");
        app.tap("context_menu#3"); // Blue in Green's ⋮
        app.tap("Play next");
        com.solrovia.playfi.TestSupport.await("Blue in Green next in the queue", TIMEOUT_MS, () -> {
            app.settle(100);
            com.solrovia.playfi.sdk.qobuz.Track[] queue = QobuzApi.getInstance().getPlaybackQueue().getItems();
            // The queue must hold four tracks, with Blue in Green at index 1. So What, playing at
            // index 0, is followed directly by the track queued with Play next.
            return queue.length == 4 && "Blue in Green".equals(queue[1].getTitle());
        });
    }

    /**
     * Clears zone 0 after each test, so a track still playing does not carry into the next test's
     * checks of Kitchen.
     */
    @After
    public void stopPlaying() {
        PlayerManager.getInstance().clearZone(ZoneLayout.ZONE_0);
    }

    @Test
    public void favouritesAddAndRemove() throws Exception {
        signIn();
        app.row("list", 1);
        awaitShows("Kind of Blue");
        app.row("list", 2);
        awaitShows("Freddie Freeloader");
        // tapMenu waits for the item to read "Add to favorites", so the album's favourite state
        // has loaded before the tap.
        tapMenu(R.id.addToFavorites, "Add to favorites");
        await(() -> "Kind of Blue added to favorites".equals(ShadowToast.getTextOfLatestToast()));
        app.back();
        app.back();
        awaitShows("Favourites");
        app.row("list", 3);
        awaitShows("Kind of Blue");
        app.row("list", 1);
        awaitShows("Freddie Freeloader");
        // The same item id now reads "Remove from favorites", because the album was added above.
        tapMenu(R.id.addToFavorites, "Remove from favorites");
        app.back();
        // The ALBUMS heading must still show while Kind of Blue is gone, so an empty or unloaded
        // screen cannot pass.
        com.solrovia.playfi.TestSupport.await("Kind of Blue gone from the favourites", TIMEOUT_MS, () -> {
            app.settle(100);
            return shows("ALBUMS") && !shows("Kind of Blue");
        });
    }

    @Test
    public void playlistsCreateRenameDelete() throws Exception {
        signIn();
        app.row("list", 1);
        awaitShows("Kind of Blue");
        app.row("list", 2);
        awaitShows("Freddie Freeloader");
        // the album added to a new playlist
        tapMenu(R.id.addToPlaylist, null);
        await(() -> dialogRowCount() > 0);
        // The first row of the playlist chooser leads to the naming dialog, whose Save button is
        // awaited next.
        dialogRow(0);
        await(() -> dialogShows("Save"));
        dialogType("Road Trip");
        tapDialog("Save");
        app.settle(300); // the dialogs close
        app.back();
        app.back();
        awaitShows("Playlists");
        app.row("list", 2);
        awaitShows("Road Trip");
        app.row("list", 1);
        awaitShows("So What");
        assertTrue(shows("Freddie Freeloader") && shows("Blue in Green"));
        // renamed
        tapMenu(R.id.rename, null);
        await(() -> dialogShows("Save"));
        dialogType("Night Drive");
        tapDialog("Save");
        awaitShows("Night Drive"); // the playlist's title, once the rename is done
        app.back();
        awaitShows("Night Drive");
        assertFalse(shows("Road Trip"));
        // deleted
        app.row("list", 1);
        awaitShows("So What");
        tapMenu(R.id.delete, null);
        await(() -> dialogShows("OK"));
        tapDialog("OK");
        com.solrovia.playfi.TestSupport.await("Night Drive deleted", TIMEOUT_MS, () -> {
            app.settle(100);
            // QobuzActivity must be current, with neither the playlist nor its tracks showing,
            // before the deletion counts as done.
            return app.current() instanceof QobuzActivity && !shows("Night Drive") && !shows("So What");
        });
    }

    @Test
    public void playlistTracksRemovedAndReordered() throws Exception {
        signIn();
        app.row("list", 1);
        awaitShows("Kind of Blue");
        app.row("list", 2);
        awaitShows("Freddie Freeloader");
        tapMenu(R.id.addToPlaylist, null);
        await(() -> dialogRowCount() > 0);
        dialogRow(0);
        await(() -> dialogShows("Save"));
        dialogType("Edited");
        tapDialog("Save");
        app.settle(300); // the dialogs close
        app.back();
        app.back();
        awaitShows("Playlists");
        app.row("list", 2);
        awaitShows("Edited");
        app.row("list", 1);
        awaitShows("So What");
        tapMenu(R.id.edit, null);
        awaitShows("Blue in Green");
        frame();
        app.drag("list", 3, 1); // Blue in Green dragged to the top (row 0 is the list's header)
        app.swipe("list", 3); // Freddie Freeloader swiped away
        tapMenu(R.id.save, null);
        // Saving the edit returns to the playlist's contents, which must be the visible fragment
        // before its rows are read.
        awaitScreenFragment(PlaylistContentsFragment2.class);
        awaitShows("So What");
        List<String> texts = texts();
        assertFalse(shows("Freddie Freeloader"));
        // The dragged track now comes before So What, and the swiped one is gone.
        assertTrue(texts.indexOf("Blue in Green") < texts.indexOf("So What"));
        // The edited playlist is deleted at the end, so its name is gone from Playlists when the
        // test finishes.
        tapMenu(R.id.delete, null);
        await(() -> dialogShows("OK"));
        tapDialog("OK");
        app.settle(500);
    }

    @Test
    public void featuredPlaylistSubscribed() throws Exception {
        signIn();
        shadowOf(app.current()).clickMenuItem(R.id.action_search);
        awaitShows("search_src_text");
        search("late");
        awaitShows("PLAYLISTS");
        app.row("list", 2);
        awaitShows("Waltz for Debby");
        tapMenu(R.id.subscribe, "Subscribe");
        app.settle(500);
        // Backs out one screen at a time, however deep the search left the stack, until the home
        // list's Purchases row shows.
        while (!shows("Purchases")) {
            app.back();
            app.settle(300);
        }
        app.row("list", 2);
        awaitShows("Late Night");
        // unsubscribed again
        tapRow("Late Night");
        awaitShows("Waltz for Debby");
        tapMenu(R.id.subscribe, "Unsubscribe");
        app.back();
        com.solrovia.playfi.TestSupport.await("Late Night unsubscribed", TIMEOUT_MS, () -> {
            app.settle(100);
            return app.current() instanceof QobuzActivity && shows("Playlists") && !shows("Late Night");
        });
    }

    /** Picks the row of the visible list that shows this text. */
    private void tapRow(String text) {
        // Only the rows currently laid out are searched. The child index becomes a list position
        // by adding the first visible position: for example, child 2 with first visible position 5
        // gives row 7. A text not on screen throws.
        android.widget.ListView list = (android.widget.ListView) app.find("list");
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                app.row("list", list.getFirstVisiblePosition() + i);
                return;
            }
        }
        throw new IllegalArgumentException("no row " + text);
    }

    private void awaitScreenFragment(Class<?> type) throws Exception {
        // Passes once any fragment of the given class is visible in QobuzActivity's support
        // fragment manager.
        com.solrovia.playfi.TestSupport.await(type.getSimpleName(), TIMEOUT_MS, () -> {
            app.settle(100);
            for (android.support.v4.app.Fragment fragment : ((QobuzActivity) app.current()).getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.isVisible()) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aBlankPlaylistNameIsRefused() throws Exception {
        signIn();
        app.row("list", 1);
        awaitShows("Kind of Blue");
        app.row("list", 2);
        awaitShows("Freddie Freeloader");
        tapMenu(R.id.addToPlaylist, null);
        await(() -> dialogRowCount() > 0);
        dialogRow(0);
        await(() -> dialogShows("Save"));
        dialogType("   ");
        // Save stays disabled for a name of only spaces and enables once real text is typed. Both
        // states are checked on the same open dialog.
        assertFalse(dialogButton("Save").isEnabled());
        dialogType("Mix");
        assertTrue(dialogButton("Save").isEnabled());
    }

    /** Picks row n of the list in the dialog on top. */
    private static void dialogRow(int n) {
        // n is a list position. The child index subtracts the first visible position, so the row
        // must be on screen.
        android.widget.ListView list = (android.widget.ListView) findType(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
        list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
    }

    private static int dialogRowCount() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns 0 when there is no dialog or no visible list in it, so callers' waits keep
        // polling instead of failing.
        View list = dialog == null ? null : findType(dialog.getWindow().getDecorView(), android.widget.ListView.class);
        return list == null ? 0 : ((android.widget.ListView) list).getCount();
    }

    /** Types into the field of the dialog on top. */
    private static void dialogType(String text) {
        ((android.widget.EditText) findType(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class)).setText(text);
    }

    /**
     * Searches depth first and returns the first visible view of the type. A view of the type that
     * is not visible is passed over, but the children of any ViewGroup are still searched,
     * whatever its visibility.
     */
    private static View findType(View view, Class<?> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the item of the action bar's menu once it shows this title. */
    private void tapMenu(int id, String title) throws Exception {
        // Polls until the item exists, is enabled and, when a title is given, matches it ignoring
        // case. String.valueOf keeps a null item title from throwing.
        com.solrovia.playfi.TestSupport.await("the menu's " + title, TIMEOUT_MS, () -> {
            app.settle(100);
            MenuItem item = actionBarMenu().findItem(id);
            return item != null && item.isEnabled() && (title == null || title.equalsIgnoreCase(String.valueOf(item.getTitle())));
        });
        // performIdentifierAction runs the item's action as a tap on it would.
        actionBarMenu().performIdentifierAction(id, 0);
    }

    private Menu actionBarMenu() {
        return ((Toolbar) app.current().findViewById(R.id.action_bar)).getMenu();
    }

    /**
     * With submit set to true, setQuery sends the query as if the search key had been pressed.
     */
    private void search(String query) {
        ((SearchView) app.find("generic_search_query")).setQuery(query, true);
    }

    private void awaitKitchenPlaying(String title) throws Exception {
        com.solrovia.playfi.TestSupport.await(title + " on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            // The source must also read Qobuz_Track, so a track of the same title from another
            // source does not pass.
            return title.equals(kitchen.getMetadata().get("title")) && "Qobuz_Track".equals(kitchen.getMetadata().get("source"));
        });
    }

    /** Opens Qobuz and signs in through the login screen. */
    private void signIn() throws Exception {
        openService("Qobuz", QobuzActivity.class);
        awaitShows("username_edittext");
        app.type("username_edittext", USER);
        app.type("password_edittext", PASSWORD);
        app.tap("button1");
        awaitShows("Discover");
        // The alert is checked once, right after Discover shows.
        if (shows("Renew subscription")) {
            app.tap("Cancel"); // the account without a subscription is asked to renew; Back leaves that dialog up
        }
    }

    @Test
    public void logIn() throws Exception {
        PlayFiQobuzSDKJNI.setSubscription(false);
        openService("Qobuz", QobuzActivity.class);
        awaitShows("username_edittext");
        app.type("username_edittext", USER);
        // The sign-in button stays disabled until the password field holds text.
        assertFalse("sign-in with the password empty", app.find("button1").isEnabled());
        app.type("password_edittext", PASSWORD);
        assertTrue(app.find("button1").isEnabled());
        app.tap("button1");
        awaitShows("Discover");
        assertTrue(shows("Purchases") && shows("Settings"));
        assertFalse(dialogShows("Renew subscription"));
        // A successful sign-in stores the username in the preferences, which autoLogIn relies on.
        assertEquals(USER, PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).getString("qobuz_username", null));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        openService("Qobuz", QobuzActivity.class);
        awaitShows("username_edittext");
        app.type("username_edittext", USER);
        app.type("password_edittext", "wrong");
        app.tap("button1");
        awaitShows("Incorrect email or password");
        assertFalse(shows("Discover"));
    }

    @Test
    public void autoLogIn() throws Exception {
        PlayFiQobuzSDKJNI.setSubscription(false);
        // the credentials a former sign-in saved
        PreferenceStore prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        // With both values stored, opening the service reaches Discover without the form.
        prefs.putString("qobuz_username", USER);
        prefs.putString("qobuz_password", PASSWORD);
        openService("Qobuz", QobuzActivity.class);
        awaitShows("Discover");
        assertTrue(QobuzApi.getInstance().isAuthenticated());
    }

    @Test
    public void forgotPasswordAndSubscribeLinks() throws Exception {
        openService("Qobuz", QobuzActivity.class);
        awaitShows("forgot_password_textview");
        app.tap("forgot_password_textview");
        app.settle(300);
        // lastOutside reads the newest intent handed to another app; each link tapped adds one.
        assertEquals("http://www.qobuz.com/reset-password", lastOutside());
        app.tap("button2");
        app.settle(300);
        assertEquals("http://www.qobuz.com/store-router/pages/dtsplayfi", lastOutside());
        // no subscription: signed in, the renewal alert, whose button opens the subscription plans
        app.type("username_edittext", USER);
        app.type("password_edittext", PASSWORD);
        app.tap("button1");
        await(() -> dialogShows("Renew subscription"));
        // dialogButton compares text exactly, so the button is matched in capitals, while
        // dialogShows ignores case.
        tapDialog("RENEW SUBSCRIPTION");
        app.settle(500);
        assertEquals("http://www.qobuz.com/store-router/plans/music-streaming-subscription", lastOutside());
    }

    @Test
    public void discover() throws Exception {
        PlayFiQobuzSDKJNI.setSubscription(false);
        signIn();
        app.row("list", 1);
        awaitShows("NEW RELEASES");
        assertTrue(shows("BEST SELLERS") && shows("Kind of Blue") && shows("Sketches of Spain"));
    }

    @Test
    public void purchases() throws Exception {
        PlayFiQobuzSDKJNI.setSubscription(false);
        signIn();
        app.row("list", 4);
        awaitShows("Waltz for Debby");
        assertFalse(shows("Kind of Blue"));
        // the purchased tracks on the second tab
        app.page("viewpager", 2);
        awaitRow("My Baby Just Cares for Me");
    }

    @Test
    public void settingsQualityAndLogOut() throws Exception {
        PlayFiQobuzSDKJNI.setSubscription(false);
        signIn();
        app.row("list", 5);
        awaitShows("Streaming quality");
        app.row("list", 1);
        awaitShows("CD 16 bits 44kHz");
        app.row("list", 2);
        app.back();
        awaitShows("Sign out");
        // The chosen quality shows as the text right after the "Streaming quality" label.
        assertEquals("CD 16 bits 44kHz", texts().get(texts().indexOf("Streaming quality") + 1));
        app.row("list", 2);
        await(() -> dialogShows("SIGN OUT"));
        tapDialog("SIGN OUT");
        awaitShows("username_edittext");
        assertFalse(QobuzApi.getInstance().isAuthenticated());
    }

    private String lastOutside() {
        // Returns null when no other app has been started; otherwise returns the data of the
        // latest intent.
        return app.otherApps.isEmpty() ? null : app.otherApps.get(app.otherApps.size() - 1).getDataString();
    }

    /**
     * Wraps TestSupport.await with a 100 ms settle before each check. The label is always "the
     * dialog", whatever the condition waits for.
     */
    private void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        com.solrovia.playfi.TestSupport.await("the dialog", TIMEOUT_MS, () -> {
            app.settle(100);
            return condition.call();
        });
    }

    private static void tapDialog(String text) {
        dialogButton(text).performClick();
    }

    /** The button of the alert on top showing this text. */
    private static Button dialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tries the positive, negative and neutral buttons in that order and returns the first
        // whose text equals the given text. It throws when none matches, and the cast requires a
        // support AlertDialog.
        for (int which : new int[]{Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL}) {
            Button button = ((android.support.v7.app.AlertDialog) dialog).getButton(which);
            if (button != null && text.equals(button.getText().toString())) {
                return button;
            }
        }
        throw new IllegalArgumentException("no dialog button " + text);
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must both exist and be showing, so a dismissed latest dialog reads as false.
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }

    private static View find(View view, String text) {
        // Compares the trimmed text ignoring case and returns the first match in depth-first
        // order. Unlike findType, visibility is not checked.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
