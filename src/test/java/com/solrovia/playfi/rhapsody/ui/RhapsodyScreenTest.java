package com.solrovia.playfi.rhapsody.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.polk.playfi.R;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.TestSupport;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.stubs.StandInRhapsodyApi;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Rhapsody's screens: a tall screen, so that a list lays out all its rows. */
@Config(qualifiers = "w360dp-h1600dp")
public class RhapsodyScreenTest extends ScreenTest {

    /** Each test starts signed out, with no saved login (the SDK and the store live for the whole run). */
    @Before
    public void signedOut() {
        RhapsodyService.getInstance().logout();
        PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        store.putString("rhapsody_username", null);
        store.putString("rhapsody_password", null);
    }

    /** Ends what a test started: the subscription it gave and the playing it left on the zone. */
    @After
    public void noSubscription() {
        StandInRhapsodyApi.setSubscribed(false);
        PlayerManager.getInstance().stopPlayback(ApplicationSingleton.getInstance().getActiveZone());
    }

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
        awaitRow("Rhapsody my music");
        assertTrue(shows("Rhapsody featured") && shows("Settings"));
    }

    @Test
    public void anExpiredAccountIsAskedToRenew() throws Exception {
        logIn();
        awaitShows("renew_subscription_button");
    }

    @Test
    public void myMusicAlbums() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("Rhapsody my music");
        pickRow("Albums");
        awaitRow("Harbor Lights");
        assertTrue(shows("Nora Vale"));
    }

    @Test
    public void featuredPostsAndNewReleases() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("Rhapsody featured");
        awaitRow("Sounds of the Harbor");
        assertTrue(shows("Editors' Picks") && shows("Late Night Radio"));
        app.back();
        pickRow("Rhapsody new releases");
        awaitRow("Harbor Lights");
        assertTrue(shows("Blue Hours"));
        app.back();
        pickRow("Rhapsody popular");
        awaitRow("TOP ARTISTS");
        assertTrue(shows("Nora Vale"));
    }

    @Test
    public void browseGenres() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("Rhapsody browse");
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
        pickRow("Rhapsody browse");
        pickRow("Rock");
        pickRow("Top artists");
        pickRow("Nora Vale");
        awaitRow("Rhapsody all albums");
        pickRow("Rhapsody similar artists");
        awaitRow("The Low Tides");
        assertTrue(shows("Miles Arbor"));
    }

    @Test
    public void playAnAlbumTrack() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("Rhapsody new releases");
        pickRow("Harbor Lights");
        pickRow("Salt Air");
        awaitShows("trackTitleText");
        assertEquals("Salt Air", ((TextView) app.find("trackTitleText")).getText().toString());
        TestSupport.await("the track on the speaker", TIMEOUT_MS, () -> "Salt Air".equals(kitchen.getMetadata().get("title")));
    }

    @Test
    public void playlists() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("Rhapsody my music");
        pickRow("Playlists");
        pickRow("Morning Mix");
        awaitRow("First Light");
        assertTrue(shows("Night Ferry"));
    }

    @Test
    public void searchKeepsItsHistory() throws Exception {
        StandInRhapsodyApi.setSubscribed(true);
        logIn();
        pickRow("Rhapsody my music");
        awaitRow("Albums");
        shadowOf(app.current()).clickMenuItem(R.id.action_search);
        awaitShows("generic_search_query");
        ((SearchView) app.find("generic_search_query")).setQuery("nora", true);
        frame();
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
        pickRow("Rhapsody radio");
        pickRow("Rock");
        pickRow("Harbor Radio");
        awaitShows("trackTitleText");
        FragmentManager fragments = ((FragmentActivity) app.current()).getSupportFragmentManager();
        // the next button, pressed until the station refuses (six skips an hour)
        for (int skip = 0; skip < 10 && fragments.findFragmentByTag("SkipLimitDialogFragment") == null; skip++) {
            ArrayList<View> next = new ArrayList<>();
            app.current().getWindow().getDecorView().findViewsWithText(next, "Next", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            next.get(0).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            app.settle(500);
        }
        assertTrue(fragments.findFragmentByTag("SkipLimitDialogFragment") != null);
    }
}
