/*
 * Drives the Pandora screens through the UI under Robolectric, with one scenario per test. Each
 * test opens the service from Kitchen's tile, usually signs in through logIn, then works rows,
 * menus and playback controls and checks both the screen and Kitchen's metadata. The helpers build
 * on each other: logIn calls open, and playCoastline calls logIn and then pick, which climbs from
 * a matched view to its AdapterView row. Tests that change the server's catalog copy the affected
 * JSON first and put it back in a finally block. The @After hook runs whatever a test's outcome,
 * so session state does not leak into the next test.
 */
package com.solrovia.playfi.pandora.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.polk.playfi.R;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.config.ControllerManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pandora's jobs from its tile on Kitchen's connected zone (a tall screen: every list row shows). */
@Config(qualifiers = "w360dp-h1400dp")
public class PandoraScreenTest extends ScreenTest {

    @After
    public void newProcess() throws Exception {
        // signed out as the app's log out does, and as a new process would: the next launch is the app's first run again
        ControllerManager.getInstance().signOut();
        ApplicationSingleton.getInstance().cleanup();
    }

    /** Opens Pandora from Kitchen's tile (the phone-state permission granted, as the user does when asked). */
    private void open() throws Exception {
        // The permission is granted on the application's shadow before the activity starts, so the
        // activity finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        openService("Pandora", PandoraActivity.class);
    }

    /**
     * Opens the service, fills the login form with a fixed user and the given password, then taps
     * button1 without waiting for the result. Callers await what follows: the station list for
     * "pw", or the status text for a wrong password.
     */
    private void logIn(String password) throws Exception {
        open();
        awaitShows("username_edittext");
        app.type("username_edittext", "p@example.com");
        app.type("password_edittext", password);
        app.tap("button1");
    }

