package com.solrovia.playfi.spotify.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.polk.playfi.R;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Spotify speaker groups, opened from the main menu's settings (Spotify groups). */
@Config(qualifiers = "w400dp-h1400dp")
public class SpotifyScreenTest extends ScreenTest {

    private StandInSpeaker office;

    @After
    public void closeOffice() {
        if (office != null) {
            office.close();
        }
    }

    @Test
    public void aSpotifyGroupIsNamedAndGetsItsSpeakers() throws Exception {
        // The final octet comes from the playfi.test.speaker system property: unset gives 0 % 250
        // + 2 = 2, and 300 gives 50 + 2 = 52.
        office = StandInSpeaker.start("127.0.33." + (Integer.getInteger("playfi.test.speaker", 0) % 250 + 2), "Office", 20);
        launch();
        awaitShows("Office");
        app.tap("action_settings");
        awaitShows("Spotify groups");
        app.row("list", 5);
        awaitScreen(SpotifyActivity.class, "float_action_button");
        app.tap("float_action_button");
        awaitShows("edittext");
        app.type("edittext", "Party");
        app.find("edittext").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        awaitShows("Office");
        app.row("list", 1);
        app.row("list", 2);
        app.tap("Done");
        awaitScreen(SpotifyActivity.class, "Party", "Kitchen, Office");
        assertTrue(Arrays.asList(kitchen.announceFields()).contains("Party"));
        assertTrue(Arrays.asList(office.announceFields()).contains("Party"));
        // deleted from its row's menu: the list drops it and the speakers let it go
        rowMenu("Party", R.id.playlist_delete);
        app.settle(200);
        app.tap("Delete");
        // Polls until neither the wait text nor the group shows, so the delete has finished before
        // Kitchen's fields are checked.
        await("Party deleted", TIMEOUT_MS, () -> {
            app.settle(100);
            return !shows("Please wait") && !shows("Party");
        });
        assertFalse(Arrays.asList(kitchen.announceFields()).contains("Party"));
    }
}
