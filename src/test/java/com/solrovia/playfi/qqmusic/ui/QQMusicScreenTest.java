/*
 * Robolectric screen tests that open the QQ Music activity from Kitchen's tile, then walk its
 * lists, tabs, search and menu by visible text and check what the Kitchen zone plays. Each test
 * moves through screens by tapping list rows with pick, then waits on shown text or on the zone's
 * metadata. Tests that need an account start with logIn. After each test, cleanup on the
 * application singleton makes the next test's launch behave as a fresh start. The assertions
 * depend on the fixed catalogue text that the app receives, such as "Evening" and "Sea Wall".
 */
package com.solrovia.playfi.qqmusic.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import com.polk.playfi.R;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.playback.LibraryManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** QQ Music's jobs from its tile on Kitchen's connected zone (a tall screen: every list row shows). */
@Config(qualifiers = "w360dp-h1400dp")
public class QQMusicScreenTest extends ScreenTest {

    /** Picks the list row that shows this text. */
    private void pick(String text) {
        // The found view may be nested inside a row layout. The loop climbs to the direct child of
        // the AdapterView, because getPositionForView and performItemClick expect the row view
        // itself. The text must therefore sit inside an AdapterView row.
        View view = app.find(text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        // Passing the adapter's own id for that position fires the list's OnItemClickListener as a
        // real tap on the row would.
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    /**
     * JUnit runs this after every test, including failed ones, so a broken test still leaves no
     * state behind.
     */
    @After
    public void newProcess() {
        // as a new process would: the next test's launch is the app's first run again
        ApplicationSingleton.getInstance().cleanup();
    }

    /** Opens QQ Music from Kitchen's tile and signs in through My Music's sign-in (the QQ Music app's stand-in). */
    private void logIn() throws Exception {
        openService("QQ Music", QQMusicActivity.class);
        awaitShows("My music");
        pick("My music");
        // The same text is awaited again so that the screen opened by the pick has shown before
        // the sign-in button is looked for.
        awaitShows("My music");
        // button1 is tapped only if it shows, so logIn also works when the account already has a
        // session.
        if (shows("button1")) {
            app.tap("button1");
        }
        awaitShows("Favourite songs");
    }

    private void awaitPlaying(String title) throws Exception {
        // Lets the main loop run for 100 ms between checks and passes once the zone's title equals
        // the given one; the wait fails after TIMEOUT_MS.
        await("Kitchen playing " + title, TIMEOUT_MS, () -> {
            app.settle(100);
            return title.equals(kitchen.getMetadata().get("title"));
        });
    }

    @Test
    public void logInShowsMyMusicFavouritesAndPlaylists() throws Exception {
        logIn();
        assertTrue(shows("Evening"));
        pick("Evening");
        awaitShows("Sea Wall");
        assertTrue(shows("River Lights") && shows("Night Train"));
    }

    @Test
    public void newMusicInThreeRegions() throws Exception {
        openService("QQ Music", QQMusicActivity.class);
        awaitShows("New music");
        pick("New music");
        // one region a tab: the user swipes to each
        String[] songs = {"Spring Rain", "Night Train", "Sea Wall"};
        // Pages count from 1, so page 1 expects songs[0] "Spring Rain" and page 3 expects songs[2]
        // "Sea Wall".
        for (int page = 1; page <= songs.length; page++) {
            awaitShows("viewpager");
            app.page("viewpager", page);
            awaitShows(songs[page - 1]);
        }
    }

    @Test
    public void libraryByArtist() throws Exception {
        openService("QQ Music", QQMusicActivity.class);
        awaitShows("Music library");
        pick("Music library");
        awaitShows("Chinese female");
        pick("Chinese female");
        awaitShows("Lin Yu");
        // Li Wei's absence shows that the artist list is filtered to the picked category, not a
        // list of every artist.
        assertFalse(shows("Li Wei"));
        pick("Lin Yu");
        awaitShows("River Lights");
    }

    @Test
    public void searchSongs() throws Exception {
        openService("QQ Music", QQMusicActivity.class);
        awaitShows("Music library");
        // clickMenuItem fires the search option directly, so the test does not depend on the
        // toolbar laying out its action.
        shadowOf(app.current()).clickMenuItem(R.id.action_search);
        awaitShows("search_src_text");
        app.type("search_src_text", "harbour");
        ((TextView) app.find("search_src_text")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitShows("Sea Wall");
        // The results must include the matching song and leave out one that does not match the
        // query.
        assertTrue(shows("Harbour Song") && !shows("Spring Rain"));
    }

    @Test
    public void playAFavouriteSong() throws Exception {
        logIn();
        pick("Favourite songs");
        awaitShows("Harbour Song");
        pick("Harbour Song");
        awaitShows("trackTitleText");
        awaitPlaying("Harbour Song");
        // Checks the artist too, so the right item's metadata reached the speaker, not just a
        // title.
        assertEquals("Harbour Band", kitchen.getMetadata().get("artist"));
    }

    @Test
    public void nowPlayingFollowsTheNextTrack() throws Exception {
        logIn();
        pick("Evening");
        awaitShows("Sea Wall");
        pick("River Lights");
        awaitPlaying("River Lights");
        // the stand-in's tones last 3 s: the playlist's next track follows by itself
        await("now playing showing Kitchen's next track", TIMEOUT_MS, () -> {
            // the clock moves on: the player posts its playback events 150 ms later
            frame();
            String title = kitchen.getMetadata().get("title");
            // Passes only once the player has moved off River Lights and the now-playing title
            // matches the zone's new title, so both the speaker and the screen must have followed.
            return !"River Lights".equals(title) && ((TextView) app.find("trackTitleText")).getText().toString().equals(title);
        });
    }

    @Test
    public void logOutAsksThenShowsSignIn() throws Exception {
        logIn();
        app.tap("action_log_out");
        await("the sign-out question", TIMEOUT_MS, () -> {
            app.settle(100);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        // the question shows no session token
        String token = LibraryManager.getInstance().getSessionToken();
        assertTrue(token != null && !((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains(token));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Signing out brings the sign-in button back and hides the signed-in favourites list.
        awaitShows("button1");
        assertFalse(shows("Favourite songs"));
    }
}
