package com.solrovia.playfi.dropbox.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.polk.playfi.R;
import com.solrovia.playfi.MainMenuActivity;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.dropbox.Content;
import com.solrovia.playfi.sdk.dropbox.DropboxAuthActivity;
import com.solrovia.playfi.sdk.dropbox.DropboxManager;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.stubs.StandInMusicServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Dropbox has no tile: it opens from the main menu's now playing entry of a zone playing Dropbox
 * media (here a file another controller, the SDK, started on Kitchen). Back from its now playing
 * shows the linked account's first screen.
 */
public class DropboxScreenTest extends ScreenTest {
    private final DropboxManager dropbox = DropboxManager.getInstance();

    @Test
    public void linkAnAccount() throws Exception {
        signOutFromTheSettings();
        finishLinkPage("Allow");
        awaitScreen(DropboxActivity.class, "Select music folder");
        assertTrue(dropbox.isLinked());
    }

    @Test
    public void aDeniedLinkLinksNothingAndReturnsToTheMainMenu() throws Exception {
        signOutFromTheSettings();
        finishLinkPage("Deny");
        awaitScreen(MainMenuActivity.class, "Kitchen");
        assertFalse(dropbox.isLinked());
    }

    @Test
    public void pickAMusicFolderAndBrowseIt() throws Exception {
        openFromNowPlaying();
        app.back();
        awaitShows("Select music folder");
        app.tap("Select music folder");
        awaitShows("Podcasts");
        ((View) app.find("Music").getParent()).findViewById(R.id.togglebutton).performClick();
        answer("OK");
        awaitShows("Harbour Lights.mp3");
        assertEquals("/Music", PreferenceManager.getDefaultSharedPreferences(app.current()).getString("dropbox_music_directory_name", null));
        pick("Live");
        awaitShows("Open Air.mp3");
    }

