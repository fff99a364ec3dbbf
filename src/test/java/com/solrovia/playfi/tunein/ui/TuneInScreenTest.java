package com.solrovia.playfi.tunein.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.polk.playfi.R;
import com.solrovia.playfi.MainMenuActivity;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.tunein.Child;
import com.solrovia.playfi.sdk.tunein.TuneInErrorCode;
import com.solrovia.playfi.sdk.tunein.TuneInErrorNotifier;
import com.solrovia.playfi.sdk.tunein.TuneInController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * TuneIn has no tile: its screens open when the zone plays TuneIn media and the user taps the
 * zone's album art on the main menu (ApplicationSingleton.launchNowPlaying).
 */
// a tall phone: the generic list screens stack their header views above the list
@Config(qualifiers = "w411dp-h2000dp-normal")
public class TuneInScreenTest extends ScreenTest {

    /** Kitchen's zone plays TuneIn's "jazz" station, and the user opens it from the zone card. */
    private void openNowPlaying() throws Exception {
        openNowPlaying(false);
    }

    /** As above; untitled: the station comes from the directory without a title. */
    private void openNowPlaying(boolean untitled) throws Exception {
        launch();
        connectKitchen();
        TuneInController tuneIn = TuneInController.getInstance();
        tuneIn.setContext(RuntimeEnvironment.getApplication());
        Child[] found = tuneIn.search("jazz", false).getItems()[0].getChilds();
        if (untitled) {
            found[0].setTitle(null);
        }
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, tuneIn.play(new ArrayList<>(Arrays.asList(found)), 0, ZoneLayout.ZONE_0));
        await("the station on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Blue Note Jazz".equals(kitchen.getMetadata().get("title"))
                    && "TuneIn_Station".equals(kitchen.getMetadata().get("source"));
        });
        // the zone card takes the playing source from the speaker's updates: tap its art until it opens
        await("TuneIn's now playing", TIMEOUT_MS, () -> {
            if (app.current() instanceof MainMenuActivity) {
                app.tap("album_art");
            }
            app.settle(1000);
            return app.current() instanceof TuneInActivity && shows("trackTitleText");
        });
    }

    @After
    public void stopPlaying() {
        PlayerManager.getInstance().stop(ZoneLayout.ZONE_0);
    }

    @Test
    public void aPlayingStationOpensNowPlayingPausesAndIsFavouritedAndRemoved() throws Exception {
        openNowPlaying();
        assertEquals("Blue Note Jazz", ((TextView) app.find("trackTitleText")).getText().toString());
        PlayerManager player = PlayerManager.getInstance();
        playStop();
        await("the station paused", TIMEOUT_MS, () -> {
            app.settle(100);
            return player.isPaused(ZoneLayout.ZONE_0);
        });
        playStop();
        await("the station playing again", TIMEOUT_MS, () -> {
            app.settle(100);
            return player.isPlaying(ZoneLayout.ZONE_0);
        });
        TuneInController tuneIn = TuneInController.getInstance();
        app.settle(1500);
        shadowOf(app.current()).clickMenuItem(R.id.addToFavorite);
        // removeItem is the controller's check whether a guide id is among the favourites
        await("the station a favourite", TIMEOUT_MS, () -> {
            app.settle(100);
            return tuneIn.removeItem("s2");
        });
        shadowOf(app.current()).clickMenuItem(R.id.addToFavorite);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE, "REMOVE");
        await("the station no longer a favourite", TIMEOUT_MS, () -> {
            app.settle(100);
            return !tuneIn.removeItem("s2");
        });
    }

    /** The info panel of an untitled station hides the title; the next station's title shows in it. */
    @Test
    public void theInfoPanelShowsTheNextStationsTitleAfterAnUntitledOne() throws Exception {
        openNowPlaying(true);
        app.tap("albumArtImageView");
        app.settle(500);
        assertEquals(View.GONE, app.current().findViewById(R.id.titleTextView).getVisibility());
        TuneInController tuneIn = TuneInController.getInstance();
        Child[] found = tuneIn.search("rock", false).getItems()[0].getChilds();
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, tuneIn.play(new ArrayList<>(Arrays.asList(found)), 0, ZoneLayout.ZONE_0));
        await("the rock station's title in the info panel", TIMEOUT_MS, () -> {
            app.settle(100);
            TextView title = (TextView) app.current().findViewById(R.id.titleTextView);
            return title.getVisibility() == View.VISIBLE && "Harbor Rock FM".contentEquals(title.getText());
        });
    }

    /** A TuneIn request timed out for Kitchen's zone: the app opens TuneIn with the error, which the user dismisses. */
    private void openAfterAStoredError() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        connectKitchen();
        TuneInErrorNotifier.getInstance().notifyError(TuneInErrorCode.OPERATION_TIMED_OUT, ZoneLayout.ZONE_0);
        await("TuneIn", TIMEOUT_MS, () -> {
            app.settle(100);
            return app.current() instanceof TuneInActivity;
        });
        tapDialogButton(DialogInterface.BUTTON_POSITIVE, "OK");
        awaitShows("Music");
        app.settle(1500);
    }

    @Test
    public void browseCategoriesAfterAStoredError() throws Exception {
        openAfterAStoredError();
        app.row("list", rowOf("Music"));
        awaitShows("Harbor Rock FM");
        assertTrue(shows("Blue Note Jazz"));
    }

    @Test
    public void searchStationsAfterAStoredError() throws Exception {
        openAfterAStoredError();
        shadowOf(app.current()).clickMenuItem(R.id.action_search);
        awaitShows("generic_search_query");
        ((SearchView) app.find("generic_search_query")).setQuery("rock", true);
        awaitShows("Harbor Rock FM");
        assertTrue(shows("Rock History Hour"));
        assertFalse(shows("Blue Note Jazz"));
    }

    /** Taps now playing's play/stop button (it has no id: found by its description). */
    private void playStop() {
        ArrayList<View> found = new ArrayList<>();
        app.current().getWindow().getDecorView().findViewsWithText(found, "Play stop", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // the button is debounced: a tap waits out the last one's delay on the main looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        found.get(0).performClick();
    }

    /** The position of the visible row of the list that shows this text. */
    private int rowOf(String text) {
        ListView list = (ListView) app.find("list");
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError("no row shows " + text);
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
}
