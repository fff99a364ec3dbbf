package com.solrovia.playfi.beatsmusic.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.polk.playfi.R;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.MainMenuActivity;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.StandInBeatsApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Beats has no tile: its now playing opens when the zone plays Beats media and the user taps the
 * zone's album art on the main menu (ApplicationSingleton.launchNowPlaying); its own screens open
 * from the zone card's PlayFi button (see openBeats).
 */
@Config(qualifiers = "w411dp-h2000dp-normal")
public class BeatsScreenTest extends ScreenTest {

    /** No saved sign-in: the sign-in screen would sign the last test's account in by itself. */
    @Before
    public void noSavedLogin() {
        PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        store.putString("beats_username", null);
        store.putString("beats_password", null);
    }

    /** Ends what a test started: the sign-in and the playing it left on the zone. */
    @After
    public void signOut() {
        BeatsMusicManager.getInstance().logout();
        StandInBeatsApi.setSubscribed(false);
        PlayerManager.getInstance().stopPlayback(ApplicationSingleton.getInstance().getActiveZone());
    }

    /** Kitchen's zone plays Beats' "Open Road". */
    private void playOnKitchen() throws Exception {
        launch();
        connectKitchen();
        BeatsMusicManager beats = BeatsMusicManager.getInstance();
        beats.init(RuntimeEnvironment.getApplication());
        StandInBeatsApi.setSubscribed(true);
        beats.setCredentials("tester@example.com", "secret1");
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, beats.playTrack("bt1", "Open Road", "June Harbor", ZoneLayout.ZONE_0));
        await("the track on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Open Road".equals(kitchen.getMetadata().get("title"));
        });
    }

    /** The user taps the zone card's album art: Beats opens on what plays. */
    private void openNowPlaying() throws Exception {
        await("Beats", TIMEOUT_MS, () -> {
            if (app.current() instanceof MainMenuActivity) {
                app.tap("album_art");
            }
            app.settle(1000);
            return app.current() instanceof BeatsMusicActivity;
        });
    }

    /** Kitchen's zone plays Beats' "Open Road", and the user opens Beats from the zone card. */
    private void openFromTheZone() throws Exception {
        playOnKitchen();
        openNowPlaying();
    }

    @Test
    public void playATrack() throws Exception {
        openFromTheZone();
        awaitShows("trackTitleText");
        assertEquals("Open Road", ((TextView) app.find("trackTitleText")).getText().toString());
        assertEquals("June Harbor", ((TextView) app.find("trackArtistText")).getText().toString());
        assertEquals("BEATS_MEDIA", String.valueOf(PlayerManager.getInstance().getMediaType(ZoneLayout.ZONE_0)));
    }

    /**
     * Beats' own screens: Kitchen holds a paused Beats track; the user opens the main menu's
     * settings and back on the main menu the card (connected, holding a paused track) enables its
     * PlayFi button, which opens the playing service's root (the sign-in). Opening Beats' now
     * playing first would leave that Beats screen open behind the main menu, and the button would
     * bring it back on its now playing.
     */
    private void openBeats(boolean subscribed) throws Exception {
        playOnKitchen();
        BeatsMusicManager.getInstance().logout();
        StandInBeatsApi.setSubscribed(subscribed);
        await("playing", TIMEOUT_MS, () -> {
            app.settle(100);
            return PlayerManager.getInstance().isActive(ZoneLayout.ZONE_0);
        });
        // paused as the card's play/pause button pauses it
        PlayerManager.getInstance().pause(ZoneLayout.ZONE_0);
        await("the zone paused", TIMEOUT_MS, () -> {
            app.settle(100);
            return PlayerManager.getInstance().isPrepared(ZoneLayout.ZONE_0);
        });
        // the user opens the main menu's settings and comes back
        app.tap("action_settings");
        app.settle(1000);
        app.back();
        await("the PlayFi button", TIMEOUT_MS, () -> {
            app.settle(100);
            return app.current() instanceof MainMenuActivity && shows("playfi_button") && app.find("playfi_button").isEnabled();
        });
        app.tap("playfi_button");
        awaitScreen(BeatsMusicActivity.class, "username_edittextview");
    }

    private void logIn() throws Exception {
        openBeats(true);
        app.type("username_edittextview", "tester@example.com");
        app.type("password_edittextview", "secret1");
        app.tap("signIn_button");
        awaitRow("Just for you");
    }

    @Test
    public void logInShowsTheMenu() throws Exception {
        logIn();
        assertTrue(shows("Highlights") && shows("Find it") && shows("Settings"));
    }

    @Test
    public void anUnsubscribedAccountIsAskedToRenew() throws Exception {
        openBeats(false);
        app.type("username_edittextview", "tester@example.com");
        app.type("password_edittextview", "secret1");
        app.tap("signIn_button");
        awaitShows("renew_subscription_button");
    }

    @Test
    public void justForYouAndHighlights() throws Exception {
        logIn();
        pickRow("Just for you");
        awaitRow("Focus");
        assertTrue(shows("Study Hours"));
        app.back();
        pickRow("Highlights");
        awaitRow("Rainy Day");
        assertTrue(shows("Open Road"));
    }

    @Test
    public void findIt() throws Exception {
        logIn();
        pickRow("Find it");
        awaitRow("Indie");
        assertTrue(shows("Classical"));
        app.tap("ACTIVITIES");
        awaitRow("Driving");
        app.tap("CURATORS");
        awaitRow("Pitch Curators");
    }

    @Test
    public void myPlaylistsAndSubscriptions() throws Exception {
        logIn();
        pickRow("My playlists");
        awaitRow("My Mix");
        app.tap("SUBSCRIPTIONS");
        awaitRow("Focus");
    }

    @Test
    public void myLibrary() throws Exception {
        logIn();
        pickRow("My library");
        awaitRow("June Harbor");
        assertTrue(shows("Ola Brandt"));
    }

    @Test
    public void settingsShowTheAccount() throws Exception {
        logIn();
        pickRow("Settings");
        awaitRow("tester");
    }

    @Test
    public void searchFindsArtistsAndAlbums() throws Exception {
        logIn();
        shadowOf(app.current()).clickMenuItem(R.id.action_search);
        awaitShows("generic_search_query");
        ((SearchView) app.find("generic_search_query")).setQuery("pine", true);
        awaitRow("Static Pines");
        assertTrue(shows("Pines"));
    }

    @Test
    public void likeAndDislikeAPlaylist() throws Exception {
        logIn();
        pickRow("My playlists");
        rate("My Mix", R.id.like);
        assertEquals("Liked", awaitRating(playlistMenu("My Mix")).findItem(R.id.like).getTitle().toString());
        rate("My Mix", R.id.dislike);
        assertEquals("Disliked", awaitRating(playlistMenu("My Mix")).findItem(R.id.dislike).getTitle().toString());
    }

    /** Picks like or dislike in the row's item menu, and waits until Beats has the rating. */
    private void rate(String row, int item) throws Exception {
        Menu menu = awaitRating(playlistMenu(row));
        menu.performIdentifierAction(item, 0);
        awaitRating(menu);
    }

    /** Waits until the item menu shows the rating (like and dislike wait for it, disabled). */
    private Menu awaitRating(Menu menu) throws Exception {
        await("the rating", TIMEOUT_MS, () -> {
            app.settle(100);
            return menu.findItem(R.id.like).isEnabled();
        });
        return menu;
    }

    /** Opens the item menu of the list row showing this text, as a tap on the row's menu icon. */
    private Menu playlistMenu(String text) throws Exception {
        awaitRow(text);
        View row = app.find(text);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.context_menu).performClick();
        Object adapter = ((ListView) row.getParent()).getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return ((PopupMenu) ReflectionHelpers.getField(adapter, "popupMenu")).getMenu();
    }

}