    @Test
    public void playFiles() throws Exception {
        openFromNowPlaying();
        app.back();
        awaitShows("Use root directory");
        app.tap("Use root directory");
        awaitShows("Music");
        pick("Music");
        awaitShows("Evening Walk.mp3");
        pick("Evening Walk.mp3");
        await("Evening Walk on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Evening Walk.mp3".equals(kitchen.getMetadata().get("title"));
        });
        awaitShows("trackTitleText"); // now playing
        assertEquals("Evening Walk.mp3", ((TextView) app.find("trackTitleText")).getText().toString());
    }

    /** A file gone from the account when it is played, the phone turned before the answer: the list shows on, no crash. */
    @Test
    public void aFileThatFailsToPlayAfterATurnLeavesTheListShown() throws Exception {
        openFromNowPlaying();
        app.back();
        awaitShows("Use root directory");
        app.tap("Use root directory");
        awaitShows("Music");
        pick("Music");
        awaitShows("Evening Walk.mp3");
        JsonArray files = StandInMusicServer.catalog("dropbox").getAsJsonArray("files");
        JsonElement gone = new JsonPrimitive("/Music/Evening Walk.mp3");
        files.remove(gone);
        try {
            // the stand-in's catalog held while the phone turns, so the play's answer comes after the turn
            synchronized (StandInMusicServer.class) {
                pick("Evening Walk.mp3");
                app.turn();
            }
            app.settle(2000);
            awaitShows("Evening Walk.mp3");
        } finally {
            files.add(gone);
        }
    }

    /** The same for a file of the root list. */
    @Test
    public void aRootFileThatFailsToPlayAfterATurnLeavesTheListShown() throws Exception {
        openFromNowPlaying();
        app.back();
        awaitShows("Use root directory");
        app.tap("Use root directory");
        awaitShows("Notes.txt");
        JsonArray files = StandInMusicServer.catalog("dropbox").getAsJsonArray("files");
        JsonElement gone = new JsonPrimitive("/Notes.txt");
        files.remove(gone);
        try {
            synchronized (StandInMusicServer.class) {
                pick("Notes.txt");
                app.turn();
            }
            app.settle(2000);
            awaitShows("Notes.txt");
        } finally {
            files.add(gone);
        }
    }

    @Test
    public void aRootFileStartedOnKitchenIsMarkedPlayingInTheOpenList() throws Exception {
        openFromNowPlaying();
        app.tap("repeatImageButton"); // Episode 1 repeats: Kitchen keeps playing Dropbox while the list is open
        app.back();
        awaitShows("Use root directory");
        app.tap("Use root directory");
        awaitRow("Notes.txt");
        View mark = rowShowing((ListView) app.current().findViewById(android.R.id.list), "Notes.txt").findViewById(R.id.playback_indicator);
        assertEquals(View.GONE, mark.getVisibility());
        Content notes = dropbox.getMetadata("/").getContentsAsArray()[2]; // Music, Podcasts, Notes.txt
        dropbox.playFromList(notes.getPath(), new Content[] {notes}, 0, ZoneLayout.ZONE_0);
        await("Notes.txt marked playing", TIMEOUT_MS, () -> {
            frame();
            return mark.getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void signOut() throws Exception {
        signOutFromTheSettings();
        assertFalse(dropbox.isLinked());
    }

    /** From now playing: back, the setup screen's Dropbox settings, Sign Out confirmed; the link page opens. */
    private void signOutFromTheSettings() throws Exception {
        openFromNowPlaying();
        app.back();
        awaitShows("Select music folder");
        shadowOf(app.current()).clickMenuItem(R.id.dropbox_settings);
        awaitShows("Sign Out");
        pick("Sign Out");
        answer("Sign out");
        awaitScreen(DropboxAuthActivity.class);
    }

    /** Kitchen playing a Dropbox file started through the SDK; the main menu's now playing entry opens Dropbox. */
    private void openFromNowPlaying() throws Exception {
        launch();
        connectKitchen();
        dropbox.startSession(RuntimeEnvironment.getApplication());
        assertTrue(dropbox.linkAccount(linkPage(dropbox.getLinkUrl(null, null), "Allow")));
        dropbox.setRoot("dropbox");
        Content[] files = dropbox.getMetadata("/Podcasts").getContentsAsArray();
        dropbox.playFromList(files[0].getPath(), files, 0, ZoneLayout.ZONE_0);
        await("Episode 1 on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Episode 1.mp3".equals(kitchen.getMetadata().get("title")) && PlayerManager.getInstance().isPlaying(ZoneLayout.ZONE_0);
        });
        app.tap("album_art_holder");
        awaitScreen(DropboxActivity.class, "Episode 1.mp3");
    }

    /** The link page's choice followed, as the web view does; the page closes on the callback. */
    private void finishLinkPage(String choice) throws Exception {
        WebView page = (WebView) ((ViewGroup) app.current().findViewById(android.R.id.content)).getChildAt(0);
        String callback = linkPage(shadowOf(page).getLastLoadedUrl(), choice);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback);
    }

    /** Picks the list row showing this text, as a tap on the row does. */
    private void pick(String text) {
        View view = app.find(text);
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        ListView list = (ListView) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    /** Taps the open dialog's button showing this text. */
    private void answer(String text) throws Exception {
        await("a dialog's " + text, TIMEOUT_MS, () -> {
            app.settle(100);
            return button(text) != null;
        });
        button(text).performClick();
    }

    private static Button button(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int which = DialogInterface.BUTTON_NEUTRAL; dialog != null && dialog.isShowing() && which <= DialogInterface.BUTTON_POSITIVE; which++) {
            if (text.equals(dialog.getButton(which).getText().toString())) {
                return dialog.getButton(which);
            }
        }
        return null;
    }

    /** The URL the browser ends on after choosing Allow or Deny on the link page. */
    private static String linkPage(String url, String choice) throws Exception {
        URL page = new URL(url);
        String html;
        try (InputStream in = page.openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            html = scanner.useDelimiter("\\A").next();
        }
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + choice + "</a>").matcher(html);
        assertTrue(html, link.find());
        HttpURLConnection followed = (HttpURLConnection) new URL(page, link.group(1)).openConnection();
        followed.getResponseCode();
        return followed.getURL().toString();
    }

    @After
    public void stopPlaying() {
        PlayerManager.getInstance().clearZone(ZoneLayout.ZONE_0);
        PlayerManager.getInstance().reset();
        dropbox.unlink();
    }
}
