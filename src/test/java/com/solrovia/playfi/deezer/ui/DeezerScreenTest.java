package com.solrovia.playfi.deezer.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.AdapterView;

import com.polk.playfi.R;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.stubs.StandInDeezerApi;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Deezer's jobs from its tile on Kitchen's connected zone (a tall screen: every list row shows). */
@Config(qualifiers = "w360dp-h1400dp")
public class DeezerScreenTest extends ScreenTest {

    /** Opens Deezer from Kitchen's tile and logs in to the stand-in account, premium or not. */
    private void logIn(boolean premium) throws Exception {
        // The flag has to be set before the service opens, because the sign-in's outcome depends
        // on it: a premium account lands on the menu with Flow, and any other lands on the upgrade
        // screen. The final wait picks its text from the same flag.
        StandInDeezerApi.setPremium(premium);
        openService("Deezer", DeezerActivity.class);
        app.type("username_edittext", "tester@example.com");
        app.type("password_edittext", "secret1");
        // button1 is the sign-in button; the first test shows it stays disabled until both the
        // user name and the password are typed, so both are filled in first.
        app.tap("button1");
        awaitShows(premium ? "Flow" : "deezer_skip_upgrade_button");
    }

    /** Picks the list row that shows this text. */
    private void pick(String text) {
        // find returns the view holding the text, usually nested inside a row layout. The loop
        // climbs to the list's direct child, the row, because getPositionForView and
        // performItemClick take the row and not an inner view.
        View view = app.find(text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        // The position and the adapter's id for it are what the list's item click listener would
        // receive from a real tap.
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    /** Waits until Kitchen was sent this track's metadata. */
    private void awaitPlaying(String title) throws Exception {
        // The check looks at the metadata Kitchen was sent, not at the now playing screen, so it
        // passes only once the track has actually reached the zone.
        await("Kitchen playing " + title, TIMEOUT_MS, () -> {
            app.settle(100);
            return title.equals(kitchen.getMetadata().get("title"));
        });
    }

    @After
    public void logOut() {
        // Cleared so that a test which calls openService without logIn meets a non-premium
        // account.
        StandInDeezerApi.setPremium(false);
        // With no activity open, there is nothing to pass to authenticate, so that call is
        // skipped.
        if (app.current() != null) {
            DeezerService.getInstance().authenticate(app.current());
        }
        // as a new process would: the next test's launch is the app's first run again
        ApplicationSingleton.getInstance().cleanup();
    }

    @Test
    public void logInWithoutPremiumShowsUpgradeScreenThatCanBeSkipped() throws Exception {
        openService("Deezer", DeezerActivity.class);
        app.type("username_edittext", "tester@example.com");
        assertFalse(app.find("button1").isEnabled());
        app.type("password_edittext", "secret1");
        assertTrue(app.find("button1").isEnabled());
        app.tap("button1");
        // The premium flag is never set here, so this relies on it being false, as logOut leaves
        // it; the sign-in therefore ends on the upgrade screen.
        awaitShows("deezer_upgrade_button");
        app.tap("deezer_skip_upgrade_button");
        awaitShows("My playlists");
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        openService("Deezer", DeezerActivity.class);
        // the shared sign-in layout's SiriusXM-only views stay hidden here
        assertFalse(shows("Listen now") || shows("edittext"));
        app.type("username_edittext", "tester@example.com");
        app.type("password_edittext", "wrong");
        app.tap("button1");
        awaitShows("Incorrect user name or password");
        assertFalse(DeezerService.getInstance().isLoggedIn());
    }

    @Test
    public void nextKeyOnThePasswordSignsNoOneIn() throws Exception {
        openService("Deezer", DeezerActivity.class);
        app.type("username_edittext", "tester@example.com");
        app.type("password_edittext", "secret1");
        ((TextView) app.find("password_edittext")).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // The pause gives any sign-in the Next action might start time to finish, so the checks
        // that follow really show that none happened.
        app.settle(500);
        assertTrue(shows("username_edittext"));
        assertFalse(DeezerService.getInstance().isLoggedIn());
    }

    @Test
    public void autoLogInWithSavedAccount() throws Exception {
        StandInDeezerApi.setPremium(true);
        PreferenceStore prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        // With an account saved under these keys, opening Deezer signs in without the form.
        // Premium is set so the landing screen is the menu that shows Flow.
        prefs.putString("com.solrovia.playfi.sdk.deezer.username", "tester@example.com");
        prefs.putString("com.solrovia.playfi.sdk.deezer.password", "secret1");
        openService("Deezer", DeezerActivity.class);
        awaitShows("Flow");
        assertFalse(shows("username_edittext"));
    }

    @Test
    public void flowPlaysOnKitchen() throws Exception {
        logIn(true);
        pick("Flow");
        awaitShows("trackTitleText");
        // Glass River is the first track Kitchen receives from Flow, and the free-account skip
        // test counts its skips starting from it.
        awaitPlaying("Glass River");
        assertTrue(shows("Glass River"));
    }

    @Test
    public void exploreShowsEditorialReleases() throws Exception {
        logIn(true);
        pick("Explore");
        awaitShows("Quiet Docks");
        assertTrue(shows("POP") && shows("Northern Lights") && shows("Cold Harbor"));
    }

    @Test
    public void chartsShowTracksAlbumsArtistsPlaylists() throws Exception {
        logIn(true);
        pick("Charts");
        // one kind a tab: the user swipes to each
        String[] rows = {"Copper Morning", "Copper Sky", "Brass Ochre", "Top Picks"};
        // Pages are numbered from 1, and page n must show rows[n - 1]. For example, page 2 is the
        // albums tab with Copper Sky, the same tab the album tests open.
        for (int page = 1; page <= rows.length; page++) {
            awaitShows("viewpager");
            app.page("viewpager", page);
            awaitShows(rows[page - 1]);
        }
    }

    @Test
    public void radioChannelsAndFavouriteRadios() throws Exception {
        logIn(true);
        pick("Radio channels");
        awaitShows("Jazz");
        pick("Jazz");
        awaitShows("Jazz Radio");
        // Back from a channel's radios returns to the menu, where the next row is picked.
        app.back();
        awaitShows("My favorite radio");
        pick("My favorite radio");
        awaitShows("Ada Lane");
        // the genre radios on the second tab
        app.page("viewpager", 2);
        awaitShows("Pop Radio");
    }

    @Test
    public void myPlaylistsAlbumsAndMp3() throws Exception {
        logIn(true);
        pick("My playlists");
        awaitShows("Morning Mix");
        assertTrue(shows("Favorite tracks") && shows("Top Picks"));
        pick("Top Picks");
        awaitShows("Created by Mira Quell");
        app.back();
        awaitShows("Morning Mix");
        app.back();
        awaitShows("My albums");
        pick("My albums");
        awaitShows("Northern Lights");
        app.back();
        awaitShows("My MP3");
        pick("My MP3");
        awaitShows("Harbor Song");
    }

    @Test
    public void playAlbumTrackShowsNowPlayingAndQueue() throws Exception {
        logIn(true);
        pick("Charts");
        awaitShows("ALBUMS");
        app.page("viewpager", 2);
        awaitShows("Copper Sky");
        pick("Copper Sky");
        awaitShows("Red Valley");
        pick("Red Valley");
        awaitShows("trackTitleText");
        awaitPlaying("Red Valley");
        assertEquals("Brass Ochre", kitchen.getMetadata().get("artist"));
        // Metadata reaching Kitchen doesn't mean the zone is playing yet, so the queue is opened
        // only after the active zone reports playing.
        await("Kitchen playing", TIMEOUT_MS, () -> {
            app.settle(20);
            return PlayerManager.getInstance().isPlaying(ApplicationSingleton.getInstance().getActiveZone());
        });
        app.tap("action_queue");
        awaitShows("Copper Morning");
        // The indicator marks the queue's current track.
        assertTrue(shows("playback_indicator"));
    }

    @Test
    public void previousOnAPlaylistsThirdTrackPlaysItsSecond() throws Exception {
        logIn(true);
        pick("My playlists");
        awaitShows("Top Picks");
        pick("Top Picks");
        awaitShows("Harbor Song");
        pick("Harbor Song");
        awaitShows("trackTitleText");
        awaitPlaying("Harbor Song");
        // within its first 3 s: Previous plays Red Valley, the track before it
        awaitEnabled("Previous");
        app.tap("Previous");
        // The returned title, compared with Red Valley, is whatever Kitchen is sent once Harbor
        // Song leaves.
        assertEquals("Red Valley", awaitKitchenLeaves("Harbor Song"));
        await("Red Valley on now playing", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Red Valley".equals(((TextView) app.find("trackTitleText")).getText().toString());
        });
    }

    @Test
    public void searchAutocompleteHistoryAndFullResults() throws Exception {
        logIn(true);
        search("copper");
        awaitShows("Copper Morning");
        app.type("search_src_text", "harbor");
        // Typed text alone shows autocomplete rows; the editor's search action below opens the
        // full results pager.
        awaitShows("Harbor Song");
        ((TextView) app.find("search_src_text")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitShows("ARTISTS");
        // In the results pager, page 2 lists artists and page 3 lists albums, where this query
        // finds none.
        app.page("viewpager", 2);
        awaitShows("Cold Harbor");
        app.page("viewpager", 3);
        awaitShows("No matching albums");
        // Emptying the box brings back the history, which holds the query submitted above.
        app.type("search_src_text", "");
        awaitShows("PREVIOUS SEARCHES");
        assertTrue(shows("harbor"));
    }

    @Test
    public void blankSearchIsIgnored() throws Exception {
        logIn(true);
        search("   ");
        app.settle(500);
        // A whitespace-only query opens neither a result message nor the results pager, and the
        // history's clear action is still on screen.
        assertFalse(shows("No matches found") || shows("viewpager"));
        assertTrue(shows("action_clear_history"));
    }

    @Test
    public void artistPageTopTracksAlbumsSimilarAndRadio() throws Exception {
        logIn(true);
        search("ada");
        ((TextView) app.find("search_src_text")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitShows("ARTISTS");
        app.page("viewpager", 2);
        awaitShows("Ada Lane");
        pick("Ada Lane");
        awaitShows("Similar artists");
        assertTrue(shows("Top tracks") && shows("Glass River") && shows("Northern Lights"));
        pick("Similar artists");
        awaitShows("Brass Ochre");
        app.back();
        awaitShows("Top tracks");
        // clickMenuItem fires the options item directly, with no menu shown. The artist radio's
        // first track arrives with the artist's name as its station.
        shadowOf(app.current()).clickMenuItem(R.id.playArtistRadio);
        awaitPlaying("First Light");
        assertEquals("Ada Lane", kitchen.getMetadata().get("station"));
    }

    @Test
    public void artistWithoutRadioShowsNoRadioMessage() throws Exception {
        logIn(true);
        search("harbor");
        ((TextView) app.find("search_src_text")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitShows("ARTISTS");
        app.page("viewpager", 2);
        awaitShows("Cold Harbor");
        pick("Cold Harbor");
        awaitShows("Top tracks");
        shadowOf(app.current()).clickMenuItem(R.id.playArtistRadio);
        await("the no-radio message", TIMEOUT_MS, () -> {
            app.settle(100);
            // The latest dialog may be missing or already closed, and both cases are checked
            // before its views are searched.
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), "No radio channel available");
        });
        // The no-radio message must not come with anything started on Kitchen.
        assertFalse(kitchen.getMetadata().containsValue("Harbor Song"));
    }

    @Test
    public void settingsShowAccountAndSignOut() throws Exception {
        logIn(true);
        pick("Settings");
        awaitShows("Tester");
        pick("Sign out");
        await("the sign-out question", TIMEOUT_MS, () -> {
            app.settle(100);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitShows("username_edittext");
        assertFalse(DeezerService.getInstance().isLoggedIn());
    }

    @Test
    public void loveAnAlbumThenRemoveIt() throws Exception {
        logIn(true);
        pick("Charts");
        awaitShows("ALBUMS");
        app.page("viewpager", 2);
        awaitShows("Copper Sky");
        pick("Copper Sky");
        awaitShows("Red Valley");
        // The same item both adds and removes: on an album that is already a favourite, it asks
        // for confirmation before removing it.
        menuItem(R.id.addToFavorite);
        awaitToastSaying("added to your favorite albums");
        app.back();
        // Two backs leave the album page and then the charts pager, returning to the menu.
        app.back();
        awaitShows("My albums");
        pick("My albums");
        awaitShows("Copper Sky");
        assertTrue(shows("Northern Lights"));
        pick("Copper Sky");
        awaitShows("Red Valley");
        app.settle(500);
        menuItem(R.id.addToFavorite);
        awaitDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToastSaying("removed from your favorite albums");
        // the album's page, opened from My albums, closes itself
        awaitShows("Northern Lights");
        assertFalse(shows("Copper Sky"));
    }

    @Test
    public void favouritesFromARowsMenu() throws Exception {
        logIn(true);
        pick("Charts");
        awaitShows("Harbor Song");
        rowMenu("Harbor Song", R.id.addToFavorite);
        // awaitToastSaying lowercases only the toast, so the words passed to it must be lowercase.
        awaitToastSaying("harbor song was added to your favorite tracks");
        rowMenu("Copper Morning", R.id.addToFavorite);
        // a track already saved: the app's message, titled with the track, once
        rowMenu("Harbor Song", R.id.addToFavorite);
        // Saving a track that is already saved shows a dialog and no toast.
        awaitMessage("already");
        app.settle(1000);
        // After a second of settling, the count of every dialog shown so far that holds the text
        // Harbor Song must be exactly 1, which proves the message was shown only once.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> find(dialog.getWindow().getDecorView(), "Harbor Song")).count());
        dialogButton().performClick();
        app.page("viewpager", 2);
        awaitShows("Copper Sky");
        rowMenu("Copper Sky", R.id.addToFavorite);
        awaitToastSaying("copper sky was added to your favorite albums");
        app.back();
        awaitShows("My albums");
        pick("My albums");
        awaitShows("Copper Sky");
        rowMenu("Copper Sky", R.id.addToFavorite); // Delete album
        awaitDialog();
        dialogButton().performClick();
        awaitToastSaying("copper sky was removed from your favorite albums");
        await("Copper Sky gone", TIMEOUT_MS, () -> {
            app.settle(100);
            return !shows("Copper Sky") && shows("Northern Lights");
        });
        app.back();
        awaitShows("My playlists");
        pick("My playlists");
        awaitShows("Favorite tracks");
        pick("Favorite tracks");
        awaitShows("Copper Morning");
        assertTrue(shows("Harbor Song"));
    }

    @Test
    public void aTrackAlreadyInThePlaylistIsNotAddedTwice() throws Exception {
        logIn(true);
        pick("Charts");
        awaitShows("Copper Morning");
        rowMenu("Copper Morning", R.id.addToPlaylist);
        awaitShows("Morning Mix");
        pick("Morning Mix");
        awaitMessage("Morning Mix");
        // The dialog must name the track, with its exact text, as well as the playlist.
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Copper Morning"));
    }

    @Test
    public void albumAndArtistRowMenusHoldWhatTheirScreensDo() throws Exception {
        logIn(true);
        pick("Charts");
        awaitShows("ALBUMS");
        app.page("viewpager", 2);
        awaitShows("Copper Sky");
        // The tap hits the first context_menu view found, which opens the first row's menu.
        app.tap("context_menu");
        assertEquals(Arrays.asList(R.id.addToFavorite, R.id.goToArtist), menuIds());
        // Back closes the open popup before the next tab is opened.
        app.back();
        app.page("viewpager", 3);
        awaitShows("Brass Ochre");
        app.tap("context_menu");
        assertEquals(Arrays.asList(R.id.addToFavorite), menuIds());
    }

    @Test
    public void createPlaylistWithATrackRemoveTheTrackDeleteThePlaylist() throws Exception {
        logIn(true);
        pick("Charts");
        awaitShows("Harbor Song");
        rowMenu("Harbor Song", R.id.addToPlaylist);
        awaitShows("Morning Mix");
        pick("Create new playlist");
        awaitShows("edittext");
        // The new playlist's positive button stays disabled until a name is typed.
        assertFalse(dialogButton().isEnabled());
        app.type("edittext", "Road Trip");
        dialogButton().performClick();
        // Gives the name dialog and the playlist picker time to close before back leaves the
        // charts.
        app.settle(300); // the dialogs close
        app.back();
        awaitShows("My playlists");
        pick("My playlists");
        // The trailing space matters. For example, a count of "12 tracks" starts with "1" but not
        // with "1 ", so it never passes for one track.
        awaitCount("Road Trip", "1 ");
        // the counts follow an add to the playlist and a removal from it
        pick("Top Picks");
        awaitShows("Glass River");
        rowMenu("Glass River", R.id.addToPlaylist);
        awaitShows("Road Trip");
        pick("Road Trip");
        awaitToastSaying("glass river");
        app.back();
        awaitCount("Road Trip", "2 ");
        pick("Road Trip");
        awaitShows("Harbor Song");
        // On the playlist's own page, the same add item removes the track from the playlist.
        rowMenu("Harbor Song", R.id.addToPlaylist);
        await("Harbor Song removed", TIMEOUT_MS, () -> {
            app.settle(100);
            return !shows("Harbor Song") && shows("Glass River");
        });
        app.back();
        awaitCount("Road Trip", "1 ");
        // Delete is on the playlist's row menu in My playlists and asks for confirmation first.
        rowMenu("Road Trip", R.id.deletePlaylist);
        awaitDialog();
        dialogButton().performClick();
        await("Road Trip gone", TIMEOUT_MS, () -> {
            app.settle(100);
            return !shows("Road Trip") && shows("Morning Mix");
        });
    }

    @Test
    public void freeAccountsFlowSkipsStopAtTheHourlyLimit() throws Exception {
        logIn(false);
        app.tap("deezer_skip_upgrade_button");
        awaitShows("Flow");
        pick("Flow");
        awaitPlaying("Glass River");
        // Five skips succeed, and the expected titles wrap around, so the flow repeats its four
        // tracks. The sixth skip is then refused.
        for (String next : new String[]{"Copper Morning", "Red Valley", "Harbor Song", "Glass River", "Copper Morning"}) {
            pressNext();
            awaitPlaying(next);
        }
        pressNext();
        awaitShows("Hourly skip limit reached");
        awaitShows("You have reached your limit of skips for this hour. Please try again later.");
        app.settle(1000);
        // A second later Kitchen still holds the track from before the refused skip, so the limit
        // stopped playback from advancing.
        assertEquals("Copper Morning", kitchen.getMetadata().get("title"));
    }

    /** Taps the now playing screen's Next control (debounced: the next tap waits out its delay). */
    private void pressNext() throws Exception {
        ArrayList<View> found = new ArrayList<>();
        // Next is matched by content description, not by visible text. If no such view is found,
        // get(0) throws at once.
        app.current().getWindow().getDecorView().findViewsWithText(found, "Next", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        // 600 ms on the main looper waits out the debounce, so the next press is not swallowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }


    /** The positive button of the dialog on top. */
    private View dialogButton() {
        // The latest dialog must be a support AlertDialog, or the cast throws.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the item of the screen's options menu (the overflow's items as the screen builds them). */
    private void menuItem(int id) throws Exception {
        Activity activity = app.current();
        // The menu is built by hand with onCreatePanelMenu and then onPreparePanel, the order an
        // activity's own options menu takes, so the item's state after preparing is what the
        // screen would show.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(id);
        // onPreparePanel is not called again; each poll re-reads the state of the same item after
        // settling.
        await("the menu's item ready", TIMEOUT_MS, () -> {
            app.settle(100);
            return item.isVisible() && item.isEnabled();
        });
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** Waits until the latest toast says this (in any case). */
    private void awaitToastSaying(String words) throws Exception {
        await("a toast saying " + words, TIMEOUT_MS, () -> {
            app.settle(100);
            String toast = ShadowToast.getTextOfLatestToast();
            // A null toast means none has appeared yet. For example, the toast "Copper Sky was
            // added to your favorite albums" becomes lowercase and contains "copper sky was
            // added".
            return toast != null && toast.toLowerCase().contains(words);
        });
    }

    /** Waits until the dialog on top shows a message holding these words. */
    private void awaitMessage(String words) throws Exception {
        await("a message saying " + words, TIMEOUT_MS, () -> {
            app.settle(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // android.R.id.message is the standard message view of an AlertDialog. A dialog that
            // is closed, or has no such view, keeps the poll going.
            TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
            return message != null && message.getText().toString().contains(words);
        });
    }

    /** Waits until the track count under the playlist's row in My playlists begins so. */
    private void awaitCount(String playlist, String count) throws Exception {
        await(playlist + " counting " + count, TIMEOUT_MS, () -> {
            app.settle(100);
            List<String> texts = texts();
            // The count is taken to be the text that comes right after the playlist's name in
            // texts().
            return texts.contains(playlist) && texts.get(texts.indexOf(playlist) + 1).startsWith(count);
        });
    }

    private void awaitDialog() throws Exception {
        // Any showing dialog passes; its content is not checked.
        await("a dialog", TIMEOUT_MS, () -> {
            app.settle(100);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
    }

    /**
     * A depth-first walk over the view tree. A TextView matches only if its whole text equals the
     * given text, so "Harbor Song" does not match "Harbor Song was added".
     */
    private static boolean find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** From the main menu's search item: the search box with this text typed. */
    private void search(String query) throws Exception {
        // clickMenuItem opens the search item directly, and typing waits until the search box is
        // showing.
        shadowOf(app.current()).clickMenuItem(R.id.action_search);
        awaitShows("search_src_text");
        app.type("search_src_text", query);
    }
}
