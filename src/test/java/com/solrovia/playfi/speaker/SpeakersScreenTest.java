package com.solrovia.playfi.speaker;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Files;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.MainMenuActivity;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.TestSupport;
import com.solrovia.playfi.mediabrowser.ui.MediaBrowserActivity;
import com.solrovia.playfi.mediabrowser.ui.MediaBrowserScreenTest;
import com.solrovia.playfi.sdk.core.MediaStoreFixture;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SourceType;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.deezer.ui.DeezerActivity;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.stubs.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** The speakers on the main menu: zone cards, zones, renames, groups, pairs, surround, updates. */
public class SpeakersScreenTest extends ScreenTest {
    private StandInSpeaker office;

    private void startOffice() throws Exception {
        office = StandInSpeaker.start("127.0.31." + (Integer.getInteger("playfi.test.speaker", 0) % 250 + 2), "Office", 20);
    }

    @After
    public void closeOffice() {
        if (office != null) {
            office.close();
        }
    }

    @Test
    public void speakersFoundShowAsZoneCardsWithTheirNames() throws Exception {
        startOffice();
        launch();
        awaitShows("Office");
        assertTrue(texts().contains("Kitchen"));
    }

    /** From the main menu: the gear, then the settings row with this title. */
    private void settings(String row) throws Exception {
        app.tap("action_settings");
        pick(row);
    }

    /** The Enter key in the field with this id. */
    private void enter(String field) throws Exception {
        app.find(field).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        app.find(field).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        app.settle(200);
    }

    /** Picks the row of the screen's list whose title is this text. */
    private void pick(String title) throws Exception {
        await("a row " + title, TIMEOUT_MS, () -> {
            app.settle(100);
            return row(title) >= 0;
        });
        app.row("list", row(title));
    }

