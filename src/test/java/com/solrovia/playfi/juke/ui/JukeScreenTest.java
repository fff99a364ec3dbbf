package com.solrovia.playfi.juke.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import com.polk.playfi.R;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.TestSupport;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.stubs.StandInMusicServer;
import com.solrovia.playfi.widget.ListItemData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The Juke screens from the tile on Kitchen's connected zone, on the stand-in Juke SDK front. */
@Config(qualifiers = "h1600dp")
public class JukeScreenTest extends ScreenTest {
    /**
     * Must look like an e-mail address: logIn shows a bare name being refused before this one is
     * accepted.
     */
    private static final String USER = "test@example.com";
    private static final String PASSWORD = "pw";

    /**
     * Runs before every test; the reset drops any sign-in an earlier test left, so each test
     * reaches the login form first.
     */
    @Before
    public void loggedOut() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        subscription(false);
        JukeService.getInstance().reset();
    }

    @After
    public void stopPlaying() throws Exception {
        // Stops whatever the test sent to zone 0, so that it does not keep playing into the next
        // test.
        PlayerManager.getInstance().clearZone(ZoneLayout.ZONE_0);
        subscription(false);
        // the stand-in account's playlists as they were, without the ones a test created
        JsonArray playlists = StandInMusicServer.catalog("juke").getAsJsonArray("playlists");
        // Removes from the end only while the last playlist is named Road Songs or Morning Mix,
        // the names tests create; e.g. the twenty Road Songs added by addToAPlaylistOfTwenty are
        // removed one by one, and the loop stops at the first playlist with another name.
        while (Arrays.asList("Road Songs", "Morning Mix").contains(playlists.get(playlists.size() - 1).getAsJsonObject().get("name").getAsString())) {
            playlists.remove(playlists.size() - 1);
        }
    }

    /** Test only: the stand-in account's subscription. */
    private static void subscription(boolean active) throws Exception {
        // The JNI class is looked up by name and the static setter is called reflectively;
        // ClassParameter passes the primitive boolean type so the setter is found by its exact
        // signature.
        ReflectionHelpers.callStaticMethod(Class.forName("com.solrovia.playfi.sdk.juke.PlayFiJukeSDKJNI"),
                "setSubscriptionActive", ClassParameter.from(boolean.class, active));
    }

    /** Opens Juke and signs in through the login screen. */
    private void signIn() throws Exception {
        // Sign-in is treated as done once the menu's Discover row shows.
        openService("Juke", JukeActivity.class);
        awaitShows("username_edittext");
        app.type("username_edittext", USER);
        app.type("password_edittext", PASSWORD);
        app.tap("button1");
        awaitShows("Discover");
    }

    /**
     * Checks the two links first, then the e-mail check, then a good sign-in whose menu shows the
     * account's name.
     */
    @Test
    public void logIn() throws Exception {
        subscription(true);
        openService("Juke", JukeActivity.class);
        awaitShows("username_edittext");
        app.tap("forgot_password_textview");
        app.tap("button2");
        // Gives the taps time to send their pages, which the test app records in otherApps.
        app.settle(300);
        List<String> pages = new ArrayList<>();
        for (Intent page : app.otherApps) {
            pages.add(page.getDataString());
        }
        assertTrue(pages.contains("https://juke.com/de/de/authentication/forgot-password"));
        assertTrue(pages.contains("https://www.juke.com/de/de/register"));
        app.type("username_edittext", "listener");
        app.type("password_edittext", PASSWORD);
        app.tap("button1");
        awaitShows("A valid email is required");
        // The password typed earlier stays in its field, so only the user name is typed again.
        app.type("username_edittext", USER);
        app.tap("button1");
        awaitShows("Discover");
        assertTrue(shows("Test Listener"));
    }

    @Test
    public void browse() throws Exception {
        subscription(true);
        signIn();
        tapRowShowing("Discover");
        awaitShows("Track charts");
        assertTrue(shows("Blue Hour") && shows("Album charts"));
        backToMenu();
        // Each entry names the menu row to tap, a text whose appearance marks the screen as
        // loaded, and a text that must be listed on it.
        String[][] screens = {{"Playlists", "BY JUKE", "Beat Mix"}, {"Charts", "ALBUMS", "Blue Keys"},
                {"Radio", "Beat Radio", "Jazz Radio"}, {"Genres", "Electronic", "Jazz"}};
        for (String[] screen : screens) {
            tapRowShowing(screen[0]);
            awaitShows(screen[1]);
            assertTrue(screen[2], shows(screen[2]));
            backToMenu();
        }
    }

    @Test
    public void genreTabs() throws Exception {
        subscription(true);
        signIn();
        tapRowShowing("Genres");
        awaitShows("Electronic");
        tapRowShowing("Electronic");
        awaitShows("Night Drive");
        app.tap("ALBUMS");
        awaitShows("Beat Street");
        app.tap("TRACKS");
        awaitShows("Beat One");
    }

    @Test
    public void searchWithHistory() throws Exception {
        subscription(true);
        signIn();
        shadowOf(app.current()).clickMenuItem(R.id.action_search);
        awaitShows("search_src_text");
        // Typing without submitting must bring up suggestions, such as the artist matched by the
        // first two letters.
        app.type("search_src_text", "be");
        awaitShows("Beat Collective");
        ((SearchView) app.find("generic_search_query")).setQuery("beat", true);
        awaitShows("TRACKS");
        assertTrue(shows("ARTISTS") && shows("ALBUMS") && shows("PLAYLISTS"));
        // albums, tracks and playlists on their own tabs: the user swipes to each
        app.page("viewpager", 2);
        awaitShows("Beat Street");
        assertFalse(shows("Blue Keys"));
        app.page("viewpager", 3);
        awaitShows("Upbeat");
        app.page("viewpager", 4);
        awaitShows("Beat Mix");
        // Emptying the field shows the search history, which now holds the query submitted above.
        app.type("search_src_text", "");
        awaitShows("beat");
    }

    @Test
    public void playTracksOfAPlaylist() throws Exception {
        subscription(true);
        signIn();
        tapRowShowing("Playlists");
        awaitShows("Beat Mix");
        tapRowShowing("Beat Mix");
        awaitShows("Night Drive");
        assertTrue(shows("Beat One") && shows("Keys Down"));
        tapRowShowing("Night Drive");
        awaitKitchenPlaying("Night Drive");
        awaitShows("trackTitleText");
        assertEquals("Night Drive", ((TextView) app.find("trackTitleText")).getText().toString());
    }

    @Test
    public void playARadioStation() throws Exception {
        subscription(true);
        signIn();
        tapRowShowing("Radio");
        awaitShows("Beat Radio");
        tapRowShowing("Beat Radio");
        TestSupport.await("Beat Radio on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Beat Radio".equals(kitchen.getMetadata().get("station")) && "Juke_Radio".equals(kitchen.getMetadata().get("source"));
        });
        awaitShows("trackTitleText");
    }

    @Test
    public void favouritesAndPlaylists() throws Exception {
        subscription(true);
        signIn();
        tapRowShowing("Playlists");
        awaitShows("Beat Mix");
        tapRowShowing("Beat Mix");
        awaitShows("Night Drive");
        // Night Drive added to My Music from its row's menu
        contextMenuItem("Night Drive", "Add to my music");
        app.settle(500);
        backToMenu();
        tapRowShowing("My music");
        // the tracks on My Music's third tab
        awaitShows("viewpager");
        // Swipes to page 3, the tracks of My music.
        app.page("viewpager", 3);
        awaitShows("Night Drive");
        assertTrue(shows("1 Track"));
        // and removed again from My Music
        contextMenuItem("Night Drive", "Remove from my music");
        TestSupport.await("Night Drive gone from My Music", TIMEOUT_MS, () -> {
            app.settle(100);
            return !shows("Night Drive");
        });
    }

    @Test
    public void addATrackToAPlaylist() throws Exception {
        subscription(true);
        signIn();
        tapRowShowing("Playlists");
        awaitShows("Beat Mix");
        tapRowShowing("Beat Mix");
        awaitShows("Night Drive");
        // the user has no playlist yet: the dialog asks straight away for a new one's name
        contextMenuItem("Night Drive", "Add to my playlist");
        // Relies on the catalog holding no playlist of the user's yet, which the cleanup after
        // each test keeps true.
        nameTheNewPlaylist("Road Songs");
        awaitToast("Night Drive added to Road Songs");
        // now the dialog lists it
        contextMenuItem("Keys Down", "Add to my playlist");
        dialogItem("Road Songs");
        awaitToast("Keys Down added to Road Songs");
    }

    /** With 20 playlists, exactly one page, the dialog lists each of them once. */
    @Test
    public void addToAPlaylistOfTwenty() throws Exception {
        JsonObject catalog = StandInMusicServer.catalog("juke");
        JsonArray playlists = catalog.getAsJsonArray("playlists");
        for (int i = 0; i < 20; i++) {
            JsonObject playlist = new JsonObject();
            // Ids continue from the catalog's current size, e.g. with 5 playlists they run up6 to
            // up25, so none repeats; the owner is the account's own user id, so each counts as the
            // user's playlist.
            playlist.addProperty("id", "up" + (playlists.size() + 1));
            playlist.addProperty("name", "Road Songs");
            playlist.add("owner", catalog.getAsJsonObject("account").get("user_id"));
            playlist.add("tracks", new JsonArray());
            playlists.add(playlist);
        }
        subscription(true);
        signIn();
        tapRowShowing("Playlists");
        awaitShows("Beat Mix");
        tapRowShowing("Beat Mix");
        awaitShows("Keys Down");
        contextMenuItem("Keys Down", "Add to my playlist");
        TestSupport.await("the playlists listed", TIMEOUT_MS, () -> {
            app.settle(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && rowShowing(dialogList(), "Road Songs") != null;
        });
        // scrolled to its end, as a user looking further down does
        dialogList().setSelection(dialogList().getCount() - 1);
        app.settle(3000);
        ListAdapter adapter = dialogList().getAdapter();
        int listed = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Counts adapter items rather than visible rows, so rows scrolled out of view are
            // still counted; exactly 20 means no playlist is missing or listed twice.
            if (adapter.getItem(i) instanceof ListItemData && "Road Songs".equals(String.valueOf(((ListItemData) adapter.getItem(i)).getTitle()))) {
                listed++;
            }
        }
        assertEquals(20, listed);
        app.back();
    }

    /** Playlists created in My playlists one after the other are listed there at once, each with its creation date and no tracks, also after one was opened. */
    @Test
    public void createAPlaylistInMyPlaylists() throws Exception {
        subscription(true);
        signIn();
        tapRowShowing("My playlists");
        awaitShows("You have not created any playlists yet.");
        String roadSongs = createFromTheMenu("Road Songs");
        awaitRowShowing("Road Songs", roadSongs);
        String morningMix = createFromTheMenu("Morning Mix");
        awaitRowShowing("Morning Mix", morningMix);
        awaitRowShowing("Road Songs", roadSongs);
        tapRowShowing("Morning Mix");
        TestSupport.await("Morning Mix open", TIMEOUT_MS, () -> {
            app.settle(100);
            // The playlist counts as open once the tabs of My playlists no longer show.
            return !shows("sliding_tabs");
        });
        app.back();
        awaitRowShowing("Morning Mix", morningMix);
        awaitRowShowing("Road Songs", roadSongs);
    }

    /** Creates a playlist from the screen's ⋮; answers what its row should say: "Created DATE, 0 tracks". */
    private String createFromTheMenu(String name) throws Exception {
        // Clears earlier toasts, so that on the second call the wait is not met by the first
        // playlist's "New playlist created".
        ShadowToast.reset();
        shadowOf(app.current()).clickMenuItem(R.id.create_new_playlist);
        nameTheNewPlaylist(name);
        awaitToast("New playlist created");
        JsonArray playlists = StandInMusicServer.catalog("juke").getAsJsonArray("playlists");
        // The catalog's last playlist is the one just created, so its created_at is what the row
        // should show.
        String created = playlists.get(playlists.size() - 1).getAsJsonObject().get("created_at").getAsString();
        // Takes the year from characters 0 to 3, the month from 5 to 6 and the day from 8 to 9 of
        // created_at, and writes them as month/day/year.
        String date = created.substring(5, 7) + "/" + created.substring(8, 10) + "/" + created.substring(0, 4);
        // Builds the expected row text from the same plural resource the app uses, with the
        // quantity 0 and the arguments date and 0 tracks.
        return RuntimeEnvironment.getApplication().getResources().getQuantityString(R.plurals.Playlist_CreatedAt_Tracks, 0, date, 0);
    }

    private void awaitRowShowing(String name, String text) throws Exception {
        TestSupport.await(name + " showing " + text, TIMEOUT_MS, () -> {
            // Redraws before each check, so that a row added to the list is laid out before it is
            // looked for.
            frame();
            View row = rowShowing((ListView) app.find("list"), name);
            return row != null && holds(row, text);
        });
    }

    /** Waits for the new playlist's name to be asked, then names it and confirms. */
    private void nameTheNewPlaylist(String name) throws Exception {
        TestSupport.await("the new playlist's name asked", TIMEOUT_MS, () -> {
            app.settle(100);
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        // The name goes into the dialog's edit field; the positive button then confirms it.
        app.type("edittext", name);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** Opens the menu of the row showing text and picks its item once shown. */
    private void contextMenuItem(String text, String item) throws Exception {
        // Taps the row's own menu button, which opens a dialog listing the actions.
        rowShowing((ListView) app.find("list"), text).findViewById(R.id.context_menu).performClick();
        dialogItem(item);
    }

    /** Picks the row of the shown dialog's list showing item, once shown. */
    private void dialogItem(String item) throws Exception {
        // Waits until the latest dialog is showing and its list has a row with the item, since the
        // dialog's list may fill after it opens.
        TestSupport.await("the menu item " + item, TIMEOUT_MS, () -> {
            app.settle(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && rowShowing(dialogList(), item) != null;
        });
        ListView list = dialogList();
        View row = rowShowing(list, item);
        // performItemClick needs the adapter position, which is the first visible position plus
        // the row's index among the list's children; e.g. first visible 2 and child 1 give
        // position 3.
        int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * The list of the most recently shown dialog, found by searching its window's views.
     */
    private static ListView dialogList() {
        return findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Searches depth first, a view before its children and children in order, and returns the
     * first ListView met, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void playAnAlbum() throws Exception {
        subscription(true);
        signIn();
        tapRowShowing("Charts");
        awaitShows("Blue Keys");
        tapRowShowing("Beat Street");
        awaitShows("Street Lights");
        assertTrue(shows("Beat One") && shows("Upbeat"));
        tapRowShowing("Upbeat");
        awaitKitchenPlaying("Upbeat");
        // the album's third track, within its first 3 s: Previous plays the second
        awaitShows("trackTitleText");
        // Previous is tapped only once it is enabled, since a tap made earlier would have no
        // effect.
        awaitEnabled("Previous");
        app.tap("Previous");
        // Within the first seconds of a track Previous must go back a track rather than restart,
        // so the title that follows Upbeat must be the album's previous track.
        assertEquals("Street Lights", awaitKitchenLeaves("Upbeat"));
        TestSupport.await("Street Lights on now playing", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Street Lights".equals(((TextView) app.find("trackTitleText")).getText().toString());
        });
        // Back to the album's list, whose rows include Beat Demo, which is not playable
        app.back();
        awaitRow("Beat Demo");
        // On the album's list the row of the track now playing shows the playback indicator.
        View playing = rowShowing((ListView) app.find("list"), "Street Lights");
        assertEquals(View.VISIBLE, playing.findViewById(R.id.playback_indicator).getVisibility());
    }

    @Test
    public void logOut() throws Exception {
        subscription(true);
        signIn();
        // The menu row with the account's name opens the sign-out dialog.
        tapRowShowing("Test Listener");
        app.settle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button signOut = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
        assertEquals("SIGN OUT", signOut.getText().toString());
        signOut.performClick();
        awaitShows("username_edittext");
        // Checks the service itself, not only the screen, so the sign-out must really end the
        // session.
        assertFalse(JukeService.getInstance().isLoggedIn());
    }

    private void awaitKitchenPlaying(String title) throws Exception {
        // Compares only the title that Kitchen was sent, not its source.
        TestSupport.await(title + " on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return title.equals(kitchen.getMetadata().get("title"));
        });
    }

    /**
     * Presses Back until the menu, recognised by its My music row, shows, waiting briefly after
     * each press for the screen to change.
     */
    private void backToMenu() throws Exception {
        while (!shows("My music")) {
            app.back();
            app.settle(300);
        }
    }
}
