/*
 * Drives the KKBOX screens end to end: each test opens the service, signs in through the login
 * form, then walks stations, playlists or search results and checks the title the Kitchen speaker
 * reports. Before each test the KKBOX API is set to non-paying and the manager is logged out, so
 * tests start from the login form. After each test zone 0 is cleared and paying is reset, so one
 * test's playback or account state does not reach the next. Results are polled through
 * TestSupport.await with short settle steps, since playback and screens update after the taps.
 */
package com.solrovia.playfi.kkbox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.polk.playfi.R;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.TestSupport;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.kkbox.KKBoxManager;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.stubs.StandInKkboxApi;
import com.solrovia.playfi.stubs.StandInMusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The KKBOX screens from the tile on Kitchen's connected zone, on the stand-in KKBOX web API. */
public class KKBoxScreenTest extends ScreenTest {
    /**
     * Shared by signIn and logIn, so both sign in as the same user.
     */
    private static final String USER = "kkuser";
    private static final String PASSWORD = "kkpass";

    @Before
    public void loggedOut() {
        // Reset before logout, so a paying flag left by an earlier test cannot carry into this
        // one.
        StandInKkboxApi.setPaying(false);
        KKBoxManager.getInstance().logout();
    }

    @After
    public void stopPlaying() {
        // Clears what a test started on zone 0 and resets paying, so the next test's title checks
        // start from nothing.
        PlayerManager.getInstance().clearZone(ZoneLayout.ZONE_0);
        StandInKkboxApi.setPaying(false);
    }

    /** Opens KKBOX and signs in through the login screen. */
    private void signIn() throws Exception {
        // Set before the service opens, so the account that signs in is a paying one; every caller
        // of signIn then expects the Music stations menu.
        StandInKkboxApi.setPaying(true);
        openService("KKBOX", KKBoxActivity.class);
        awaitShows("username_edittext");
        app.type("username_edittext", USER);
        app.type("password_edittext", PASSWORD);
        // button1 is the login form's sign-in button, whose enabled state logIn checks.
        app.tap("button1");
        // Returns only once the signed-in menu shows, so callers can tap its rows at once.
        awaitShows("Music stations");
    }

    @Test
    public void logIn() throws Exception {
        StandInKkboxApi.setPaying(true);
        openService("KKBOX", KKBoxActivity.class);
        awaitShows("username_edittext");
        app.type("username_edittext", USER);
        app.type("password_edittext", "");
        // An empty password keeps sign-in disabled; typing the real one enables it.
        assertFalse("sign-in with the password empty", app.find("button1").isEnabled());
        app.type("password_edittext", PASSWORD);
        assertTrue(app.find("button1").isEnabled());
        app.tap("button1");
        awaitShows("Music stations");
        assertTrue(shows("Favorite stations") && shows("KKBOX playlists"));
    }

    @Test
    public void nextKeyOnThePasswordSignsNoOneIn() throws Exception {
        // Unlike signIn, paying stays false here; the test only checks that the IME Next action on
        // the password field does not submit the form.
        openService("KKBOX", KKBoxActivity.class);
        awaitShows("username_edittext");
        app.type("username_edittext", USER);
        app.type("password_edittext", PASSWORD);
        ((TextView) app.find("password_edittext")).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // After half a second the login fields must still show and the menu must not.
        app.settle(500);
        assertTrue(shows("username_edittext"));
        assertFalse(shows("Music stations"));
    }

    @Test
    public void stationsByCategory() throws Exception {
        signIn();
        tapRowShowing("Music stations");
        awaitShows("Jazz & Blues");
        tapRowShowing("Jazz & Blues");
        awaitShows("Smooth Jazz");
        // Jazz & Blues lists only its own channels; Top Hits, a Mandopop channel in playAChannel,
        // must be absent.
        assertTrue(shows("Blues Road") && shows("Late Night"));
        assertFalse(shows("Top Hits"));
    }

    @Test
    public void playAChannel() throws Exception {
        signIn();
        tapRowShowing("Music stations");
        awaitShows("Mandopop");
        tapRowShowing("Mandopop");
        awaitShows("Top Hits");
        tapRowShowing("Top Hits");
        // Tapping a channel starts it on Kitchen with Summer Light first; the now-playing title
        // view must then agree.
        awaitKitchenPlaying("Summer Light");
        awaitShows("trackTitleText");
        assertEquals("Summer Light", ((TextView) app.find("trackTitleText")).getText().toString());
        // the channel's second track: Previous plays its first, not Love Letter again (then City Run)
        awaitKitchenPlaying("Love Letter");
        awaitEnabled("Previous");
        app.tap("Previous");
        // Each poll fails at once on City Run instead of waiting out the timeout, and the wait
        // ends only when the speaker metadata and the title view both read Summer Light.
        TestSupport.await("Summer Light on Kitchen and on screen", TIMEOUT_MS, () -> {
            app.settle(100);
            assertNotEquals("Love Letter replayed, then City Run", "City Run", kitchen.getMetadata().get("title"));
            return "Summer Light".equals(kitchen.getMetadata().get("title"))
                    && "Summer Light".equals(((TextView) app.find("trackTitleText")).getText().toString());
        });
    }