    private int row(String title) {
        if (!shows("list")) {
            return -1;
        }
        ListView list = (ListView) app.find("list");
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ListItemData && title.contentEquals(((ListItemData) item).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /** Two speakers renamed, one to a listed name and one to a custom name; an empty name is refused. */
    @Test
    public void renamesASpeaker() throws Exception {
        startOffice();
        launch();
        awaitShows("Office");
        settings("Rename");
        pick("Office");
        pick("Bathroom");
        awaitRenamed(office, "Office", "Bathroom");
        pick("Kitchen");
        pick("Custom name…");
        awaitShows("edittext");
        app.type("edittext", "");
        enter("edittext");
        assertEquals(app.current().getString(com.polk.playfi.R.string.Enter_Name), ShadowToast.getTextOfLatestToast());
        app.type("edittext", "Den");
        enter("edittext");
        awaitRenamed(kitchen, "Kitchen", "Den");
        // the main menu's cards take the new names
        app.back();
        app.back();
        await("the cards named Bathroom and Den", TIMEOUT_MS, () -> {
            frame();
            return shows("Bathroom") && shows("Den") && !shows("Kitchen") && !shows("Office");
        });
    }

    /** Settings, Music services, after a turn of the phone: a checked service is unchecked, not refused as the last one. */
    @Test
    public void unchecksAMusicServiceAfterATurn() throws Exception {
        launch();
        settings(app.current().getString(com.polk.playfi.R.string.Music_Services));
        await("the services listed", TIMEOUT_MS, () -> {
            app.settle(100);
            return row("Tidal") >= 0;
        });
        app.turn();
        pick("Tidal");
        app.settle(200);
        assertFalse(((ListItemData) ((ListView) app.find("list")).getItemAtPosition(row("Tidal"))).getCollapsed());
    }

    /** The speaker takes the name, and the rename's toast (not its failure's) shows once the list is back. */
    private void awaitRenamed(StandInSpeaker speaker, String from, String to) throws Exception {
        String done = app.current().getString(com.polk.playfi.R.string.Rename_Old_To_New, from, to);
        await(from + " renamed " + to, TIMEOUT_MS, () -> {
            app.settle(100);
            return to.equals(speaker.getName()) && done.equals(ShadowToast.getTextOfLatestToast()) && row(from) < 0;
        });
    }

    @Test
    public void playsToAZone() throws Exception {
        startOffice();
        launch();
        awaitShows("Office");
        connectKitchen();
        app.tap("speaker_mute_button");
        // a muted speaker announces the volume 255 (its level kept for unmute)
        await("Kitchen muted", TIMEOUT_MS, () -> {
            app.settle(100);
            return "255".equals(kitchen.announceFields()[4 + 8]);
        });
        // unmuted, it plays at the level it had before (40), on the speaker and the row's slider
        app.tap("speaker_mute_button");
        await("Kitchen unmuted at 40", TIMEOUT_MS, () -> {
            app.settle(100);
            return !kitchen.isMuted() && kitchen.getVolume() == 40
                    && ((SeekBar) app.find("speaker_volume_seek_bar")).getProgress() == 40;
        });
        app.tap("close_button");
        app.settle(200);
        AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(sure.isShowing());
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("Kitchen's zone closed", TIMEOUT_MS, () -> {
            app.settle(100);
            return !kitchen.isPaired();
        });
    }

    @Test
    public void closesAPlayingZone() throws Exception {
        songOnThePhone();
        openService("Music", MediaBrowserActivity.class);
        pickRow("Alpha");
        await("Kitchen playing Alpha", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Alpha".equals(kitchen.getMetadata().get("title"))
                    && PlayerManager.getInstance().isPlaying(ApplicationSingleton.getInstance().getActiveZone());
        });
        app.back();
        app.back();
        awaitScreen(MainMenuActivity.class, "close_button");
        // the playing zone's card offers its forward button, and its close stops and closes it
        assertTrue(shows("forward_button"));
        app.tap("close_button");
        app.settle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("Kitchen's zone closed", TIMEOUT_MS, () -> {
            app.settle(100);
            return !kitchen.isPaired();
        });
    }

    /** Once the only zone is closed, its card lists the speakers again and Kitchen connects anew. */
    @Test
    public void closingTheLastZoneListsTheSpeakersAgain() throws Exception {
        launch();
        connectKitchen();
        app.tap("close_button");
        confirm();
        await("Kitchen's zone closed", TIMEOUT_MS, () -> {
            app.settle(100);
            return !kitchen.isPaired();
        });
        awaitShows("Kitchen");
        connectKitchen();
    }

    /** Kitchen, the connected zone's speaker, renamed: the card lists it as Bathroom at its volume, and a song plays on it. */
    @Test
    public void renamesTheConnectedZonesSpeaker() throws Exception {
        songOnThePhone();
        launch();
        connectKitchen();
        settings("Rename");
        pick("Bathroom");
        awaitRenamed(kitchen, "Kitchen", "Bathroom");
        app.back();
        await("the zone's card listing Bathroom at 40", TIMEOUT_MS, () -> {
            frame();
            return shows("Bathroom") && shows("speaker_volume_seek_bar")
                    && ((SeekBar) app.find("speaker_volume_seek_bar")).getProgress() == 40;
        });
        openTile("Music", MediaBrowserActivity.class);
        awaitScreen(MediaBrowserActivity.class, "Bathroom");
        pickRow("Alpha");
        await("Bathroom playing Alpha", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Alpha".equals(kitchen.getMetadata().get("title"));
        });
    }

    /**
     * A playing zone's Add or remove speakers: its speakers ticked, a tap on Office ticks it and puts it in the zone;
     * it and then Switch speakers show the list and Done or Cancel, not the two buttons.
     */
    @Test
    public void addsASpeakerToAPlayingZone() throws Exception {
        startOffice();
        songOnThePhone();
        openService("Music", MediaBrowserActivity.class);
        pickRow("Alpha");
        app.back();
        app.back();
        awaitScreen(MainMenuActivity.class, "add_remove_button");
        app.tap("add_remove_button");
        awaitRow("Office");
        assertTrue(ticked("Kitchen"));
        assertTrue(!ticked("Office"));
        app.tap("Office");
        await("Office in Kitchen's zone, ticked", TIMEOUT_MS, () -> {
            frame();
            return kitchen.getCompositeId().equals(office.announceFields()[4 + 7]) && ticked("Office");
        });
        assertTrue(shows("Done") && !shows("add_remove_button") && !shows("switch_button"));
        app.tap("Done");
        awaitShows("switch_button");
        app.tap("switch_button");
        awaitShows("Cancel");
        assertTrue(shows("Office") && !shows("add_remove_button") && !shows("switch_button"));
    }

