package com.solrovia.playfi.vtuner.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.polk.playfi.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.stubs.StandInMusicServer;
import com.solrovia.playfi.vtuner.AutomatedTestingActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

// a tall phone: the generic list screens stack their header views above the list
@Config(qualifiers = "w411dp-h2000dp-normal")
public class VtunerScreenTest extends ScreenTest {

    /** The user has allowed accounts and phone state. */
    @Before
    public void allowPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.GET_ACCOUNTS", "android.permission.READ_PHONE_STATE");
    }

    @Test
    public void searchStationsAndPodcasts() throws Exception {
        openService("Internet radio", VtunerActivity.class);
        awaitShows("Genres");
        shadowOf(app.current()).clickMenuItem(R.id.action_search);
        awaitShows("generic_search_query");
        ((SearchView) app.find("generic_search_query")).setQuery("jazz", true);
        awaitShows("Jazz Stories");
        assertTrue(shows("RADIO STATIONS"));
        assertTrue(shows("810 Blue Lantern Jazz"));
        assertFalse(shows("101.5 Harbor Rock"));
    }

    /**
     * Stops Kitchen's zone, as a new process starts with none playing: the player's zone state
     * outlives a test in this JVM, and a zone left playing the station makes the station's row open
     * now playing without starting it (allowNotification stops nothing).
     */
    @After
    public void stopPlaying() {
        PlayerManager.getInstance().stop(ZoneLayout.ZONE_0);
    }

    @Test
    public void browseAGenreAndPlayAStation() throws Exception {
        openService("Internet radio", VtunerActivity.class);
        awaitShows("Genres");
        pick(2, "Rock");
        pick(1, "Garage Radio");
        pick(2, "trackTitleText");
        await("Garage Radio on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Garage Radio".equals(kitchen.getMetadata().get("title"))
                    && "Vtuner_Radio".equals(kitchen.getMetadata().get("source"));
        });
        assertEquals("Garage Radio", ((TextView) app.find("trackTitleText")).getText().toString());
        awaitLiveClock();
    }

    @Test
    public void addAndRemoveAFavouriteStation() throws Exception {
        openService("Internet radio", VtunerActivity.class);
        awaitShows("Genres");
        pick(2, "Rock");
        pick(1, "Garage Radio");
        pick(2, "trackTitleText");
        app.settle(1500);
        shadowOf(app.current()).clickMenuItem(R.id.addToFavorite);
        await("the station among the favourites", TIMEOUT_MS, () -> {
            app.settle(100);
            return favourites().contains(new JsonPrimitive("s2"));
        });
        app.back();
        app.back();
        app.back();
        pick(1, "Garage Radio");
        pick(2, "trackTitleText");
        app.settle(1500);
        shadowOf(app.current()).clickMenuItem(R.id.addToFavorite);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE, "YES");
        await("the station no longer a favourite", TIMEOUT_MS, () -> {
            app.settle(100);
            return favourites().size() == 0;
        });
    }

    /**
     * The directory failing to list the favourites after a station's bookmark: Add to favorite is
     * offered again, and works once the directory answers.
     */
    @Test
    public void addAFavouriteAgainAfterAFailure() throws Exception {
        openService("Internet radio", VtunerActivity.class);
        awaitShows("Genres");
        pick(2, "Rock");
        pick(1, "101.5 Harbor Rock");
        pick(3, "trackTitleText");
        assertEquals("Harbor Rock", ((TextView) app.find("trackTitleText")).getText().toString());
        app.settle(1500);
        // a saved id the directory no longer knows: its favourites folder can't be listed
        JsonObject catalog = StandInMusicServer.catalog("vtuner");
        synchronized (catalog) {
            catalog.getAsJsonArray("favorites").add("gone");
        }
        app.openMenu();
        app.settle(200);
        app.tap("Add to favorite");
        await("the station bookmarked", TIMEOUT_MS, () -> {
            app.settle(100);
            return favourites().contains(new JsonPrimitive("s1"));
        });
        app.settle(2000);
        synchronized (catalog) {
            catalog.getAsJsonArray("favorites").remove(new JsonPrimitive("gone"));
        }
        app.openMenu();
        app.settle(200);
        MenuItem favourite = null;
        for (MenuItem item : app.menu()) {
            favourite = item.getItemId() == R.id.addToFavorite ? item : favourite;
        }
        assertTrue(favourite.isEnabled());
        app.tap("Add to favorite");
        awaitToast("Added to favorites");
    }

    /** Favorites before any station is saved shows the directory's message; then it lists the two saved. */
    @Test
    public void emptyFavouritesThenTwoSaved() throws Exception {
        openService("Internet radio", VtunerActivity.class);
        awaitShows("Genres");
        pick(1, "You have no favorites yet");
        app.back();
        pick(2, "Rock");
        pick(1, "Garage Radio");
        saveFavourite("Garage Radio", "s2");
        app.back();
        pick(2, "Smooth Avenue");
        saveFavourite("Smooth Avenue", "s4");
        app.back();
        app.back();
        pick(1, "INTERNET RADIO");
        ListView list = (ListView) app.find("list");
        assertTrue(rowShowing(list, "Garage Radio") != null && rowShowing(list, "Smooth Avenue") != null);
        assertFalse(shows("You have no favorites yet"));
    }

    /** Taps the station in the shown list (it plays), saves it from now playing, and goes back to the list. */
    private void saveFavourite(String station, String id) throws Exception {
        app.settle(1500);
        app.tap(station);
        awaitShows("trackTitleText");
        app.settle(1500);
        shadowOf(app.current()).clickMenuItem(R.id.addToFavorite);
        await(station + " among the favourites", TIMEOUT_MS, () -> {
            app.settle(100);
            return favourites().contains(new JsonPrimitive(id));
        });
        app.back();
        awaitShows(station);
    }

    /** The stand-in directory's favourites emptied again, as a new user's are. */
    @After
    public void noFavourites() {
        JsonObject catalog = StandInMusicServer.catalog("vtuner");
        synchronized (catalog) {
            catalog.add("favorites", new JsonArray());
        }
    }

    /** With the test station list on the phone, the automated stream test plays its first station on Kitchen; back cancels it. */
    @Test
    public void automatedStreamTest() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File list = new File(Environment.getExternalStorageDirectory(), ".solrovia/vTuner_test_stations.txt");
        list.getParentFile().mkdirs();
        String first = StandInMusicServer.start().audioUrl("vtuner-s1");
        Files.write(list.toPath(), (first + "\n" + StandInMusicServer.start().audioUrl("vtuner-s3") + "\n").getBytes());
        openService("Internet radio", VtunerActivity.class);
        awaitShows("Automated testing");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        awaitScreen(AutomatedTestingActivity.class, "autoTestTextView");
        await("the first station on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Vtuner_Automated_Test".equals(kitchen.getMetadata().get("source"));
        });
        assertEquals(first, PlayerManager.getInstance().getCurrentTrack(ZoneLayout.ZONE_0).getSongURI());
        app.back();
        awaitShows("Automated test cancelled");
        tapDialogButton(DialogInterface.BUTTON_POSITIVE, "OK");
        await("the test screen closed", TIMEOUT_MS, () -> {
            app.settle(100);
            return !(app.current() instanceof AutomatedTestingActivity);
        });
        list.delete();
    }

    /** The favourites the stand-in vTuner server keeps as bookmarks. */
    private static JsonArray favourites() {
        JsonObject catalog = StandInMusicServer.catalog("vtuner");
        synchronized (catalog) {
            return catalog.getAsJsonArray("favorites").deepCopy();
        }
    }

    /** Waits for the dialog whose button shows this text, and taps that button. */
    private void tapDialogButton(int which, String text) throws Exception {
        await("a dialog with " + text, TIMEOUT_MS, () -> {
            app.settle(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && text.contentEquals(((AlertDialog) dialog).getButton(which).getText());
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** Picks row n of the list once it has loaded, and waits for the next screen to show the text. */
    private void pick(int row, String next) throws Exception {
        app.settle(1500);
        app.row("list", row);
        awaitShows(next);
    }

}