    @Test
    public void kkboxPlaylists() throws Exception {
        signIn();
        tapRowShowing("KKBOX playlists");
        awaitShows("Weekend Picks");
        assertTrue(shows("Rainy Day"));
        tapRowShowing("Weekend Picks");
        // Weekend Picks starts on Kitchen with City Run.
        awaitKitchenPlaying("City Run");
    }

    /** With no playlists of one's own, the empty list's button opens the installed KKBOX app. */
    @Test
    public void emptyPlaylistsOpenTheKkboxApp() throws Exception {
        // Registers an activity with a MAIN/LAUNCHER filter in Robolectric's package manager, so
        // the app sees the KKBOX app as installed and can launch it.
        ComponentName kkboxApp = new ComponentName("com.skysoft.kkbox.android", "com.skysoft.kkbox.android.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(kkboxApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(kkboxApp, launcher);
        // The catalog's playlists are replaced with an empty array for this test only; the finally
        // block puts the saved array back even when a step fails.
        JsonObject catalog = StandInMusicServer.catalog("kkbox");
        JsonArray playlists = catalog.getAsJsonArray("playlists");
        catalog.add("playlists", new JsonArray());
        try {
            signIn();
            tapRowShowing("KKBOX playlists");
            awaitShows("kkbox_button");
            app.tap("kkbox_button");
            app.settle(300);
        } finally {
            catalog.add("playlists", playlists);
        }
        // Checked after the restore: no not-installed notice, and the last launch recorded in
        // app.otherApps targets the registered component.
        assertFalse("the not-installed notice", shows("KKBOX is not installed"));
        assertEquals(kkboxApp, app.otherApps.get(app.otherApps.size() - 1).getComponent());
    }

    @Test
    public void favouriteStations() throws Exception {
        signIn();
        tapRowShowing("Music stations");
        awaitShows("Mandopop");
        tapRowShowing("Mandopop");
        awaitShows("Love Ballads");
        ListView list = (ListView) app.find("list");
        // The heart icon in the Love Ballads row marks it a favourite; the two backs return to the
        // menu.
        rowShowing(list, "Love Ballads").findViewById(R.id.channel_favorite_image_view).performClick();
        app.settle(500);
        app.back();
        app.back();
        awaitShows("Favorite stations");
        tapRowShowing("Favorite stations");
        awaitShows("Love Ballads");
        assertFalse(shows("Top Hits"));
        // taken off again from the favourites' own heart
        rowShowing((ListView) app.find("list"), "Love Ballads").findViewById(R.id.channel_favorite_image_view).performClick();
        // Removing from the favourites list asks first; the latest dialog's positive button
        // confirms.
        app.settle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Polled, since the row leaves the list only after the removal completes.
        TestSupport.await("Love Ballads no favourite", TIMEOUT_MS, () -> {
            app.settle(100);
            return !shows("Love Ballads");
        });
    }

    @Test
    public void searchSongsWithHistory() throws Exception {
        signIn();
        shadowOf(app.current()).clickMenuItem(R.id.action_search);
        awaitShows("search_src_text");
        app.type("search_src_text", "lo");
        awaitShows("Slow Walk");
        ((SearchView) app.find("generic_search_query")).setQuery("love", true);
        // Typing lo already lists Slow Walk; submitting love narrows the results, so Slow Walk
        // must drop out while both love titles show.
        TestSupport.await("the songs found", TIMEOUT_MS, () -> {
            app.settle(100);
            return shows("Love Letter") && shows("Endless Love") && !shows("Slow Walk");
        });
        tapRowShowing("Endless Love");
        awaitKitchenPlaying("Endless Love");
        app.back();
        // Clearing the query after coming back shows the search history, which must hold the
        // submitted love.
        app.type("search_src_text", "");
        awaitShows("PREVIOUS SEARCHES");
        assertTrue(shows("love"));
    }

    @Test
    public void logOut() throws Exception {
        signIn();
        shadowOf(app.current()).clickMenuItem(R.id.action_logout);
        app.settle(300);
        // The latest dialog is the logout confirmation; its positive button must read Confirm
        // before it is clicked.
        Button confirm = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE);
        assertEquals("Confirm", confirm.getText().toString());
        confirm.performClick();
        awaitShows("username_edittext");
        assertFalse(shows("Music stations"));
    }

    /**
     * Polls Kitchen's title metadata, settling 100 ms per pass, until it equals title or
     * TIMEOUT_MS runs out.
     */
    private void awaitKitchenPlaying(String title) throws Exception {
        TestSupport.await(title + " on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return title.equals(kitchen.getMetadata().get("title"));
        });
    }
}