    /**
     * A playing zone of Kitchen and Office saved as a group under the name typed in Create speaker group,
     * then, from the same list, as a second group.
     */
    @Test
    public void savesAPlayingZoneAsGroups() throws Exception {
        startOffice();
        songOnThePhone();
        openService("Music", MediaBrowserActivity.class);
        pickRow("Alpha");
        app.back();
        app.back();
        awaitScreen(MainMenuActivity.class, "add_remove_button");
        app.tap("add_remove_button");
        awaitRow("Office");
        app.tap("Office");
        await("Office in Kitchen's zone", TIMEOUT_MS, () -> {
            frame();
            return kitchen.getCompositeId().equals(office.announceFields()[4 + 7]) && shows("Save as group?");
        });
        for (String name : new String[] {"Ground floor", "Upstairs"}) {
            app.tap("Save as group?");
            awaitShows("Create speaker group");
            app.tap("Create speaker group");
            awaitShows("Speaker groups");
            app.type("Name speaker group", name);
            confirm();
            awaitToast(name + " has been saved");
            assertTrue(PlayFiController.getInstance().getGroups().stream().anyMatch(g -> name.equals(g.getName())));
        }
    }

    /** A playing zone's Switch speakers, Office: the zone connects to Office, which plays the song, the card shows it, and Settings opens. */
    @Test
    public void switchesAPlayingZoneToOffice() throws Exception {
        startOffice();
        songOnThePhone();
        openService("Music", MediaBrowserActivity.class);
        pickRow("Alpha");
        app.back();
        app.back();
        awaitScreen(MainMenuActivity.class, "switch_button", "Alpha");
        app.tap("switch_button");
        awaitShows("Office");
        app.tap("Office");
        await("Office playing Alpha, the card on Office", TIMEOUT_MS, () -> {
            frame();
            return "Alpha".equals(office.getMetadata().get("title")) && office.getStreamedBytes() > 0
                    && shows("switch_button") && shows("Office") && !shows("Kitchen") && !shows("Connecting to Office");
        });
        // the switch done, the gear opens Settings (no Please wait)
        settings("Rename");
    }

