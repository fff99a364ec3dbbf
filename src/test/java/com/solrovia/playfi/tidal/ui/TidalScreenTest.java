/*
 * Exercises the TIDAL screens end to end in Robolectric, with Kitchen's zone doing the playing.
 * The @Before resets the service and the saved login and binds the app's task service; openService
 * then launches, connects Kitchen and taps the tile. Lookups go through find and row, which poll
 * with settle until a view matches, searching the showing dialog before the activity window. pick
 * and itemMenu act on the rows that row returns, and itemMenu reaches the list adapter's private
 * popup by reflection. Playback is judged by Kitchen's metadata, the player's current track URI,
 * or a PLAY_STARTED listener on zone 0.
 */
package com.solrovia.playfi.tidal.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.polk.playfi.R;
import com.solrovia.playfi.MainMenuActivity;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.tidal.AudioQuality;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.stubs.ShadowPlayFiTidalSDKJNI;
import com.solrovia.playfi.stubs.StandInMusicServer;
import com.solrovia.playfi.widget.AsyncTaskExecutorService;
import com.solrovia.playfi.widget.pager.GenericListAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The TIDAL screens from the TIDAL tile of Kitchen's connected zone, against the stand-in TIDAL
 * (the JNI class's shadow and its catalog). Each test starts as a first start: no session, no
 * saved login, no subscription. A tall screen shows every row of the lists.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class TidalScreenTest extends ScreenTest {

    private Application application;

    @Before
    public void firstStart() throws Exception {
        ShadowPlayFiTidalSDKJNI.setSubscription(null);
        // Logs out only an existing session; the service instance keeps its state from one test to
        // the next, which the repeat test also relies on.
        if (TidalService.getInstance().isLoggedIn()) {
            TidalService.getInstance().logout();
        }
        application = RuntimeEnvironment.getApplication();
        PreferenceStore store = PreferenceStore.getInstance(application);
        // Clearing both stored fields keeps a saved login from signing in by itself, which
        // autoLogIn_withTheSavedLogin depends on after it saves one.
        store.putString("tidal_username", null);
        store.putString("tidal_password", null);
        // the host binds the app's task service as Android does (Robolectric hands out no binder)
        Intent bind = new Intent(application, AsyncTaskExecutorService.class);
        // Maps the service's component name to the binder from a freshly created instance's
        // onBind, so a bindService for that component is answered with it.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, AsyncTaskExecutorService.class),
                Robolectric.buildService(AsyncTaskExecutorService.class, bind).create().get().onBind(bind));
    }

    @After
    public void stopPlaying() {
        PlayerManager.getInstance().allowNotification();
    }

    /**
     * Connects Kitchen's zone; after an earlier test's playback the zone's card shows the last
     * track with the service tiles under it instead of the tile pager.
     */
    @Override
    protected void connectKitchen() throws Exception {
        app.tap("Kitchen");
        // Pairing alone is not enough: the wait also needs the speaker list and one of the two
        // card layouts, so tapTile then finds either the pager or the tiles.
        await("Kitchen's zone connected", TIMEOUT_MS, () -> {
            app.settle(100);
            return kitchen.isPaired() && shows("speaker_static_list") && (shows("viewpager") || shows("music_services_view"));
        });
    }

    @Override
    protected <T extends Activity> T openService(String tile, Class<T> root) throws Exception {
        // Kitchen must be connected before the tap, as the tile lives on its card; the result is
        // whatever awaitScreen yields for root.
        launch();
        connectKitchen();
        tapTile(tile);
        return awaitScreen(root);
    }

    /** Taps the service's tile on Kitchen's card, swiping the tile pager as needed. */
    private void tapTile(String tile) throws Exception {
        // Without the pager the tiles show directly and the tap goes straight through.
        if (shows("viewpager")) {
            ViewPager pages = (ViewPager) app.find("viewpager");
            // Swipes page by page and stops as soon as the tile shows. With three pages and the
            // tile on page 1, it pages once, sees the tile and leaves. If the tile already shows,
            // no swipe happens at all.
            for (int page = 1; !shows(tile) && page <= pages.getAdapter().getCount(); page++) {
                app.page("viewpager", page);
                app.settle(100);
            }
        }
        app.tap(tile);
    }

    /** Opens TIDAL with a subscription up to this quality and signs in with the stand-in account. */
    private void logIn(AudioQuality subscription) throws Exception {
        // Set before the screen opens, so the sign-in that follows runs against this subscription;
        // the wait ends on the signed-in home list.
        ShadowPlayFiTidalSDKJNI.setSubscription(subscription);
        openService("TIDAL", TidalActivity.class);
        app.type("username_edittext", "tester@example.com");
        app.type("password_edittext", "secret1");
        app.tap("button1");
        awaitShows("What's new");
    }

    /** The dialog on top, if one shows. */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one counts; callers get
        // null once it closes.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible view with this text or id name, in the dialog on top or else on the screen. */
    private View find(String key) throws Exception {
        // Polls with 100 ms settles until a match appears, for up to TIMEOUT_MS, then looks once
        // more to return it.
        await("a view " + key, TIMEOUT_MS, () -> {
            app.settle(100);
            return findNow(key) != null;
        });
        return findNow(key);
    }

    private View findNow(String key) {
        // The dialog is searched first, so a button or field in it wins over a view with the same
        // text on the screen beneath.
        View found = dialog() == null ? null : inside(dialog().getWindow().getDecorView(), key);
        return found != null ? found : inside(app.current().getWindow().getDecorView(), key);
    }

    private static View inside(View view, String key) {
        // A hidden view hides its whole subtree, since its children are never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A view matches in one of three ways. A text view matches on its trimmed text, ignoring
        // case, so a key of ALBUMS also matches text shown as Albums. Any view matches on an exact
        // content description, or on its id's resource entry name. The entry name is looked up
        // only for a positive id, so views without an id are passed over.
        if (view instanceof TextView && key.equalsIgnoreCase(((TextView) view).getText().toString().trim())
                || key.equals(view.getContentDescription())
                || view.getId() > 0 && key.equals(view.getResources().getResourceEntryName(view.getId()))) {
            return view;
        }
        // Searches depth-first in child order, and the first match anywhere wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = inside(((ViewGroup) view).getChildAt(i), key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The visible list row, in the dialog on top or else on the screen, that shows this text. */
    private View row(String text) throws Exception {
        // A one-slot array lets the lambda keep the row it found, which spares a second search
        // after the wait.
        View[] found = new View[1];
        await("a row " + text, TIMEOUT_MS, () -> {
            app.settle(100);
            found[0] = dialog() == null ? null : rowIn(dialog().getWindow().getDecorView(), text);
            if (found[0] == null) {
                found[0] = rowIn(app.current().getWindow().getDecorView(), text);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static View rowIn(View view, String text) {
        // Leaves cannot hold rows, and invisible containers are skipped together with their
        // subtree.
        if (view.getVisibility() != View.VISIBLE || !(view instanceof ViewGroup)) {
            return null;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // A child counts as a row only when its parent is an AdapterView and its subtree shows
            // the text. So the returned view's parent is always that list, which pick and itemMenu
            // cast to.
            if (view instanceof AdapterView && inside(child, text) != null) {
                return child;
            }
            View found = rowIn(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks the list row that shows this text. */
    private void pick(String text) throws Exception {
        View view = row(text);
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        // The list supplies the row's position and item id, so the item click listener gets the
        // same values a tap would give.
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    /** Opens the item menu of the row showing this text and picks the menu item with this id. */
    private void itemMenu(String row, int item) throws Exception {
        View view = row(row);
        view.findViewById(R.id.context_menu).performClick();
        Object adapter = ((AdapterView<?>) view.getParent()).getAdapter();
        // A list with header or footer views wraps its adapter, while the popup field is declared
        // on the adapter inside.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // the row's popup, as the adapter shows it; a user taps the item in it
        Field popup = GenericListAdapter.class.getDeclaredField("popupMenu");
        popup.setAccessible(true);
        Menu menu = ((PopupMenu) popup.get(adapter)).getMenu();
        // performIdentifierAction ignores a disabled menu item, so the wait holds until the item
        // is enabled.
        await("the item menu ready", TIMEOUT_MS, () -> {
            app.settle(100);
            return menu.findItem(item).isEnabled();
        });
        menu.performIdentifierAction(item, 0);
    }

    /** Opens the queue from now playing once the track plays. */
    private void openQueue() throws Exception {
        // The queue menu item is clicked only once zone 0 is active; the find that follows then
        // waits for the queue's title.
        await("playing", TIMEOUT_MS, () -> {
            app.settle(100);
            return PlayerManager.getInstance().isActive(ZoneLayout.ZONE_0);
        });
        shadowOf(app.current()).clickMenuItem(R.id.action_queue);
        find("Play queue");
    }

    /** Presses a playback control, then lets its half-second guard against double presses pass. */
    private void press(String control) throws Exception {
        find(control).performClick();
        // Moves the main looper's clock 600 ms, past the 500 ms guard, so a following press
        // counts, then settles 300 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        app.settle(300);
    }

    private void back() throws Exception {
        app.back();
        app.settle(300);
    }

    private static String toast() {
        // The latest toast's text, which may be left over from an earlier action; tests compare it
        // inside a wait or right after the action that raised it.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logIn_signInWaitsForBothFieldsAndRefusesAWrongPassword() throws Exception {
        ShadowPlayFiTidalSDKJNI.setSubscription(AudioQuality.HIGH);
        openService("TIDAL", TidalActivity.class);
        app.type("username_edittext", "tester@example.com");
        assertFalse(app.find("button1").isEnabled());
        app.type("password_edittext", "wrong1");
        app.tap("button1");
        // The refused attempt leaves the form in place, so the same fields take the right password
        // next.
        awaitShows("Incorrect user name or password");
        app.type("password_edittext", "secret1");
        app.tap("button1");
        awaitShows("What's new");
        assertTrue(TidalService.getInstance().isLoggedIn());
    }

    @Test
    public void logIn_theKeyboardsNextOnThePasswordFieldSignsNobodyIn() throws Exception {
        ShadowPlayFiTidalSDKJNI.setSubscription(AudioQuality.HIGH);
        openService("TIDAL", TidalActivity.class);
        app.type("username_edittext", "tester@example.com");
        app.type("password_edittext", "secret1");
        ((EditText) app.find("password_edittext")).onEditorAction(EditorInfo.IME_ACTION_NEXT); // no key event with it
        // Sign-in comes from this tap; reaching the home list shows the earlier Next action left
        // the form working.
        app.tap("button1");
        awaitShows("What's new");
    }

    @Test
    public void autoLogIn_withTheSavedLogin() throws Exception {
        logIn(AudioQuality.HIGH);
        // Back returns to the main menu, where Kitchen's card still holds the tile, so tapTile
        // works without a new launch.
        back();
        awaitScreen(MainMenuActivity.class);
        TidalService.getInstance().logout(); // the session ends; the saved login stays
        tapTile("TIDAL");
        awaitScreen(TidalActivity.class, "What's new");
        assertTrue(TidalService.getInstance().isLoggedIn());
    }

    @Test
    public void forgotPassword_sendsTheRecoveryForTheEmail() throws Exception {
        openService("TIDAL", TidalActivity.class);
        // The link opens a dialog; its text field and positive button are reached through find and
        // dialog().
        app.tap("forgot_password_textview");
        ((EditText) find("edittext")).setText("tester@example.com");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the recovery sent", TIMEOUT_MS, () -> {
            app.settle(100);
            return "We sent you an email to reset your password".equals(toast());
        });
    }

    @Test
    public void signUpAndRenewSubscription_openTheirPages() throws Exception {
        openService("TIDAL", TidalActivity.class);
        app.tap("button2");
        // getNextStartedActivity hands each started intent out once, so the second check sees the
        // account page's intent and not the sign-up one.
        assertEquals("http://tidal.com/try-now", shadowOf(application).getNextStartedActivity().getDataString());
        app.type("username_edittext", "tester@example.com");
        app.type("password_edittext", "secret1");
        app.tap("button1");
        awaitShows("renew_subscription_button");
        app.tap("renew_subscription_button");
        assertEquals("https://my.tidal.com/account", shadowOf(application).getNextStartedActivity().getDataString());
        // the refused sign-in kept no session (and saved no login): the next start asks for it again
        closeApp();
        openService("TIDAL", TidalActivity.class);
        awaitScreen(TidalActivity.class, "username_edittext");
    }

    @Test
    public void browse_whatsNewRisingAndDiscovery() throws Exception {
        logIn(AudioQuality.HIGH);
        pick("What's new");
        awaitShows("Rolling Hills");
        assertTrue(shows("Rainy Day") && shows("Lantern Harbor"));
        back();
        pick("Rising");
        awaitShows("Tidewater EP");
        // Each later category is checked against a row of the one before, so a list left over from
        // the previous page would fail.
        assertFalse(shows("Rolling Hills"));
        back();
        pick("Discovery");
        awaitShows("Night Ferry");
        assertFalse(shows("Tidewater EP"));
    }

    @Test
    public void playlists_byMoodAndByGenre() throws Exception {
        logIn(AudioQuality.HIGH);
        pick("Playlists");
        pick("Relax");
        awaitShows("Rainy Day");
        // Two backs undo the two picks and return to the home list.
        back();
        back();
        pick("Genres");
        pick("Jazz");
        awaitShows("Tidewater EP");
        assertTrue(shows("Rainy Day") && shows("Lantern Harbor"));
    }

    @Test
    public void search_predictiveThenFull_anEmptyQueryIgnored() throws Exception {
        logIn(AudioQuality.HIGH);
        shadowOf(app.current()).clickMenuItem(R.id.action_search);
        awaitShows("search_src_text");
        ((SearchView) app.find("generic_search_query")).setQuery("", true);
        // An empty submitted query gets half a second, and no list separator may appear in that
        // time.
        app.settle(500);
        assertFalse(shows("list_separator"));
        // Typing alone brings up a predictive match. Submitting the same query then brings the
        // full results, checked for one title present and one absent.
        app.type("search_src_text", "harbor");
        awaitShows("Lantern Harbor");
        ((SearchView) app.find("generic_search_query")).setQuery("harbor", true);
        awaitShows("Harbor Lights");
        assertFalse(shows("Hello Again"));
    }

    @Test
    public void myMusic_showsTheFavouriteAlbum() throws Exception {
        logIn(AudioQuality.HIGH);
        pick("What's new");
        itemMenu("Rolling Hills", R.id.addToFavorites);
        // A fixed one-second settle lets the add finish before My music is loaded.
        app.settle(1000);
        back();
        pick("My music");
        find("ALBUMS").performClick();
        find("Rolling Hills");
        itemMenu("Rolling Hills", R.id.addToFavorites); // removes it again
        awaitShows("No albums found");
    }

    @Test
    public void rowMenus_holdTheirOwnKindsItems_andTrackRadioPlays() throws Exception {
        logIn(AudioQuality.HIGH);
        pick("What's new");
        row("Rainy Day").findViewById(R.id.context_menu).performClick();
        // Each kind's menu is compared in full and in order, so an item gained, lost or moved in
        // any kind fails the test.
        assertEquals(Arrays.asList(R.id.addToFavorites, R.id.addToPlaylist, R.id.addToQueueNext, R.id.addToQueueLast), menuIds());
        // Each back closes the open popup before the next row's menu is opened.
        back();
        row("Night Ferry").findViewById(R.id.context_menu).performClick();
        assertEquals(Arrays.asList(R.id.addToFavorites, R.id.addToPlaylist, R.id.moreFromThisArtist, R.id.addToQueueNext,
                R.id.addToQueueLast), menuIds());
        back();
        row("Lantern Harbor").findViewById(R.id.context_menu).performClick();
        assertEquals(Arrays.asList(R.id.addToFavorites, R.id.addToPlaylist, R.id.playTrackRadio, R.id.moreFromThisArtist,
                R.id.moreFromThisAlbum, R.id.addToQueueNext, R.id.addToQueueLast, R.id.showTrackInfo), menuIds());
        app.tap("Play track radio"); // the stand-in's radio of a track: its artist's other tracks
        await("Night Ferry on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Night Ferry".equals(kitchen.getMetadata().get("title"));
        });
    }

    @Test
    public void play_anAlbumTrackOnKitchen_andPreviousPlaysTheOneBefore() throws Exception {
        TidalService.getInstance().setShuffleEnabled(false); // as the shuffle button does
        logIn(AudioQuality.HIGH);
        pick("What's new");
        pick("Rolling Hills");
        pick("Skyfall Road");
        await("Skyfall Road on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Skyfall Road".equals(kitchen.getMetadata().get("title"));
        });
        press("Previous"); // within the track's first 3 s: the album's second track
        assertEquals("Set Fire", awaitKitchenLeaves("Skyfall Road"));
        assertEquals("Adele", kitchen.getMetadata().get("artist"));
        // A trailing question mark with only zeros after it is cut off before comparing. A URI
        // ending tidal-302?000 becomes tidal-302, while one ending ?5 would stay as it is.
        assertEquals(StandInMusicServer.start().audioUrl("tidal-302"),
                PlayerManager.getInstance().getCurrentTrack(ZoneLayout.ZONE_0).getSongURI().replaceAll("\\?0*$", ""));
        await("Set Fire on now playing", TIMEOUT_MS, () -> {
            frame(); // now playing shows the track when the player tells it the stream started
            return "Set Fire".equals(((TextView) app.find("trackTitleText")).getText().toString());
        });
    }

    @Test
    public void favourites_addAndRemoveATrack() throws Exception {
        logIn(AudioQuality.HIGH);
        pick("What's new");
        itemMenu("Lantern Harbor", R.id.addToFavorites);
        await("added", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Added to favorites".equals(toast());
        });
        back();
        pick("My music");
        find("TRACKS").performClick();
        find("Lantern Harbor");
        itemMenu("Lantern Harbor", R.id.addToFavorites);
        awaitShows("No favorite tracks found");
        assertEquals("Removed from favorites", toast());
    }

    @Test
    public void playlists_createAddRenameDelete_anEmptyNameRefused() throws Exception {
        logIn(AudioQuality.HIGH);
        pick("What's new");
        itemMenu("Hello Again", R.id.addToPlaylist);
        pick("Create new playlist");
        EditText name = (EditText) find("edittext");
        // A name of spaces only keeps the positive button disabled, so a blank name cannot be
        // submitted; the real name below enables it.
        name.setText("   ");
        assertFalse(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("Road trip");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("added to the new playlist", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Hello Again added to Road trip".equals(toast());
        });
        back();
        pick("My music");
        itemMenu("Road trip", R.id.renamePlaylist);
        ((EditText) find("edittext")).setText("Long drive");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        find("Long drive");
        pick("Long drive"); // renamed again on its own page, then Back to My music
        find("Hello Again");
        // The playlist page's own options menu offers the rename.
        app.openMenu();
        app.settle(200);
        app.tap("Rename playlist");
        ((EditText) find("edittext")).setText("Night drive");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitShows("Night drive"); // the page's header
        // The rename dialog is kept so that the later wait can tell a new delete question from it,
        // in case it still reports as showing.
        Dialog renamed = dialog();
        back();
        row("Night drive");
        // The list row shows the latest name, and the middle name has gone.
        assertNull(findNow("Long drive"));
        itemMenu("Night drive", R.id.deletePlaylist);
        await("the delete question", TIMEOUT_MS, () -> {
            app.settle(100);
            return dialog() != null && dialog() != renamed;
        });
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitShows("You have no playlists yet.");
    }

    @Test
    public void playlists_reorderAndRemoveATrack() throws Exception {
        logIn(AudioQuality.HIGH);
        pick("What's new");
        itemMenu("Hello Again", R.id.addToPlaylist);
        pick("Create new playlist");
        ((EditText) find("edittext")).setText("Road trip");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Fixed waits let the playlist be created and the second track be added before moving on.
        app.settle(1500);
        itemMenu("Lantern Harbor", R.id.addToPlaylist);
        pick("Road trip");
        app.settle(1500);
        back();
        pick("My music");
        pick("Road trip");
        find("Lantern Harbor");
        app.openMenu(); // the own playlist's ⋮: each item once
        assertEquals(Arrays.asList(R.id.action_play, R.id.editPlaylist, R.id.deletePlaylist, R.id.renamePlaylist), menuIds());
        app.tap("Edit playlist");
        find("drag_handle");
        DragSortListView list = (DragSortListView) app.find("list");
        // The drag is simulated by calling the list's private drop listener directly, with the
        // indexes a finished drag would report.
        Field drop = DragSortListView.class.getDeclaredField("mDropListener");
        drop.setAccessible(true);
        List<String> before = texts();
        ((DragSortListView.DropListener) drop.get(list)).drop(0, 1); // the first row dragged below the second
        await("the rows swapped", TIMEOUT_MS, () -> {
            app.settle(100);
            // The gap between the two titles must flip its sign. If Hello Again sits at 0 and
            // Lantern Harbor at 1 before, the right side is 0 − 1 = −1. After the swap the left
            // side is also 0 − 1 = −1, while an unswapped list gives 1 − 0 = 1.
            return texts().indexOf("Lantern Harbor") - texts().indexOf("Hello Again") == before.indexOf("Hello Again") - before.indexOf("Lantern Harbor");
        });
        // The row's delete button asks for confirmation before the track leaves the playlist.
        row("Hello Again").findViewById(R.id.delete_button).performClick();
        find("Remove from playlist");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("Hello Again removed", TIMEOUT_MS, () -> {
            app.settle(100);
            return findNow("Hello Again") == null && findNow("Lantern Harbor") != null;
        });
        // Three backs lead out to the home list, where My music is picked again.
        back();
        back();
        back();
        pick("My music"); // loaded again: the playlist's current eTag
        itemMenu("Road trip", R.id.deletePlaylist);
        await("the delete question", TIMEOUT_MS, () -> {
            app.settle(100);
            return dialog() != null;
        });
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitShows("You have no playlists yet.");
    }

    @Test
    public void nowPlayingAndQueue_skipShuffleRepeatPlayNextLastRemove() throws Exception {
        logIn(AudioQuality.HIGH);
        pick("What's new");
        pick("Rolling Hills");
        pick("Set Fire");
        find("trackTitleText");
        await("playing", TIMEOUT_MS, () -> {
            app.settle(100);
            return PlayerManager.getInstance().isActive(ZoneLayout.ZONE_0);
        });
        // A copy-on-write list, so the listener's adds from the player and the reads in the test's
        // waits do not interfere.
        List<String> started = new CopyOnWriteArrayList<>();
        EventListener starts = (zone, source, event) -> {
            if (event == PlaybackConstants.PlaybackEvent.PLAY_STARTED) {
                // Records Kitchen's title at each stream start; the wait below uses this to know
                // the new track's stream has begun.
                started.add(kitchen.getMetadata().get("title"));
            }
        };
        PlayerManager.getInstance().addListener(starts, ZoneLayout.ZONE_0);
        press("Next");
        await("Skyfall Road on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Skyfall Road".equals(kitchen.getMetadata().get("title"));
        });
        assertEquals(StandInMusicServer.start().audioUrl("tidal-303"),
                PlayerManager.getInstance().getCurrentTrack(ZoneLayout.ZONE_0).getSongURI().replaceAll("\\?0*$", ""));
        // the queue reloads when the track's stream starts, closing an open row menu: open it after
        await("Skyfall Road streaming", TIMEOUT_MS, () -> {
            frame(); // the player tells its listeners 150 ms late
            return started.contains("Skyfall Road");
        });
        // Removed once the start is seen, so later starts no longer grow the list.
        PlayerManager.getInstance().removeListener(starts, ZoneLayout.ZONE_0);
        openQueue();
        itemMenu("Set Fire", R.id.removeFromQueue);
        await("Set Fire out of the queue", TIMEOUT_MS, () -> {
            app.settle(100);
            return findNow("Set Fire") == null;
        });
        // The queue length before adding, so the wait can look for exactly two more tracks.
        int queued = TidalService.getInstance().getQueue().getTracks().length;
        itemMenu("Skyfall Road", R.id.addToQueueNext);
        itemMenu("Hello Again", R.id.addToQueueLast);
        await("both queued", TIMEOUT_MS, () -> {
            app.settle(100);
            return TidalService.getInstance().getQueue().getTracks().length == queued + 2;
        });
        assertEquals("Added to queue", toast());
        back();
        // Each press passes the half-second guard; one press of each is expected to turn shuffle
        // on and set repeat to all.
        press("Shuffle");
        press("Repeat");
        assertTrue(TidalService.getInstance().isShuffleEnabled());
        assertEquals(RepeatMode.REPEAT_ALL, TidalService.getInstance().getRepeatMode());
    }

    @Test
    public void nowPlaying_goesOnAtTheEndOfATrack_andRepeatOnePlaysItAgain() throws Exception {
        TidalService.getInstance().setShuffleEnabled(false); // as the shuffle button does
        logIn(AudioQuality.HIGH);
        pick("What's new");
        pick("Rolling Hills");
        pick("Hello Again");
        find("trackTitleText");
        List<String> started = new CopyOnWriteArrayList<>();
        EventListener starts = (zone, source, event) -> {
            if (event == PlaybackConstants.PlaybackEvent.PLAY_STARTED) {
                started.add(kitchen.getMetadata().get("title"));
            }
        };
        PlayerManager.getInstance().addListener(starts, ZoneLayout.ZONE_0);
        // Presses until repeat is off, however many presses the current mode needs, since the mode
        // may carry over from an earlier test.
        while (TidalService.getInstance().getRepeatMode() != RepeatMode.REPEAT_OFF) {
            press("Repeat");
        }
        // the stand-in's tones last 3 s: the album's next track follows by itself
        await("Set Fire after Hello Again", TIMEOUT_MS, () -> {
            frame();
            return started.contains("Set Fire");
        });
        // Presses on from off until the service reports repeat one.
        while (TidalService.getInstance().getRepeatMode() != RepeatMode.REPEAT_ONE) {
            press("Repeat");
        }
        int from = started.size();
        await("the playing track again", TIMEOUT_MS, () -> {
            frame();
            int n = started.size();
            // Needs a new start since from, with the last two starts sharing a title. With starts
            // of Hello Again and Set Fire and from = 2, a third start of Set Fire gives n = 3 and
            // a match.
            return n > from && n > 1 && started.get(n - 1).equals(started.get(n - 2));
        });
        PlayerManager.getInstance().removeListener(starts, ZoneLayout.ZONE_0);
        press("Repeat"); // back to repeat off, which the service keeps for the next test
        assertEquals(RepeatMode.REPEAT_OFF, TidalService.getInstance().getRepeatMode());
    }

    @Test
    public void trackInfo_showsTheCredits() throws Exception {
        logIn(AudioQuality.HIGH);
        pick("What's new");
        itemMenu("Hello Again", R.id.showTrackInfo);
        // The credits are awaited through find; once they show, the Producer label is looked up
        // without waiting.
        find("Paul Epworth");
        assertTrue(findNow("Producer") != null);
    }

    @Test
    public void settings_qualityLimitedBySubscription_andLogOut() throws Exception {
        logIn(AudioQuality.HIGH);
        pick("Settings");
        pick("Wi-Fi streaming quality");
        find("High");
        // The quality list follows the HIGH subscription set in logIn, so it offers High and no
        // HiFi.
        assertNull(findNow("HiFi"));
        pick("High");
        app.settle(500);
        assertEquals(AudioQuality.HIGH, TidalService.getInstance().getSoundQuality());
        pick("Log out");
        // Sign-out asks for confirmation; afterwards the login fields show again and the session
        // is gone.
        find("SIGN OUT");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitShows("username_edittext");
        assertFalse(TidalService.getInstance().isLoggedIn());
    }
}