    /** Picks the list row that shows this text. */
    private void pick(String text) {
        // app.find may return a text view inside a row's layout rather than the row itself. The
        // loop climbs parents until it reaches the view whose parent is the list. If the text is
        // not inside any AdapterView, the climb ends in a failed cast or a null parent and throws.
        View view = app.find(text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        // The position comes from the list itself, so it counts any header rows the same way the
        // list's click listener does.
        int position = list.getPositionForView(view);
        // performItemClick calls the list's OnItemClickListener as a tap on the row would, with no
        // touch events involved.
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void logInListsMyStations() throws Exception {
        logIn("pw");
        // Only one station is awaited, so the other two must already show once the first does, in
        // the same fill of the list.
        awaitShows("Miles Avenue Radio");
        assertTrue(shows("Coastline Radio") && shows("Shared Favourites"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        logIn("nope");
        awaitShows("status_text");
        // The status text showing is not enough on its own. The settle gives the screen time to
        // move on to the stations if it were going to, and the checks then rule that out.
        app.settle(2000);
        assertTrue(shows("username_edittext") && !shows("Miles Avenue Radio"));
        assertEquals("Login failed", ((TextView) app.find("status_text")).getText().toString());
    }

    @Test
    public void playAStation() throws Exception {
        logIn("pw");
        awaitShows("Coastline Radio");
        pick("Coastline Radio");
        // Kitchen's metadata changes off the UI thread. The check polls, settling the UI for 100
        // ms between tries, until the station name arrives or TIMEOUT_MS runs out.
        await("Kitchen playing Coastline Radio", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Coastline Radio".equals(kitchen.getMetadata().get("station"));
        });
        // Artist and title are read only after the station has matched, from the same metadata
        // map.
        assertEquals("Coastline", kitchen.getMetadata().get("artist"));
        assertEquals("Low Tide", kitchen.getMetadata().get("title"));
        assertTrue(shows("now_playing_controls_holder"));
        // The now-playing view is checked separately from the speaker: the track title is awaited
        // on screen before the artist is read from trackArtistText.
        awaitShows("Low Tide");
        assertEquals("Coastline", ((TextView) app.find("trackArtistText")).getText().toString());
    }

    /** The keyboard's Next on the password field (an editor action without a key event) leaves the screen as it was. */
    @Test
    public void keyboardNextOnThePasswordField() throws Exception {
        open();
        awaitShows("password_edittext");
        app.type("username_edittext", "p@example.com");
        app.type("password_edittext", "pw");
        ((TextView) app.find("password_edittext")).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // The settle gives any sign-in the editor action might have started time to reach the
        // station list, which the assertion then rules out.
        app.settle(300);
        assertTrue(shows("password_edittext") && !shows("Miles Avenue Radio"));
    }

    @Test
    public void resetPasswordSendsTheEmail() throws Exception {
        open();
        awaitShows("forgot_password_textview");
        app.tap("forgot_password_textview");
        awaitShows("Reset password");
        app.type("username_edittext", "p@example.com");
        app.tap("Reset password");
        await("the e-mail sent", TIMEOUT_MS, () -> {
            app.settle(100);
            // Both the toast and the password field must hold, so the test passes only once the
            // reset has been answered and the login form is back.
            return "Email sent".equals(ShadowToast.getTextOfLatestToast()) && shows("password_edittext");
        });
    }

    /** The phone turned while the reset request runs: its answer comes to the turned screen, which can be used again. */
    @Test
    public void resetPasswordAnsweredAfterATurn() throws Exception {
        open();
        awaitShows("forgot_password_textview");
        app.tap("forgot_password_textview");
        awaitShows("Reset password");
        app.type("username_edittext", "nobody@example.com");
        // the stand-in's catalog held while the phone turns, so the request's answer comes after the turn
        synchronized (com.solrovia.playfi.stubs.StandInMusicServer.class) {
            app.tap("Reset password");
            // turn recreates the activity while the lock is still held. The reset's answer
            // therefore has to reach the new instance for its button to come back enabled.
            app.turn();
        }
        // awaitEnabled passes once the recreated screen has taken the answer. The username field
        // is then checked for the same re-enabling.
        awaitEnabled("Reset password");
        assertTrue(app.find("username_edittext").isEnabled());
    }

    /** A field's clear button shows beside it only while it holds text, and Reset password shows none. */
    @Test
    public void clearButtonsShowBesideFieldsWithText() throws Exception {
        open();
        awaitShows("username_edittext");
        assertFalse(shows("username_clear_text_button") || shows("password_clear_text_button"));
        app.type("username_edittext", "p@example.com");
        app.type("password_edittext", "pw");
        // assertBeside reads window positions and sizes, which stay at zero until a layout pass
        // has run.
        frame();
        assertBeside("username");
        assertBeside("password");
        // The password's clear button is checked as hidden right after the tap, with no settle in
        // between.
        app.tap("password_clear_text_button");
        assertFalse(shows("password_clear_text_button"));
        app.tap("forgot_password_textview");
        awaitShows("Reset password");
        assertFalse(shows("username_clear_text_button") || shows("password_clear_text_button"));
    }

    /** The field's clear button stands at the height of the field, to its right. */
    private void assertBeside(String field) {
        View edit = app.find(field + "_edittext");
        View clear = app.find(field + "_clear_text_button");
        int[] editAt = new int[2];
        int[] clearAt = new int[2];
        edit.getLocationInWindow(editAt);
        clear.getLocationInWindow(clearAt);
        // The button's vertical middle must fall strictly inside the field's band. For example, a
        // field at y 200 with height 48 and a button at y 210 with height 28 give a middle of 224,
        // which lies inside 200..248. The button's left edge must also be at or past the field's
        // right edge.
        int middle = clearAt[1] + clear.getHeight() / 2;
        assertTrue(field, middle > editAt[1] && middle < editAt[1] + edit.getHeight() && clearAt[0] >= editAt[0] + edit.getWidth());
    }

    @Test
    public void activateANewAccountShowsCodeAndUrl() throws Exception {
        open();
        // On the login screen, button2 leads to account activation, whose code and message this
        // test checks.
        awaitShows("button2");
        app.tap("button2");
        awaitShows("uniqueIDTextView");
        // The code arrives after a request, so its text is polled until it carries the ACT-
        // prefix.
        await("the activation code", TIMEOUT_MS, () -> {
            app.settle(100);
            return ((TextView) app.find("uniqueIDTextView")).getText().toString().startsWith("ACT-");
        });
        assertTrue(((TextView) app.find("createAccountMessageTextView")).getText().toString().contains("/pandora/activate"));
    }


    /**
     * Polls until Robolectric's latest dialog exists and is showing, settling the UI between
     * tries, then returns that dialog to the caller.
     */
    private android.app.Dialog awaitDialog() throws Exception {
        await("a dialog", TIMEOUT_MS, () -> {
            app.settle(100);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        return ShadowDialog.getLatestDialog();
    }

    private void playCoastline() throws Exception {
        logIn("pw");
        awaitShows("Coastline Radio");
        pick("Coastline Radio");
        awaitShows("Low Tide");
    }

    /**
     * Returns the first view in the current window whose content description contains this text.
     * findViewsWithText matches a substring, ignoring case. views.get(0) throws
     * IndexOutOfBoundsException when nothing matches.
     */
    private View control(String description) {
        ArrayList<View> views = new ArrayList<>();
        app.current().getWindow().getDecorView().findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return views.get(0);
    }

    @Test
    public void sortMyStationsByName() throws Exception {
        logIn("pw");
        awaitShows("Miles Avenue Radio");
        // The menu item is clicked through the activity's shadow, so no overflow menu has to be
        // opened first.
        shadowOf(app.current()).clickMenuItem(R.id.action_sort_by_name);
        app.settle(1500);
        // texts() is read after the settle so the re-sorted list has redrawn. By name, Coastline
        // Radio comes before Miles Avenue Radio.
        assertTrue(texts().indexOf("Coastline Radio") < texts().indexOf("Miles Avenue Radio"));
        shadowOf(app.current()).clickMenuItem(R.id.action_sort_by_date);
        app.settle(1500);
        // Sorting by date reverses the pair, so both orders are proven from the same data.
        assertTrue(texts().indexOf("Miles Avenue Radio") < texts().indexOf("Coastline Radio"));
    }

    @Test
    public void renameAStation() throws Exception {
        logIn("pw");
        awaitShows("Coastline Radio");
        rowMenu("Coastline Radio", R.id.rename);
        android.app.Dialog dialog = awaitDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("Shore Radio");
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        awaitShows("Shore Radio");
        // The rename is undone at the end, so later tests in this class still find Coastline
        // Radio.
        rowMenu("Shore Radio", R.id.rename);
        dialog = awaitDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("Coastline Radio");
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        awaitShows("Coastline Radio");
    }

    @Test
    public void deleteAStation() throws Exception {
        // getAsJsonArray returns the member itself, so the deletion made through the app shows up
        // in mine, and the finally block can restore it in place.
        com.google.gson.JsonArray mine = com.solrovia.playfi.stubs.StandInMusicServer.catalog("pandora").getAsJsonObject("account").getAsJsonArray("stations");
        com.google.gson.JsonArray before = mine.deepCopy();
        try {
            logIn("pw");
            awaitShows("Shared Favourites");
            rowMenu("Shared Favourites", R.id.delete);
            android.app.Dialog dialog = awaitDialog();
            ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            await("the station gone", TIMEOUT_MS, () -> {
                app.settle(100);
                return !shows("Shared Favourites") && shows("Coastline Radio");
            });
        } finally {
            // The array is emptied and refilled rather than replaced, because the catalog still
            // holds this same array instance.
            while (mine.size() > 0) {
                mine.remove(0);
            }
            mine.addAll(before);
        }
    }

    @Test
    public void thumbUpThenThumbDownSkips() throws Exception {
        playCoastline();
        control("Thumbs up").performClick();
        await("thumbs up shown", TIMEOUT_MS, () -> {
            app.settle(100);
            // isSelected turning true is the sign that the thumbs-up was taken.
            return control("Thumbs up").isSelected();
        });
        control("Thumbs down").performClick();
        await("the next track on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            // Any title other than Low Tide counts, so the test does not depend on which track
            // comes next.
            return !"Low Tide".equals(kitchen.getMetadata().get("title"));
        });
    }

    @Test
    public void nowPlayingFollowsTheNextTrackByItself() throws Exception {
        playCoastline();
        // the stand-in's tones last 3 s: the station's next track follows by itself
        await("now playing showing Kitchen's next track", TIMEOUT_MS, () -> {
            // the clock moves on: the player posts its playback events 150 ms later
            frame();
            String title = kitchen.getMetadata().get("title");
            // The title must be non-null, new and shown on screen. A gap in the metadata between
            // tracks therefore cannot pass the check.
            return title != null && !"Low Tide".equals(title) && shows(title);
        });
    }

    @Test
    public void bookmarkATrack() throws Exception {
        playCoastline();
        shadowOf(app.current()).clickMenuItem(R.id.action_bookmark);
        await("the bookmark toast", TIMEOUT_MS, () -> {
            app.settle(100);
            // Only the start of the toast is compared, so whatever text follows "Track bookmarked"
            // does not matter.
            return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Track bookmarked");
        });
    }

    @Test
    public void browseGenreStations() throws Exception {
        logIn("pw");
        awaitShows("Miles Avenue Radio");
        shadowOf(app.current()).clickMenuItem(R.id.menu_browse_genres);
        awaitShows("Jazz");
        pick("Jazz");
        awaitShows("Smooth Jazz Radio");
        // Classic Rock Radio must not show, which proves the list holds only the picked genre's
        // stations.
        assertTrue(shows("Bebop Radio") && !shows("Classic Rock Radio"));
    }

    @Test
    public void createAStationFromASearch() throws Exception {
        logIn("pw");
        awaitShows("Miles Avenue Radio");
        shadowOf(app.current()).clickMenuItem(R.id.menu_create_station);
        awaitShows("search_src_text");
        app.type("search_src_text", "miles");
        awaitShows("Miles Avenue");
        // The second query replaces the first. awaitRow waits for the artist as a list row, which
        // pick then needs.
        app.type("search_src_text", "jazz");
        awaitRow("Jazz Harbour Trio");
        pick("Jazz Harbour Trio");
        await("Kitchen playing the new station", TIMEOUT_MS, () -> {
            app.settle(100);
            // Picking the artist makes Kitchen play a station named after it with " Radio"
            // appended.
            return "Jazz Harbour Trio Radio".equals(kitchen.getMetadata().get("station"));
        });
    }
    @Test
    public void addVarietyToAStation() throws Exception {
        // The second station of the catalog's "stations" array is the one this test adds variety
        // to as Coastline Radio. Its artists array is copied so it can be restored.
        com.google.gson.JsonObject coastline = com.solrovia.playfi.stubs.StandInMusicServer.catalog("pandora").getAsJsonArray("stations").get(1).getAsJsonObject();
        com.google.gson.JsonArray before = coastline.getAsJsonArray("artists").deepCopy();
        try {
            logIn("pw");
            awaitShows("Coastline Radio");
            rowMenu("Coastline Radio", R.id.addVariety);
            awaitShows("search_src_text");
            app.type("search_src_text", "jazz");
            awaitShows("Jazz Harbour Trio");
            pick("Jazz Harbour Trio");
            awaitShows("Nice job adding variety");
            assertTrue(coastline.getAsJsonArray("artists").contains(new com.google.gson.JsonPrimitive("Jazz Harbour Trio")));
        } finally {
            // The copy replaces the "artists" member, whatever the app added to it.
            coastline.add("artists", before);
        }
    }

    @Test
    public void skipUpToTheSkipLimit() throws Exception {
        playCoastline();
        try {
            for (int skip = 1; skip <= 6; skip++) {
                String before = kitchen.getMetadata().get("title");
                // The lambda needs an effectively final value, so the loop counter is copied into
                // skips.
                int skips = skip;
                control("Next").performClick();
                await("skip " + skip + " on Kitchen", TIMEOUT_MS, () -> {
                    app.settle(100);
                    // String.valueOf turns a null previous title into "null", so the comparison
                    // never throws. Each pass requires both the skip count to equal the loop
                    // number and the title to change. For example, on pass 3 the count must read
                    // 3.
                    return ControllerManager.getInstance().getCurrentStation().getSkipCount() == skips
                            && !String.valueOf(before).equals(kitchen.getMetadata().get("title"));
                });
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the button's debounce
            }
            // After six counted skips, the seventh Next is refused with the limit message.
            control("Next").performClick();
            awaitShows("No skips remaining");
        } finally {
            ControllerManager.getInstance().getCurrentStation().setSkipCount(0); // as the hourly reset does
        }
    }
}