    /** A song on the phone (Alpha, 20 s), its storage allowed. */
    private static void songOnThePhone() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreFixture.class, "media");
        shadowOf(phone).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaBrowserScreenTest.song(phone, TestSupport.wav(Files.createTempDirectory("music").toFile(), "Alpha.wav", 20), "Alpha", "The Testers", "Loops");
    }

    /** Whether the check box of the row showing this speaker's name is ticked. */
    private boolean ticked(String name) {
        View row = app.find(name);
        while (row.findViewById(com.polk.playfi.R.id.list_checkbox) == null) {
            row = (View) row.getParent();
        }
        return ((android.widget.CheckBox) row.findViewById(com.polk.playfi.R.id.list_checkbox)).isChecked();
    }

    @Test
    public void dragsASpeakersVolume() throws Exception {
        launch();
        connectKitchen();
        frame();
        // a finger put on the row's slider near its end and drawn to a quarter of it
        SeekBar bar = (SeekBar) app.find("speaker_volume_seek_bar");
        float left = bar.getPaddingLeft();
        float width = bar.getWidth() - left - bar.getPaddingRight();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left + width * 0.9f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, left + width * 0.25f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, left + width * 0.25f, y, 0));
        await("Kitchen at the slider's level", TIMEOUT_MS, () -> {
            app.settle(100);
            return kitchen.getVolume() == bar.getProgress() && kitchen.getVolume() >= 20 && kitchen.getVolume() <= 30;
        });
    }

    @Test
    public void aZoneTileOpensItsService() throws Exception {
        assertTrue(openService("Deezer", DeezerActivity.class) != null);
    }

    /** Taps the speaker row's menu button and the menu's item with this id. */
    private void speakerMenu(String itemId) throws Exception {
        app.tap("context_menu");
        app.settle(200);
        Object adapter = ((com.linearlistview.LinearListView) app.find("speaker_static_list")).getAdapter();
        java.lang.reflect.Field field = adapter.getClass().getDeclaredField("popupMenu");
        field.setAccessible(true);
        android.support.v7.widget.PopupMenu menu = (android.support.v7.widget.PopupMenu) field.get(adapter);
        int id = app.current().getResources().getIdentifier(itemId, "id", app.current().getPackageName());
        menu.getMenu().performIdentifierAction(id, 0);
        app.settle(200);
    }

    @Test
    public void showsASpeakersInfo() throws Exception {
        launch();
        connectKitchen();
        speakerMenu("action_info");
        app.turn();
        app.settle(200);
        Dialog info = ShadowDialog.getLatestDialog();
        TextView message = (TextView) info.findViewById(android.R.id.message);
        assertTrue(info.isShowing());
        assertTrue(message.getText().toString().contains("IP address: " + kitchen.getAddress()));
        assertTrue(message.getText().toString().contains("Kitchen::SR-1:"));
    }

    @Test
    public void updatesASpeakersFirmware() throws Exception {
        launch();
        kitchen.setFirmwareVersion("3.0.0.055");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        await("the older firmware announced", TIMEOUT_MS, () -> {
            app.settle(100);
            return UpdateManager.getInstance().getUpdateStatusFor((Device) null) != UpdateType.NO_UPDATE;
        });
        // the main menu's own update check may offer it first; else Settings, Update system
        await("the update offered, or the settings gear", TIMEOUT_MS, () -> {
            app.settle(100);
            return shows("Update available") || shows("action_settings");
        });
        if (!shows("Update available")) {
            settings("Update system");
        }
        awaitShows("button1");
        awaitShows("Update available");
        app.tap("button1");
        awaitShows("Updating PlayFi software");
        await("Kitchen on the bundled firmware", 40000, () -> {
            app.settle(100);
            return "300060".equals(kitchen.getFirmwareVersion());
        });
        awaitScreen(MainMenuActivity.class, "Speakers", "Kitchen");
    }

    @Test
    public void pairsTwoSpeakersAsStereo() throws Exception {
        startOffice();
        launch();
        awaitShows("Office");
        settings("Stereo pairs");
        pick("Kitchen");
        awaitShows("Right channel speaker");
        pick("Office");
        awaitShows("Name stereo pair");
        app.type("edittext", "Kitchen Pair");
        enter("edittext");
        awaitShows("Stereo pairs");
        // Kitchen announces the pair it is now the left speaker of; the pair's card in the list
        // opens its settings: switch sides, rename, remove
        awaitPair("Kitchen Pair", "l");
        pick("Kitchen Pair");
        pick("Switch left and right");
        confirm();
        awaitPair("Kitchen Pair", "r");
        pick("Kitchen Pair");
        pick("Rename");
        awaitShows("edittext");
        app.type("edittext", "Den Pair");
        enter("edittext");
        awaitPair("Den Pair", "r");
        pick("Den Pair");
        pick("Remove pairing");
        confirm();
        awaitPair("", "");
    }

    /** Taps OK in the dialog showing. */
    private void confirm() throws Exception {
        app.settle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits until Kitchen announces this stereo pair name and side ("" for none). */
    private void awaitPair(String name, String side) throws Exception {
        await("Kitchen in the pair " + name + " on side " + side, TIMEOUT_MS, () -> {
            app.settle(100);
            String[] fields = kitchen.announceFields();
            return fields[4 + 24].equals(name.isEmpty() ? "" : name + "$" + kitchen.getId()) && fields[4 + 25].equals(side);
        });
    }

    @Test
    public void groupsSpeakers() throws Exception {
        startOffice();
        launch();
        awaitShows("Office");
        settings("Speaker groups");
        awaitShows("float_action_button");
        app.tap("float_action_button");
        awaitShows("edittext");
        app.type("edittext", "Downstairs");
        enter("edittext");
        awaitShows("Downstairs");
        pick("Kitchen");
        pick("Office");
        app.tap("button1");
        awaitShows("Speaker groups");
        await("the group listed", TIMEOUT_MS, () -> {
            app.settle(100);
            return row("Downstairs") >= 0;
        });
        assertEquals("Downstairs has been saved", ShadowToast.getTextOfLatestToast());
        // past the 10 s the app keeps its own edit, the group is read back from the speakers' announce
        app.back();
        app.back();
        app.settle(15000);
        awaitShows("Downstairs");
        app.tap("Downstairs");
        await("Kitchen and Office play as one zone", TIMEOUT_MS, () -> {
            app.settle(100);
            return kitchen.isPaired() && kitchen.getCompositeId().equals(office.announceFields()[4 + 7])
                    || office.isPaired() && office.getCompositeId().equals(kitchen.announceFields()[4 + 7]);
        });
    }

    /** Taps the item with this title in the popup menu that is showing. */
    private void popupItem(String title) throws Exception {
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        for (String name : (String[]) windows.getClass().getMethod("getViewRootNames").invoke(windows)) {
            View root = (View) windows.getClass().getMethod("getRootView", String.class).invoke(windows, name);
            ListView list = null;
            for (View v = root; list == null && v instanceof ViewGroup; v = ((ViewGroup) v).getChildAt(0)) {
                list = v instanceof ListView ? (ListView) v : null;
            }
            for (int i = 0; list != null && i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof MenuItem && title.contentEquals(((MenuItem) item).getTitle())) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                    app.settle(200);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The lowest visible view showing this text (in the newest module). */
    private View last(String text) {
        View last = null;
        java.util.Deque<View> views = new java.util.ArrayDeque<>();
        views.push(app.current().getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.pop();
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                last = view;
            }
            for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
                views.push(((ViewGroup) view).getChildAt(i));
            }
        }
        return last;
    }

    @Test
    public void streamsASpeakersLineInToAnotherSpeaker() throws Exception {
        startOffice();
        launch();
        kitchen.setCapabilities(1);
        awaitShows("Office");
        await("Kitchen's line-in announced", TIMEOUT_MS, () -> {
            app.settle(100);
            return !PlayFiController.getInstance().getDevicesBySource(SourceType.LINE_IN).isEmpty();
        });
        app.tap("action_add");
        app.settle(200);
        popupItem("Stream audio input");
        awaitShows("Select device to get started");
        app.tap("Kitchen#2"); // the new card's, under the zone card's
        awaitShows("Select output speakers");
        app.tap("Office#2");
        app.tap("Done");
        // Kitchen streams its line-in, and Office is linked to it
        await("Office playing Kitchen's line-in", TIMEOUT_MS, () -> {
            app.settle(100);
            return "linein".equals(kitchen.getRedistribution()[0]) && !kitchen.getRedistribution()[1].isEmpty()
                    && kitchen.getCompositeId().equals(office.announceFields()[4 + 7]);
        });
        // the session's card, titled for the speaker whose input it streams and the input, Office in
        // it, outlives the main menu left (Settings, back)
        awaitShows("Kitchen - linein");
        app.tap("action_settings");
        awaitShows("Troubleshooting");
        app.back();
        awaitShows("Kitchen - linein");
        assertTrue(holds(card(last("Kitchen - linein")), "Office"));
        // its close, OK: Kitchen stops streaming its input, and the card goes
        app.tap("close_button#2");
        app.tap("OK");
        await("the session's card gone", TIMEOUT_MS, () -> {
            app.settle(100);
            return kitchen.getRedistribution()[1].isEmpty() && !shows("Kitchen - linein");
        });
    }

    /** With Kitchen's zone connected and nothing in its mini jack, Rename lists it usable, and Office's line-in session ticks it and streams to it; with something plugged in, it reads the mini jack. */
    @Test
    public void aConnectedZonesSpeakerIsNoMiniJackSpeaker() throws Exception {
        startOffice();
        office.setCapabilities(1);
        launch();
        awaitShows("Office");
        connectKitchen();
        settings("Rename");
        awaitRow("Office");
        assertTrue(shows("Kitchen") && !shows(app.current().getString(com.polk.playfi.R.string.Unplug_mini_jack_to_use)));
        app.back();
        app.back();
        awaitShows("action_add");
        app.tap("action_add");
        app.settle(200);
        popupItem("Stream audio input");
        awaitShows("Select device to get started");
        app.tap("Office");
        awaitShows("Select output speakers");
        String sessions = "Kitchen#" + java.util.Collections.frequency(texts(), "Kitchen"); // the lowest, under the zone card's
        app.tap(sessions);
        frame();
        assertTrue(ticked(sessions));
        app.tap("Done");
        await("Kitchen playing Office's line-in", TIMEOUT_MS, () -> {
            app.settle(100);
            return "linein".equals(office.getRedistribution()[0]) && office.getCompositeId().equals(kitchen.announceFields()[4 + 7]);
        });
        awaitShows("Office - linein");
        kitchen.plugMiniJack(true); // a speaker with something in its mini jack still reads it
        settings("Rename");
        awaitShows(app.current().getString(com.polk.playfi.R.string.Unplug_mini_jack_to_use));
    }

    /**
     * Kitchen plays Spotify Connect and Office another phone's stream: a card for each session,
     * Office's volume bar there sets Office's own level, and the Spotify card's info opens Spotify
     * (the speakers keep their levels); back there, each card's close ends its speaker's session,
     * and the cards stay gone once Settings is left.
     */
    @Test
    public void showsOtherControllersSessions() throws Exception {
        startOffice();
        launch();
        kitchen.playSession("Spotify");
        office.playSession("Phone 1");
        awaitShows("Remote zone");
        awaitShows("Spotify");
        for (int n = 1; ; n++) {
            View row = app.find("speaker_volume_seek_bar#" + n);
            while (!(row.getParent() instanceof com.linearlistview.LinearListView)) {
                row = (View) row.getParent();
            }
            if (holds(row, "Office")) {
                app.seek("speaker_volume_seek_bar#" + n, 60);
                break;
            }
        }
        await("Office at 60", TIMEOUT_MS, () -> {
            app.settle(100);
            return office.getVolume() == 60;
        });
        app.tap("Spotify Connect info");
        awaitScreen(com.solrovia.playfi.spotify.ui.SpotifyActivity.class);
        // the main menu left, the speakers keep their levels
        app.settle(1000);
        assertEquals(60, office.getVolume());
        assertEquals(40, kitchen.getVolume());
        app.back();
        closeSession("Spotify", kitchen);
        closeSession("Remote zone", office);
        app.tap("action_settings");
        awaitShows("Troubleshooting");
        app.back();
        awaitShows("Kitchen");
        app.settle(3000);
        assertTrue(!shows("Spotify") && !shows("Remote zone"));
    }

    /** The main menu's card that this view stands in. */
    private static View card(View view) {
        while (!(view instanceof android.support.v7.widget.CardView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The close of the session card with this title, then OK: the speaker ends the session, and the card goes. */
    private void closeSession(String title, StandInSpeaker speaker) throws Exception {
        awaitShows(title);
        for (int n = 1; ; n++) {
            if (holds(card(app.find("close_button#" + n)), title)) {
                app.tap("close_button#" + n);
                break;
            }
        }
        app.tap("OK");
        await(title + "'s session ended", TIMEOUT_MS, () -> {
            app.settle(100);
            return speaker.announceFields()[4 + 11].isEmpty() && !shows(title);
        });
    }

    /** Settings, Surround sound: a new setup of Kitchen at the front and Office at the rear, at the distances offered. */
    @Test
    public void setsUpSurroundSound() throws Exception {
        setUpSurround();
        // Kitchen announces the setup it fronts: itself at 10 ft, Office as the rear speaker at 3 ft
        String[] fields = kitchen.announceFields();
        assertEquals("true", fields[4 + 28]);
        assertTrue(fields[4 + 29], fields[4 + 29].startsWith("s:Kitchen:" + kitchen.getCompositeId() + ":0:10:"));
        assertTrue(fields[4 + 29], fields[4 + 29].contains("$rs:Office:" + office.getCompositeId() + ":0:3:"));
    }

    /** Sets up surround sound as the user does: Kitchen at the front, Office as the one rear speaker. */
    private void setUpSurround() throws Exception {
        startOffice();
        launch();
        // Kitchen can front a surround setup
        kitchen.setCapabilities(1L << 8);
        awaitShows("Office");
        settings("Surround sound");
        awaitShows("float_action_button");
        app.tap("float_action_button");
        // speakers rather than a receiver, then one rear speaker
        awaitShows("For the rear surround, are you connecting a speaker or a receiver?");
        app.settle(1000);
        app.tap("setup_card1");
        awaitShows("Are you setting up one or two PlayFi speakers?");
        // the last screen's cards leave with its fragment
        app.settle(1000);
        app.tap("setup_card2");
        pick("Set front");
        pick("Kitchen");
        awaitShows("Next");
        app.tap("Next");
        pick("Set surround rear");
        pick("Office");
        awaitShows("Next");
        app.tap("Next");
        awaitShows("Done");
        app.tap("Done");
        // the setup's steps are timed: frames let the main thread's clock run
        awaitRow("You can now listen to your surround speakers");
    }

    /** The Surround sound list after a setup: Kitchen's setup opens to its edit screen, its rear distance is changed, it is renamed and deleted. */
    @Test
    public void editsAndDeletesASurroundSetup() throws Exception {
        setUpSurround();
        // Done leads back to the Surround sound list, which now lists Kitchen's setup; its edit
        // screen shows the distances set up
        app.tap("Done");
        pick("Kitchen");
        awaitShows("Rear: 3 FT (1M)");
        // the distances' Edit: the rear speaker's value opens a list from 2 ft, the fourth is 5 ft
        app.tap("Edit");
        awaitShows("Set the distance for each speaker");
        // the rear speaker's + and − (the second row's): a tap, a press and its release, steps it once
        app.tap("inc_button#2");
        app.settle(1000);
        assertTrue(shows("4 FT (1.3M)"));
        app.tap("dec_button#2");
        app.settle(1000);
        assertTrue(shows("3 FT (1M)"));
        app.tap("3 FT (1M)");
        frame();
        Fragment distances = null;
        for (Fragment screen : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            distances = screen != null ? screen : distances;
        }
        ListPopupWindow values = ReflectionHelpers.getField(distances, "popup");
        values.performItemClick(3);
        await("Office's distance 5 ft", TIMEOUT_MS, () -> {
            frame();
            return shows("5 FT (1.6M)") && kitchen.announceFields()[4 + 29].contains("$rs:Office:" + office.getCompositeId() + ":0:5:");
        });
        app.back();
        app.back();
        awaitRow("Kitchen");
        // renamed
        rowMenu("Kitchen", com.polk.playfi.R.id.playlist_rename);
        awaitShows("edittext");
        app.type("edittext", "Den");
        enter("edittext");
        awaitRow("Den");
        rowMenu("Den", com.polk.playfi.R.id.playlist_delete);
        app.settle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("Kitchen's setup deleted", TIMEOUT_MS, () -> {
            app.settle(100);
            return "false".equals(kitchen.announceFields()[4 + 28]);
        });
        awaitShows("The rear speaker is now an independent speaker");
        app.tap("Done");
        await("the setup gone from the list", TIMEOUT_MS, () -> {
            frame();
            return !shows("Kitchen") && !shows("Den");
        });
    }

    /**
     * A zone playing on Den, Switch speakers, Kitchen, the front of a surround setup whose rear speaker
     * has an update: after a turn of the phone, the update offer's Connect switches the zone to Kitchen.
     */
    @Test
    public void aSwitchsConnectAfterATurnSwitchesTheZone() throws Exception {
        songOnThePhone();
        setUpSurround();
        app.tap("Done");
        awaitRow("Kitchen");
        app.back();
        app.back();
        office.setFirmwareVersion("3.0.0.055");
        try (StandInSpeaker den = StandInSpeaker.start("127.0.35." + (Integer.getInteger("playfi.test.speaker", 0) % 250 + 2), "Den", 30)) {
            awaitScreen(MainMenuActivity.class, "Den");
            await("Kitchen's rear update pending", TIMEOUT_MS, () -> {
                app.settle(100);
                return PlayFiController.getInstance().getDevices().stream()
                        .anyMatch(device -> "Kitchen".equals(device.getName()) && ApplicationSingleton.isUpdatePending(device));
            });
            app.tap("Den");
            await("Den's zone connected", TIMEOUT_MS, () -> {
                app.settle(100);
                return den.isPaired() && shows("speaker_static_list");
            });
            openTile("Music", MediaBrowserActivity.class);
            pickRow("Alpha");
            app.back();
            app.back();
            awaitScreen(MainMenuActivity.class, "switch_button", "Alpha");
            app.tap("switch_button");
            awaitShows("Kitchen");
            app.tap("Kitchen");
            awaitShows("Connect");
            app.turn();
            awaitShows("Connect");
            app.tap("Connect");
            await("Kitchen playing Alpha, the card on Kitchen", TIMEOUT_MS, () -> {
                frame();
                return "Alpha".equals(kitchen.getMetadata().get("title")) && kitchen.getStreamedBytes() > 0
                        && shows("switch_button") && shows("Kitchen") && !shows("Den");
            });
        }
    }
}
