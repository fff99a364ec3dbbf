package com.solrovia.playfi;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrovia.playfi.intro.IntroActivity;
import com.solrovia.playfi.mediabrowser.ui.MediaBrowserActivity;
import com.solrovia.playfi.pushnotification.PlayFiBrandListenerService;
import com.solrovia.playfi.pushnotification.PushNotificationRegisterService;
import com.solrovia.playfi.pushnotification.PushNotificationUnregisterService;
import com.solrovia.playfi.setup.SplashScreenActivity;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ErrorType;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.stubs.StandInSpeaker;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The app shell's screens: the start, the intro, master volume, settings and their dialogs. */
/* A tall screen: every settings row at once. */
@Config(qualifiers = "w400dp-h1400dp")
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

    /** The phone joins or leaves the home Wi-Fi, as Android tells the app. */
    private static void wifi(boolean on) {
        Application android = RuntimeEnvironment.getApplication();
        ((WifiManager) android.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) android.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(on ? wifi : null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        android.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** A fresh install from the launcher: the splash screen's EULA dialog, agreed, and its nag dialog, passed. */
    private void agreeOnTheSplashScreen() throws Exception {
        AppStart.standIns();
        speaker("Kitchen");
        app.launch();
        awaitScreen(SplashScreenActivity.class, "Disagree", "OK");
        app.tap("OK");
        awaitScreen(SplashScreenActivity.class, "Not now");
        app.tap("Not now");
        awaitShows("To find new speakers on Wi-Fi, PlayFi needs access to your location, and Location must be turned on.");
        app.tap("OK");
        denyLocation();
        awaitScreen(IntroActivity.class, "Skip");
    }

    /** Android's location request of the startup search for new speakers, which the user denies. */
    private void denyLocation() throws Exception {
        await("Android's location request", TIMEOUT_MS, () -> {
            app.settle(100);
            try {
                app.deny();
                return true;
            } catch (IllegalStateException e) {
                return false;
            }
        });
    }

    @Test
    public void aFirstStartAgreesToTheEulaPassesTheNagAndReachesTheMainMenu() throws Exception {
        agreeOnTheSplashScreen();
        app.tap("Skip");
        awaitScreen(MainMenuActivity.class, "Not now");
        assertFalse(shows("Disagree"));
        app.tap("Not now");
        awaitScreen(MainMenuActivity.class, "Kitchen");
        assertTrue(prefs().getBoolean("userAlreadyAgreedToEULA", false));
    }

    @Test
    public void disagreeingToTheEulaLeavesTheApp() throws Exception {
        AppStart.standIns();
        speaker("Kitchen");
        app.launch();
        awaitScreen(SplashScreenActivity.class, "Disagree");
        app.tap("Disagree");
        // the main menu, told to exit, sends the user to the home screen and starts no intro
        await("the home screen, the app closed", TIMEOUT_MS, () -> {
            app.settle(100);
            return app.otherApps.stream().anyMatch(intent -> intent.hasCategory(Intent.CATEGORY_HOME)) && app.current() == null;
        });
        assertFalse(prefs().getBoolean("userAlreadyAgreedToEULA", false));
    }

    @Test
    public void withWifiOffTheStartWaitsOnTheWifiScreen() throws Exception {
        agreeOnTheSplashScreen();
        wifi(false);
        app.tap("Skip");
        awaitScreen(MainMenuActivity.class, "WiFi settings");
        wifi(true);
        awaitScreen(MainMenuActivity.class, "Not now");
        assertFalse(shows("WiFi settings"));
    }

    @Test
    public void withNoSpeakersTheStartSearchesUntilOneAnswers() throws Exception {
        AppStart.standIns();
        returningUser();
        app.launch();
        // the splash screen searches twice, 7 s each, then leaves for the main menu
        await("the main menu after the splash screen's search", 2 * TIMEOUT_MS, () -> {
            app.settle(100);
            return app.current() instanceof MainMenuActivity && shows("Search for devices");
        });
        speaker("Den");
        awaitScreen(MainMenuActivity.class, "Den");
    }

    @Test
    public void theIntroIsDoneOnlyOnItsLastPageAndNotShownAgain() throws Exception {
        agreeOnTheSplashScreen();
        assertFalse(shows("Done"));
        app.tap("right_carrot_button");
        app.settle(500);
        assertFalse(shows("Done"));
        app.tap("right_carrot_button");
        awaitShows("Done");
        app.tap("Done");
        awaitScreen(MainMenuActivity.class, "Not now");
        assertTrue(prefs().getBoolean("userIntroFinished", false));

        app.close();
        ApplicationSingleton.getInstance().cleanup();
        app.launch();
        awaitScreen(SplashScreenActivity.class, "Not now");
        app.tap("Not now");
        denyLocation();
        awaitScreen(MainMenuActivity.class, "Not now");
    }

    @Test
    public void masterVolumeSetsMutesAndStepsTheZonesVolume() throws Exception {
        openService("Music", MediaBrowserActivity.class);
        SeekBar bar = (SeekBar) app.find("masterVolumeSeekBar");
        assertEquals(40, bar.getProgress());
        app.seek("masterVolumeSeekBar", 30);
        await("Kitchen at 30", TIMEOUT_MS, () -> kitchen.getVolume() == 30);

        app.tap("masterVolumeButton");
        await("Kitchen muted", TIMEOUT_MS, () -> kitchen.isMuted());
        assertFalse(bar.isEnabled());
        app.tap("masterVolumeButton");
        await("Kitchen unmuted at 30", TIMEOUT_MS, () -> !kitchen.isMuted() && kitchen.getVolume() == 30);

        app.key("VOLUME_UP", null);
        await("Kitchen a step up", TIMEOUT_MS, () -> kitchen.getVolume() > 30);
        await("the slider at Kitchen's volume", TIMEOUT_MS, () -> {
            app.settle(100);
            return bar.getProgress() == kitchen.getVolume();
        });
    }

    /** From the main menu: the settings action, then a row of the settings list (1: the first). */
    private void openSettings(int row) throws Exception {
        app.tap("action_settings");
        awaitShows("Advanced settings");
        app.row("list", row);
        app.settle(500);
    }

    @Test
    public void aboutListsTheSpeakersFound() throws Exception {
        launch();
        openSettings(10);
        awaitShows("action_refresh");
        String found = String.join("|", texts());
        assertTrue(found, found.contains("Kitchen"));
        assertTrue(found, found.contains("IP address: " + kitchen.getAddress()));
        assertTrue(found, found.contains("PlayFi application|Version: "));
    }

    @Test
    public void rebootAllWithNoZoneConnectedRestartsTheSpeakers() throws Exception {
        launch();
        openSettings(9);
        pickRow("Reboot all");
        // the app pairs with Kitchen for the restart, then closes
        await("Kitchen restarted and the app closed", TIMEOUT_MS, () -> {
            app.settle(100);
            return kitchen.getRestarts() == 1 && app.current() == null;
        });
    }

    @Test
    public void aServiceTurnedOffLeavesTheTiles() throws Exception {
        launch();
        openSettings(3);
        awaitShows("Deezer");
        app.row("list", 2);
        awaitShows("Save");
        app.tap("Save");
        awaitShows("Advanced settings");
        app.back();
        connectKitchen();
        List<String> tiles = new ArrayList<>();
        ViewPager pages = (ViewPager) app.find("viewpager");
        for (int page = 1; page <= pages.getAdapter().getCount(); page++) {
            app.page("viewpager", page);
            app.settle(100);
            tiles.addAll(texts());
        }
        assertTrue(tiles.toString(), tiles.contains("Qobuz"));
        assertFalse(tiles.toString(), tiles.contains("Deezer"));
    }

    @Test
    public void pushNotificationsTurnOffAndOn() throws Exception {
        launch();
        openSettings(11);
        awaitShows("Push notification");
        int started = app.startedServices.size();
        app.row("list", 9);
        app.settle(300);
        assertFalse(prefs().getBoolean("com.solrovia.playfi.preference.push_notification_preference", true));
        assertEquals(PushNotificationUnregisterService.class.getName(), app.startedServices.get(started).getComponent().getClassName());
        assertFalse(((CheckBox) ((View) app.find("Push notification").getParent()).findViewById(R.id.checkBox)).isChecked());
        app.row("list", 9);
        app.settle(300);
        assertTrue(prefs().getBoolean("com.solrovia.playfi.preference.push_notification_preference", false));
        assertEquals(PlayFiBrandListenerService.class.getName(), app.startedServices.get(started + 1).getComponent().getClassName());
        assertEquals(PushNotificationRegisterService.class.getName(), app.startedServices.get(started + 2).getComponent().getClassName());
    }

    /** The texts of the dialog on top, or none. */
    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void aPlaybackErrorOnTheZoneShowsTheErrorDialog() throws Exception {
        launch();
        connectKitchen();
        // what a music service reports when the zone's stream fails
        PlayFiController.getInstance().setErrorForZone(ZoneLayout.ZONE_0, ErrorType.PLAYFI_PLAYBACK_ERROR);
        await("the error dialog", TIMEOUT_MS, () -> {
            app.settle(100);
            return dialogTexts().containsAll(Arrays.asList("Playback failed", "The music could not be played on your speakers. Please try again.", "OK"));
        });
        assertEquals(ErrorType.NO_ERROR, PlayFiController.getInstance().getErrorForZone(ZoneLayout.ZONE_0));
    }

    private static NumberPicker picker(View view) {
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            NumberPicker found = picker(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void audioSyncSetsASpeakersDelay() throws Exception {
        launch();
        // the advanced settings' audio sync item (not listed there) sends this
        LocalBroadcastManager.getInstance(app.current()).sendBroadcast(new Intent("com.solrovia.playfi.settings.dsp_delay_fragment"));
        awaitShows("Audio sync");
        app.row("list", 1);
        await("the audio sync dialog", TIMEOUT_MS, () -> {
            app.settle(100);
            return dialogTexts().contains("Audio sync for Kitchen");
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = picker(dialog.getWindow().getDecorView());
        picker.setValue(picker.getValue() + 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("Kitchen's delay", TIMEOUT_MS, () -> {
            app.settle(100);
            return kitchen.getDspDelay() == 20 && "Audio sync sent to Kitchen".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void leavingTheWifiLosesTheZonesConnection() throws Exception {
        launch();
        connectKitchen();
        wifi(false);
        await("the connection lost", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Communication lost".equals(ShadowToast.getTextOfLatestToast());
        });
        assertFalse(PlayFiController.getInstance().isPaired(ZoneLayout.ZONE_0));
    }
}
