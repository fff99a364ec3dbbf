package com.solrovia.playfi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.solrovia.playfi.intro.IntroActivity;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app shell's screens: the start, the intro, master volume, settings and their dialogs. */
public class MainMenuScreenTest extends ScreenTest {

    private static int speakers;

    /** A stand-in speaker of this name on an address of its own. */
    private StandInSpeaker speaker(String name) throws Exception {
        kitchen = StandInSpeaker.start("127.0.31." + (++speakers % 250 + 2), name, 40);
        return kitchen;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.polk.playfi.applicationpreferences", 0);
    }

    private static void wifi(boolean on) {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
    }

    @Test
    public void aFirstStartAgreesToTheEulaPassesTheNagAndReachesTheMainMenu() throws Exception {
        AppStart.standIns();
        speaker("Kitchen");
        app.launch();
        awaitScreen(IntroActivity.class, "Skip");
        app.tap("Skip");
        awaitScreen(MainMenuActivity.class, "Disagree", "OK");
        app.tap("OK");
        awaitScreen(MainMenuActivity.class, "Not now");
        app.tap("Not now");
        awaitScreen(MainMenuActivity.class, "Kitchen");
        assertTrue(prefs().getBoolean("userAlreadyAgreedToEULA", false));
    }

    @Test
    public void withWifiOffTheStartWaitsOnTheWifiScreen() throws Exception {
        AppStart.standIns();
        speaker("Kitchen");
        app.launch();
        awaitScreen(IntroActivity.class, "Skip");
        wifi(false);
        app.tap("Skip");
        awaitScreen(MainMenuActivity.class, "WiFi settings");
        wifi(true);
        awaitScreen(MainMenuActivity.class, "OK");
        assertFalse(shows("WiFi settings"));
    }

    @Test
    public void withNoSpeakersTheStartSearchesUntilOneAnswers() throws Exception {
        AppStart.standIns();
        returningUser();
        app.launch();
        // the search screen's message comes after 3 s of the main thread's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        awaitScreen(MainMenuActivity.class, "Searching…", "No PlayFi devices found", "Troubleshooting");
        speaker("Den");
        awaitScreen(MainMenuActivity.class, "Den");
        assertFalse(shows("Searching…"));
    }

    @Test
    public void theIntroIsDoneOnlyOnItsLastPageAndNotShownAgain() throws Exception {
        AppStart.standIns();
        speaker("Kitchen");
        app.launch();
        awaitScreen(IntroActivity.class, "Skip");
        assertFalse(shows("Done"));
        app.tap("right_carrot_button");
        app.settle(500);
        assertFalse(shows("Done"));
        app.tap("right_carrot_button");
        awaitShows("Done");
        app.tap("Done");
        awaitScreen(MainMenuActivity.class, "OK");
        assertTrue(prefs().getBoolean("userIntroFinished", false));

        app.close();
        ApplicationSingleton.getInstance().cleanup();
        app.launch();
        awaitScreen(MainMenuActivity.class, "OK");
        assertFalse(app.current() instanceof IntroActivity);
    }
}
