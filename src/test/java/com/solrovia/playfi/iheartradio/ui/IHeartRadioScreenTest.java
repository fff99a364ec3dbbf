package com.solrovia.playfi.iheartradio.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.support.v7.widget.SearchView;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.polk.playfi.R;
import com.solrovia.playfi.AppStart;
import com.solrovia.playfi.MainMenuActivity;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.iheartradio.GenreDataSet;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioApi;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.MarketDataSet;
import com.solrovia.playfi.stubs.ShadowPlayFiIHeartRadioSDKJNI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// a tall phone: the generic list screens stack their header views above the list
@Config(qualifiers = "w411dp-h2000dp-normal")
public class IHeartRadioScreenTest extends ScreenTest {

    /** The user has allowed location and phone state, and the phone knows where it is (Seattle). */
    @Before
    public void allowLocation() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        AppStart.phone();
    }

    /** No one is logged in and no device activated, whatever an earlier test left. */
    @Before
    public void loggedOut() {
        ShadowPlayFiIHeartRadioSDKJNI.resetActivations();
        ShadowPlayFiIHeartRadioSDKJNI.resetStations();
        ShadowPlayFiIHeartRadioSDKJNI.subscribe(false);
        IHeartRadioManager2.getInstance().resetPlayer();
        // the favourites helper, which a new process makes afresh on its application (the first test's may be collected)
        ReflectionHelpers.setField(AppNavigator.getInstance(), "favoriteManager", null);
        // the stored log-in and device, which the log out removes (the store outlives a test)
        PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        for (String key : new String[]{"iheartradio_username", "iheartradio_password", "iheartradio_oauthuuid",
                "iheartradio_activation_code", "iheartradio_device_external_id"}) {
            store.remove(key);
        }
        // nor the stations, genres, states and cities the lists kept, as after a fresh install
        IHeartRadioManager2.getInstance().clearCache();
        for (String key : new String[]{"stations_cached", "stations_cached_to_offset", "iheartradio_changed_since_time",
                "genres_cached", "states_cached", "cities_cached"}) {
            store.remove(key);
        }
    }

    /** What a test started stops with it, so that no next track reaches the next test's speaker. */
    @After
    public void stopPlaying() {
        IHeartRadioManager2.getInstance().stopPlayback();
    }

    /** Picks row n of the list once it has loaded, and waits for the next screen to show the text. */
    private void pick(int row, String next) throws Exception {
        app.settle(1500);
        app.row("list", row);
        awaitShows(next);
    }

    /** From the menu: Live radio, Music and entertainment, Rock (the genres listed by name), until its stations show. */
    private void rockStations() throws Exception {
        pick(4, "Music and entertainment");
        pick(3, "Rock");
        pickRow("Rock");
        awaitShows("Harbor Rock 101.5");
    }

    /** Opens iHeartRadio and logs in with the stand-in account's e-mail and password. */
    private void logIn() throws Exception {
        openService("iHeartRadio", IHeartRadioActivity.class);
        awaitShows("username_edittext");
        app.type("username_edittext", "ih@example.com");
        app.type("password_edittext", "pw");
        app.tap("button1");
        awaitShows("For you");
    }

    @Test
    public void logInWithEmailAndPassword() throws Exception {
        openService("iHeartRadio", IHeartRadioActivity.class);
        awaitShows("username_edittext");
        app.type("username_edittext", "ih@example.com");
        assertFalse(app.find("button1").isEnabled());
        app.type("password_edittext", "wrong");
        app.tap("button1");
        awaitShows("Incorrect email or password");
        app.type("password_edittext", "pw");
        app.tap("button1");
        awaitShows("For you");
        assertTrue(shows("Live radio"));
    }

    /** An e-mail that has no account is not a wrong password: the screen offers a reset of the account. */
    @Test
    public void logInWithAnUnknownEmailOffersAReset() throws Exception {
        openService("iHeartRadio", IHeartRadioActivity.class);
        awaitShows("username_edittext");
        app.type("username_edittext", "nobody@example.com");
        app.type("password_edittext", "pw");
        app.tap("button1");
        awaitShows("This account is not valid");
        assertTrue(shows("Reset account"));
        assertFalse(shows("Incorrect email or password"));
    }

    @Test
    public void playALiveStationByGenre() throws Exception {
        logIn();
        rockStations();
        pick(1, "trackTitleText");
        awaitOnKitchen("Harbor Rock 101.5", "Iheartradio_Live_Radio");
        assertEquals("Harbor Rock 101.5", ((TextView) app.find("trackTitleText")).getText().toString());
        awaitLiveClock();
        assertEquals("Harbor Rock 101.5", ((TextView) app.find("trackTitleText")).getText().toString());
    }

    /** On a fresh sign-in, before a genre or city list kept the live stations, the stations near the phone play. */
    @Test
    public void playStationsNearYou() throws Exception {
        logIn();
        pick(4, "Stations near you");
        pick(1, "Use current location");
        app.tap("Use current location");
        pickRow("Harbor Rock 101.5");
        awaitOnKitchen("Harbor Rock 101.5", "Iheartradio_Live_Radio");
        app.back();
        pickRow("Metro News 710");
        awaitOnKitchen("Metro News 710", "Iheartradio_Live_Radio");
    }

    /** "Use current location" looks the market up at the coordinates the phone stored, not at their first three characters. */
    @Test
    public void stationsNearYouLookTheMarketUpWhereThePhoneIs() throws Exception {
        logIn();
        List<String> asked = new CopyOnWriteArrayList<>();
        Object service = ReflectionHelpers.getField(IHeartRadioManager2.getInstance(), "api");
        Object client = ReflectionHelpers.getField(service, "apiClient");
        ReflectionHelpers.setField(service, "apiClient", new IHeartRadioApi() {
            @Override
            protected MarketDataSet[] getMarkets(int version, int offset, String query, String country, String state, String city,
                                                 String postalCode, String latitude, String longitude, boolean flag, String sort) {
                asked.add(latitude + " " + longitude);
                return super.getMarkets(version, offset, query, country, state, city, postalCode, latitude, longitude, flag, sort);
            }
        });
        try {
            pick(4, "Stations near you");
            pick(1, "Use current location");
            app.tap("Use current location");
            awaitRow("Harbor Rock 101.5");
        } finally {
            ReflectionHelpers.setField(service, "apiClient", client);
        }
        PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(store.getString("iheartradio_latitude", "") + " " + store.getString("iheartradio_longitude", ""), asked.get(0));
    }

    /** A genre list whose fetch fails (the service out of reach) says it failed to load. */
    @Test
    public void aGenreListThatFailsToLoadSaysSo() throws Exception {
        logIn();
        IHeartRadioException unreachable = new IHeartRadioException();
        unreachable.setErrorEnum(7); // could not connect
        Object service = ReflectionHelpers.getField(IHeartRadioManager2.getInstance(), "api");
        Object client = ReflectionHelpers.getField(service, "apiClient");
        ReflectionHelpers.setField(service, "apiClient", new IHeartRadioApi() {
            @Override
            protected GenreDataSet getGenres() {
                throw unreachable;
            }
        });
        try {
            pick(4, "Music and entertainment");
            app.settle(1500);
            app.row("list", 3);
            awaitToast("Load failure...");
        } finally {
            ReflectionHelpers.setField(service, "apiClient", client);
        }
    }

    /** Show password shows the password typed, and masks it again when unchecked. */
    @Test
    public void showPasswordShowsIt() throws Exception {
        openService("iHeartRadio", IHeartRadioActivity.class);
        awaitShows("username_edittext");
        app.type("password_edittext", "pw");
        EditText password = (EditText) app.find("password_edittext");
        app.tap("sign_in_password_checkbox");
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        app.tap("sign_in_password_checkbox");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void searchArtistsAndTracks() throws Exception {
        logIn();
        pick(7, "generic_search_query");
        ((SearchView) app.find("generic_search_query")).setQuery("light", true);
        awaitShows("The Harbor Lights");
        assertTrue(shows("Lighthouse"));
        assertFalse(shows("Blue Lantern Trio"));
    }

    @Test
    public void playCustomArtistRadioWithThumbs() throws Exception {
        logIn();
        pick(5, "generic_search_query");
        ((SearchView) app.find("generic_search_query")).setQuery("harbor", true);
        awaitShows("The Harbor Lights");
        app.settle(1000);
        app.row("list", rowOf("The Harbor Lights"));
        awaitOnKitchen("Low Tide", "Iheartradio_Custom_Radio");
        awaitShows("trackTitleText");
        app.settle(1500);
        ArrayList<View> thumbsUp = new ArrayList<>();
        app.current().getWindow().getDecorView().findViewsWithText(thumbsUp, "Thumbs up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        thumbsUp.get(0).performClick();
        await("the track rated", TIMEOUT_MS, () -> {
            app.settle(100);
            return "up".equals(ShadowPlayFiIHeartRadioSDKJNI.thumbOf("custom-11", 101));
        });
    }

    @Test
    public void logOutFromSettings() throws Exception {
        logIn();
        pick(8, "Log out");
        app.row("list", 1);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE, "Log out");
        awaitShows("username_edittext");
        app.settle(2000);
        assertTrue(shows("username_edittext"));
    }

    /** Logged out while a station plays on, then back on its now playing: the favourite asks to sign in, and sign up opens the web page. */
    @Test
    public void signUpFromTheFavouriteOpensTheWebPage() throws Exception {
        logIn();
        rockStations();
        pick(1, "trackTitleText");
        awaitOnKitchen("Harbor Rock 101.5", "Iheartradio_Live_Radio");
        app.back();
        app.back();
        app.back();
        app.back();
        pick(8, "Log out");
        app.row("list", 1);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE, "Log out");
        awaitShows("username_edittext");
        app.back();
        awaitScreen(MainMenuActivity.class, "album_art");
        app.tap("album_art");
        tapFavorite();
        awaitShows("Sign up");
        app.tap("Sign up");
        await("the sign-up page", TIMEOUT_MS, () -> {
            app.settle(100);
            return app.otherApps.stream().anyMatch(intent -> Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                    && String.valueOf(intent.getData().getScheme()).startsWith("http") && "www.iheart.com".equals(intent.getData().getHost()));
        });
    }

    @Test
    public void logInByActivationCode() throws Exception {
        openService("iHeartRadio", IHeartRadioActivity.class);
        awaitShows("username_edittext");
        app.tap("button2");
        await("the activation page", TIMEOUT_MS, () -> {
            app.settle(100);
            return app.otherApps.stream().anyMatch(intent -> String.valueOf(intent.getDataString()).endsWith("activate?code=IHR7Q2"));
        });
        // the user enters the code on the web page, then comes back to the app
        ShadowPlayFiIHeartRadioSDKJNI.activate("IHR7Q2");
        new Instrumentation().callActivityOnPause(app.current());
        new Instrumentation().callActivityOnResume(app.current());
        awaitShows("For you");
    }

    @Test
    public void forYou() throws Exception {
        logIn();
        // the stations of the city nearest the phone (Seattle), then a radio of each artist
        pick(1, "Harbor Rock 101.5");
        awaitRow("The Harbor Lights Radio");
        assertFalse(shows("Lakeside Jazz 88.1"));
        pickRow("Metro News 710");
        awaitOnKitchen("Metro News 710", "Iheartradio_Live_Radio");
    }

    @Test
    public void recentlyPlayed() throws Exception {
        logIn();
        pick(1, "Harbor Rock 101.5");
        assertFalse(shows("Recently played"));
        pickRow("Blue Lantern Trio Radio");
        awaitOnKitchen("Blue Hour", "Iheartradio_Custom_Radio");
        app.back();
        // For You puts the station just played first, marked as recently played
        awaitRow("Recently played");
        ListView list = (ListView) app.find("list");
        assertTrue(texts(list.getChildAt(list.getHeaderViewsCount())).contains("Blue Lantern Trio Radio"));
    }

    @Test
    public void myStations() throws Exception {
        logIn();
        pick(2, "You have no favorite stations yet.");
        app.back();
        pick(1, "Harbor Rock 101.5");
        pickRow("The Harbor Lights Radio");
        awaitShows("trackTitleText");
        app.back();
        app.back();
        pick(2, "RECENTLY LISTENED");
        pickRow("The Harbor Lights Radio");
        awaitShows("trackTitleText");
        await("Please wait closed", TIMEOUT_MS, () -> {
            frame();
            return !shows("Please wait");
        });
        app.back();
        // its row menu deletes it from My stations
        awaitRow("The Harbor Lights Radio");
        app.settle(1500);
        rowMenu("The Harbor Lights Radio", R.id.delete);
        awaitToast("The Harbor Lights was deleted");
        awaitRow("You have no favorite stations yet.");
    }

    /** A station's row menu adds it to the favorites and takes it off again, each toast naming it. */
    @Test
    public void favouriteFromAStationsRowMenu() throws Exception {
        logIn();
        rockStations();
        for (String toast : new String[] {"added to", "removed from"}) {
            app.settle(1500);
            rowMenu("Harbor Rock 101.5", R.id.addToFavorite);
            await("the toast", TIMEOUT_MS, () -> {
                app.settle(100);
                return ("Harbor Rock 101.5 " + toast + " your favorite stations").equals(ShadowToast.getTextOfLatestToast());
            });
        }
    }

    /** For you's artist radio is made a favourite from its row menu, which then offers its removal; My stations lists it and takes it off. */
    @Test
    public void favouriteAnArtistRadioFromForYou() throws Exception {
        logIn();
        pick(1, "The Harbor Lights Radio");
        app.settle(1500);
        rowMenu("The Harbor Lights Radio", R.id.addToFavorite);
        awaitToast("The Harbor Lights added to your favorite stations");
        openRowMenu("The Harbor Lights Radio");
        app.settle(1500);
        assertEquals("Remove from favorites", app.menu().get(0).getTitle().toString());
        app.back();
        app.back();
        pick(2, "FAVORITES");
        app.settle(1500);
        rowMenu("The Harbor Lights Radio", R.id.addToFavorite);
        awaitToast("The Harbor Lights removed from your favorite stations");
        awaitRow("You have no favorite stations yet.");
    }

    /** Talk radio lists only the talk genres, from its first opening. */
    @Test
    public void talkRadioListsTalkGenres() throws Exception {
        logIn();
        pick(4, "Talk radio");
        pickRow("Talk radio");
        awaitRow("News & Talk");
        assertFalse(shows("Rock") || shows("Jazz"));
    }

    /** A station's row menu offers "Not for me" on For you, which takes the station off it for good; a genre's stations offer neither it nor Delete. */
    @Test
    public void notForMeOnForYouOnly() throws Exception {
        logIn();
        pick(1, "Harbor Rock 101.5");
        app.settle(1500);
        rowMenu("Harbor Rock 101.5", R.id.notForMe);
        awaitToast("Removed from your For you stations");
        await("Harbor Rock off For you", TIMEOUT_MS, () -> {
            frame();
            return !shows("Harbor Rock 101.5");
        });
        app.back();
        pick(1, "Metro News 710");
        assertFalse(shows("Harbor Rock 101.5"));
        app.back();
        rockStations();
        app.settle(1500);
        openRowMenu("Harbor Rock 101.5");
        assertFalse(menuIds().contains(R.id.notForMe));
        assertFalse(menuIds().contains(R.id.delete));
    }

    @Test
    public void addAndRemoveAFavourite() throws Exception {
        logIn();
        pick(4, "Music and entertainment");
        pick(3, "Jazz");
        pickRow("Jazz");
        pickRow("Lakeside Jazz 88.1");
        awaitOnKitchen("Lakeside Jazz 88.1", "Iheartradio_Live_Radio");
        View favorite = tapFavorite();
        await("the station a favourite", TIMEOUT_MS, () -> {
            app.settle(100);
            return favorite.isSelected();
        });
        app.back();
        app.back();
        app.back();
        app.back();
        pick(2, "FAVORITES");
        assertTrue(shows("Lakeside Jazz 88.1"));
        // its now playing, where the favourite is taken off again
        pickRow("Lakeside Jazz 88.1");
        View again = tapFavorite();
        await("the favourite removed", TIMEOUT_MS, () -> {
            app.settle(100);
            return !again.isSelected();
        });
        app.back();
        await("My Stations without favourites", TIMEOUT_MS, () -> {
            frame();
            return shows("RECENTLY LISTENED") && !shows("FAVORITES");
        });
    }

    @Test
    public void playAPodcastEpisode() throws Exception {
        logIn();
        pick(6, "Stories");
        pickRow("Stories");
        awaitRow("Harbor Tales");
        assertFalse(shows("Morning Brief"));
        pickRow("Harbor Tales");
        awaitRow("The Lighthouse Keeper");
        // 1500 s are 25 minutes, not 26
        ListView episodes = (ListView) app.find("list");
        assertTrue(texts(episodes.getChildAt(rowOf("The Lighthouse Keeper") - episodes.getFirstVisiblePosition()))
                .stream().anyMatch(t -> t.endsWith("| 25 min")));
        pickRow("Fog Season");
        awaitOnKitchen("Fog Season", "Iheartradio_Custom_Talk");
        assertEquals("Harbor Tales", kitchen.getMetadata().get("artist"));
    }

    @Test
    public void playAPlaylist() throws Exception {
        // playlists are All Access: the account's purchase
        ShadowPlayFiIHeartRadioSDKJNI.subscribe(true);
        logIn();
        pick(3, "Pier Mix");
        pickRow("Pier Mix");
        awaitRow("Blue Hour");
        assertTrue(shows("Low Tide"));
        pickRow("Late Set");
        awaitOnKitchen("Late Set", "Iheartradio_Playlist");
        assertEquals("Pier Mix", kitchen.getMetadata().get("station"));
    }

    @Test
    public void aPlaylistDoesNotPlayWithoutAllAccess() throws Exception {
        logIn();
        pick(3, "Pier Mix");
        pickRow("Pier Mix");
        awaitRow("Late Set");
        pickRow("Late Set");
        app.settle(3000);
        assertFalse(shows("trackTitleText"));
        assertFalse("Late Set".equals(kitchen.getMetadata().get("title")));
    }

    /** Taps the now playing screen's favourite button; returns it. */
    private View tapFavorite() throws Exception {
        awaitShows("trackTitleText");
        app.settle(1500);
        ArrayList<View> favorite = new ArrayList<>();
        app.current().getWindow().getDecorView().findViewsWithText(favorite, "Favorite", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        favorite.get(0).performClick();
        return favorite.get(0);
    }

    /** The texts of a view and the views in it. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Waits for the dialog whose button shows this text, and taps that button. */
    private void tapDialogButton(int which, String text) throws Exception {
        await("a dialog with " + text, TIMEOUT_MS, () -> {
            app.settle(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && text.equalsIgnoreCase(((AlertDialog) dialog).getButton(which).getText().toString());
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** The position of the visible row of the list that shows this text. */
    private int rowOf(String text) {
        ListView list = (ListView) app.find("list");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ArrayList<View> found = new ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Waits until Kitchen has been sent this title from this source and the Please wait dialog has closed, as a user waits for it (Back would close it first). */
    private void awaitOnKitchen(String title, String source) throws Exception {
        await(title + " on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return title.equals(kitchen.getMetadata().get("title")) && source.equals(kitchen.getMetadata().get("source"));
        });
        await("Please wait closed", TIMEOUT_MS, () -> {
            frame();
            return !shows("Please wait");
        });
    }
}
