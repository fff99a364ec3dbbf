package com.solrovia.playfi;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.polk.playfi.R;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * What the screen tests share: the app started as Android starts it (AppStart) with a stand-in
 * speaker, Kitchen, on its own loopback address and every service's stand-in, and the user's
 * steps: tap, type, pick a row, back, and waits for what the screen shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected static final long TIMEOUT_MS = 45000;

    protected final AppStart app = new AppStart();
    protected StandInSpeaker kitchen;

    /**
     * Starts the stand-ins and the app from the launcher for a returning user (no intro, EULA or
     * nag screen), and waits for the main menu listing Kitchen.
     */
    protected void launch() throws Exception {
        AppStart.standIns();
        // each test its own speaker address: a late answer of the last test's speaker reaches no one
        int n = Integer.getInteger("playfi.test.speaker", 0) + 1;
        System.setProperty("playfi.test.speaker", Integer.toString(n));
        kitchen = StandInSpeaker.start("127.0.30." + (n % 250 + 2), "Kitchen", 40);
        returningUser();
        app.launch();
        awaitScreen(MainMenuActivity.class, "Kitchen");
    }

    /** The preferences of a user who has seen this version's intro, agreed to the EULA and passed the nag screen. */
    protected static void returningUser() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.polk.playfi.applicationpreferences", 0).edit()
                .putBoolean("userIntroFinished", true)
                .putBoolean("userAlreadyAgreedToEULA", true)
                .putBoolean("com.solrovia.playfi.preference.NAG_SCREEN_DISPLAY_COMPLETE", true)
                .putInt("com.solrovia.playfi.previous_app_version_code_key", 3003223)
                .putInt("com.solrovia.playfi.previous_intro_version_code_key", 1)
                .commit();
    }

    /**
     * From the main menu: connects Kitchen's zone and waits for its service tiles (paged, or in a
     * row under the now playing bar of a zone whose player kept its last source).
     */
    protected void connectKitchen() throws Exception {
        app.tap("Kitchen");
        await("Kitchen's zone connected", TIMEOUT_MS, () -> {
            app.settle(100);
            return kitchen.isPaired() && shows("speaker_static_list") && (shows("viewpager") || shows("music_services_view"));
        });
    }

    /** Launches the app, connects Kitchen and taps the service's tile; returns the service's root activity. */
    protected <T extends Activity> T openService(String tile, Class<T> root) throws Exception {
        launch();
        connectKitchen();
        return openTile(tile, root);
    }

    /** On the connected zone's card: taps the service's tile, swiping the tile pager as needed, and waits for its root activity. */
    protected <T extends Activity> T openTile(String tile, Class<T> root) throws Exception {
        for (int page = 1; !shows(tile) && shows("viewpager") && page <= ((ViewPager) app.find("viewpager")).getAdapter().getCount(); page++) {
            app.page("viewpager", page);
            app.settle(100);
        }
        app.tap(tile);
        return awaitScreen(root);
    }

    /** Waits until an activity of this type is on top, showing each text; returns it. */
    protected <T extends Activity> T awaitScreen(Class<T> type, String... texts) throws Exception {
        await(type.getSimpleName() + " showing " + String.join(", ", texts), TIMEOUT_MS, () -> {
            app.settle(100);
            if (!type.isInstance(app.current())) {
                return false;
            }
            for (String text : texts) {
                if (!shows(text)) {
                    return false;
                }
            }
            return true;
        });
        return type.cast(app.current());
    }

    /** Waits until a visible view shows this text or has this id name. */
    protected void awaitShows(String text) throws Exception {
        await("the screen showing " + text, TIMEOUT_MS, () -> {
            app.settle(100);
            return shows(text);
        });
    }

    /** Waits until the control with this label is enabled. */
    protected void awaitEnabled(String label) throws Exception {
        await(label + " enabled", TIMEOUT_MS, () -> {
            app.settle(100);
            return app.find(label).isEnabled();
        });
    }

    /** Waits until Kitchen plays a track other than this one, and gives its title. */
    protected String awaitKitchenLeaves(String title) throws Exception {
        await("a track other than " + title + " on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return !Arrays.asList(null, title).contains(kitchen.getMetadata().get("title"));
        });
        return kitchen.getMetadata().get("title");
    }

    /** Waits for a toast with this text. */
    protected void awaitToast(String text) throws Exception {
        await("the toast " + text, TIMEOUT_MS, () -> {
            app.settle(100);
            return text.equals(ShadowToast.getTextOfLatestToast());
        });
    }

    /** Whether a visible view shows this text or has this id name. */
    protected boolean shows(String text) {
        try {
            return app.current() != null && app.find(text) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Lets the main thread draw a frame, so lists lay out their rows. */
    protected void frame() throws Exception {
        app.settle(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A live station plays on until stopped: waits, drawing frames, for its clock to pass 8 s, with no Please wait shown meanwhile. */
    protected void awaitLiveClock() throws Exception {
        await("the clock past 8 s", TIMEOUT_MS, () -> {
            frame();
            assertFalse(shows("Please wait"));
            return ((TextView) app.current().findViewById(R.id.timeElapsedTextView)).getText().toString().compareTo("00:08") >= 0;
        });
    }

    /** Waits, drawing frames, until a view shows this text (list rows are laid out in a frame). */
    protected void awaitRow(String text) throws Exception {
        await("the screen showing " + text, TIMEOUT_MS, () -> {
            frame();
            return shows(text);
        });
    }

    /** Picks the row of the list that shows this text, as a tap on it. */
    protected void pickRow(String text) throws Exception {
        awaitRow(text);
        ListView list = (ListView) app.find("list");
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holds(list.getChildAt(i), text)) {
                app.row("list", list.getFirstVisiblePosition() + i);
                frame();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    protected static boolean holds(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (holds(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Picks the row of the visible list that shows this text (in any case). */
    protected void tapRowShowing(String text) {
        ListView list = (ListView) app.find("list");
        View row = rowShowing(list, text);
        if (row == null) {
            throw new IllegalArgumentException("no row " + text);
        }
        app.row("list", list.getFirstVisiblePosition() + list.indexOfChild(row));
    }

    /** The visible row of the list that shows this text (in any case), or null. */
    protected static View rowShowing(ListView list, String text) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (showsIgnoringCase(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean showsIgnoringCase(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsIgnoringCase(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps an item of the popup menu of the row that shows this text. */
    protected void rowMenu(String text, int itemId) throws Exception {
        openRowMenu(text);
        for (MenuItem item : app.menu()) {
            if (item.getItemId() == itemId) {
                app.tap(item.getTitle().toString());
                return;
            }
        }
        throw new AssertionError("no item " + itemId + " in the menu of " + text);
    }

    /** Opens the popup menu of the row that shows this text, as a tap on its ⋮. */
    protected void openRowMenu(String text) throws Exception {
        View row = app.find(text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.context_menu).performClick();
        app.settle(100);
    }

    /** The ids of the open menu's items, top to bottom. */
    protected List<Integer> menuIds() throws Exception {
        app.settle(200);
        List<Integer> ids = new ArrayList<>();
        for (MenuItem item : app.menu()) {
            ids.add(item.getItemId());
        }
        return ids;
    }

    /** The texts of the visible views, top to bottom (for checks of a list's rows). */
    protected List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(app.current().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    @After
    public void closeApp() {
        try {
            app.close();
        } finally {
            PlayFiController.getInstance().stopSearchingForDevices();
            PlayFiController.getInstance().resetPlayFi();
            // as a new process would: the next launch is the app's first run again
            ApplicationSingleton.getInstance().cleanup();
            if (kitchen != null) {
                kitchen.close();
            }
        }
    }
}
