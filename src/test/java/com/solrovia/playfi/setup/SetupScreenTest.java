package com.solrovia.playfi.setup;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.solrovia.playfi.AppStart;
import com.solrovia.playfi.MainMenuActivity;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.alexa.ui.AlexaActivity;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.stubs.StandInSetupPage;
import com.solrovia.playfi.stubs.StandInSpeaker;
import com.solrovia.playfi.widget.ListItemData;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** New speakers: speakers waiting for Wi-Fi setup, put on the home Wi-Fi. */
public class SetupScreenTest extends ScreenTest {

    /**
     * As in a new process, the controller SDK has no Wi-Fi receiver yet: the app's start registers
     * it with this test's application (the last test's one hears none of this test's broadcasts).
     */
    @Before
    public void noWifiReceiverYet() throws Exception {
        Class<?> core = Class.forName("com.solrovia.playfi.sdk.controller.PlayFiSingleton");
        java.lang.reflect.Method instance = core.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        java.lang.reflect.Field monitor = core.getDeclaredField("wifiConnectionMonitor");
        monitor.setAccessible(true);
        monitor.set(instance.invoke(null), null);
    }

    /** The setup's scanner and setup thread stop with the app, as with a new process. */
    @After
    public void stopSetup() {
        DeviceManager.getInstance().cancelSetup();
        DeviceManager.getInstance().stopDiscovery();
        DeviceManager.getInstance().reset();
    }

    /** The phone sees a new speaker's own network (and these others) beside the home network; the user allows location. */
    private void newSpeakerInRange(android.net.wifi.ScanResult... others) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        java.util.List<android.net.wifi.ScanResult> inRange = new java.util.ArrayList<>(Arrays.asList(others));
        inRange.add(0, ShadowScanResult.newInstance("PlayFiDevice1A2B3C", "02:00:00:1a:2b:3c", "[ESS]", -40, 2412));
        inRange.add(homeNet());
        shadowOf(wifi).setScanResults(inRange);
        joinNetwork("HomeNet", "02:00:00:aa:bb:cc");
    }

    /** The new speaker left its own network for the home network: the phone's scan lists only that. */
    private void speakerLeavesItsNetwork() {
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(homeNet()));
    }

    /** The home network as the phone's scan lists it (WPA2). */
    private static android.net.wifi.ScanResult homeNet() {
        return ShadowScanResult.newInstance("HomeNet", "02:00:00:aa:bb:cc", "[WPA2-PSK-CCMP][ESS]", -50, 2437);
    }

    /** The phone's Wi-Fi leaves its network and joins this one, as Android reports it. */
    private void joinNetwork(String ssid, String bssid) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        wifiState(app, NetworkInfo.State.DISCONNECTED);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID(ssid);
        shadowOf(connection).setBSSID(bssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connection);
        wifiState(app, NetworkInfo.State.CONNECTED);
    }

    private void wifiState(Application app, NetworkInfo.State state) throws Exception {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(state == NetworkInfo.State.CONNECTED ? wifi : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        this.app.settle(200);
    }

    /** From the main menu: the gear, then the settings row with this title. */
    private void settings(String row) throws Exception {
        app.tap("action_settings");
        awaitShows("list");
        ListView list = (ListView) app.find("list");
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ListItemData && row.contentEquals(((ListItemData) item).getTitle())) {
                app.row("list", i);
                return;
            }
        }
        throw new AssertionError("no settings row " + row);
    }

    @Test
    public void findsASpeakerWaitingForWifiSetup() throws Exception {
        launch();
        newSpeakerInRange();
        settings("Set up PlayFi device");
        awaitScreen(SetupPowerOnActivity.class);
        app.tap("button1");
        awaitScreen(SetupOneDeviceDetectedActivity.class);
    }

    @Test
    public void theStartSearchesForSpeakersWaitingForWifiSetup() throws Exception {
        newSpeakerInRange();
        AppStart.standIns();
        returningUser();
        app.launch();
        // no speaker on the network: the main menu's search offers the setup of the one waiting
        awaitScreen(MainMenuActivity.class, "Set up PlayFi device");
        app.tap("Set up PlayFi device");
        awaitScreen(SetupOneDeviceDetectedActivity.class);
        app.settle(1000);
        assertTrue(app.current() instanceof SetupOneDeviceDetectedActivity);
    }

    @Test
    public void setsUpANewSpeakerOnTheHomeWifi() throws Exception {
        try (StandInSetupPage page = new StandInSetupPage(0, "Play-Fi setup\nready Ae86RX79")) {
            System.setProperty("playfi.setup.address", page.address());
            launch();
            newSpeakerInRange();
            settings("Set up PlayFi device");
            awaitScreen(SetupPowerOnActivity.class);
            app.tap("button1");
            awaitScreen(SetupOneDeviceDetectedActivity.class);
            app.tap("button1");
            awaitScreen(SetupEnterPasswordActivity.class, "To connect PlayFi devices to HomeNet, please enter its password.");
            app.type("edittext", "correcthorse");
            app.tap("button1");
            awaitScreen(SetupConnectingActivity.class);
            joinNetwork("PlayFiDevice1A2B3C", "02:00:00:1a:2b:3c");
            await("the network sent to the speaker", TIMEOUT_MS, () -> {
                app.settle(100);
                return !page.uploads().isEmpty();
            });
            assertEquals("correcthorse", page.uploads().get(0).get("passkey"));
            speakerLeavesItsNetwork();
            joinNetwork("HomeNet", "02:00:00:aa:bb:cc");
            // the speaker joins the home network under an id holding its setup network's suffix
            try (StandInSpeaker added = StandInSpeaker.start("127.0.32.2", "PlayFi Speaker", "PlayFi1A2B3C", 30)) {
                awaitScreen(SetupChooseNameActivity.class, "Kitchen");
                // named, the setup succeeds and offers Alexa on the speakers
                pickRow("Living room");
                awaitScreen(AlexaActivity.class, "Setup", "Skip");
            }
        } finally {
            System.clearProperty("playfi.setup.address");
        }
    }

    @Test
    public void joinsAnOtherNetworkTypedByName() throws Exception {
        launch();
        newSpeakerInRange();
        settings("Set up PlayFi device");
        awaitScreen(SetupPowerOnActivity.class);
        app.tap("button1");
        awaitScreen(SetupOneDeviceDetectedActivity.class);
        app.tap("button1");
        awaitScreen(SetupEnterPasswordActivity.class);
        app.tap("button2");
        awaitScreen(SetupSelectNetworkActivity.class);
        app.tap("Other network");
        awaitScreen(SetupOtherNetworkActivity.class);
        // an open network (the first security type) needs no password
        app.type("edittext1", "GuestNet");
        app.tap("button1");
        awaitScreen(SetupUnableToConnectActivity.class);
    }

    @Test
    public void namesTwoNewSpeakers() throws Exception {
        try (StandInSetupPage page = new StandInSetupPage(0, "Play-Fi setup\nready Ae86RX79")) {
            System.setProperty("playfi.setup.address", page.address());
            launch();
            newSpeakerInRange(ShadowScanResult.newInstance("PlayFiDevice4D5E6F", "02:00:00:4d:5e:6f", "[ESS]", -45, 2412));
            settings("Set up PlayFi device");
            awaitScreen(SetupPowerOnActivity.class);
            app.tap("button1");
            awaitScreen(SetupMultipleDevicesDetectedActivity.class, "Single band (1A2B3C)", "Single band (4D5E6F)");
            app.tap("Next");
            awaitScreen(SetupEnterPasswordActivity.class);
            app.type("edittext", "correcthorse");
            app.tap("button1");
            awaitScreen(SetupConnectingActivity.class);
            // the phone on each speaker's network in turn; given the home network, each joins it
            String[][] speakers = {{"1A2B3C", "02:00:00:1a:2b:3c", "127.0.34.2"}, {"4D5E6F", "02:00:00:4d:5e:6f", "127.0.34.3"}};
            java.util.List<StandInSpeaker> joined = new java.util.ArrayList<>();
            try {
                for (int i = 0; i < 2; i++) {
                    joinNetwork("PlayFiDevice" + speakers[i][0], speakers[i][1]);
                    int sent = i + 1;
                    await("the network sent to speaker " + sent, TIMEOUT_MS, () -> {
                        app.settle(100);
                        return page.uploads().size() == sent;
                    });
                    joined.add(StandInSpeaker.start(speakers[i][2], "PlayFi Speaker", "PlayFi" + speakers[i][0], 30));
                }
                speakerLeavesItsNetwork();
                joinNetwork("HomeNet", "02:00:00:aa:bb:cc");
                // each named in turn; then the setup succeeds and offers Alexa, and without it the main menu lists both
                String[] names = {"Living room", "Bathroom"};
                for (int i = 0; i < 2; i++) {
                    String button = "Name device #" + (i + 1);
                    await(button, TIMEOUT_MS, () -> {
                        app.settle(100);
                        return app.current() instanceof SetupNameDeviceActivity && !shows("Please wait")
                                && holds(app.current().getWindow().getDecorView(), button);
                    });
                    app.tap("button1");
                    pickRow(names[i]);
                }
                awaitScreen(AlexaActivity.class, "Skip");
                app.back();
                awaitScreen(MainMenuActivity.class, "Living room", "Bathroom");
            } finally {
                joined.forEach(StandInSpeaker::close);
            }
        } finally {
            System.clearProperty("playfi.setup.address");
        }
    }

    /**
     * From the main menu (the phone on the home network from the start) to a new speaker's WPS: the
     * speaker found, WPS chosen, the router's WPS searched for; the user then presses WPS on router
     * and speaker, and it leaves its own network for the home network under an id holding its
     * setup network's suffix.
     */
    private StandInSpeaker joinedByWps() throws Exception {
        newSpeakerInRange();
        launch();
        settings("Set up PlayFi device");
        awaitScreen(SetupPowerOnActivity.class);
        app.tap("button1");
        awaitScreen(SetupOneDeviceDetectedActivity.class);
        app.tap("WPS");
        awaitScreen(SetupWpsPlayFiActivity.class);
        app.tap("Next");
        awaitScreen(SetupWpsRouterActivity.class);
        app.tap("Search");
        speakerLeavesItsNetwork();
        return StandInSpeaker.start("127.0.33.2", "PlayFi Speaker", "PlayFi1A2B3C", 30);
    }

    @Test
    public void setsUpANewSpeakerWithWps() throws Exception {
        try (StandInSpeaker added = joinedByWps()) {
            awaitScreen(SetupWpsConnectionSuccessActivity.class);
            app.tap("Next");
            awaitScreen(SetupChooseNameActivity.class, "Office");
        }
    }

    @Test
    public void namesANewSpeaker() throws Exception {
        try (StandInSpeaker added = joinedByWps()) {
            awaitScreen(SetupWpsConnectionSuccessActivity.class);
            app.tap("Next");
            pickRow("Office");
            await("the new speaker named Office", TIMEOUT_MS, () -> {
                app.settle(100);
                return "Office".equals(added.getName());
            });
            // the setup succeeds and offers Alexa; without it, the main menu lists the speaker
            awaitScreen(AlexaActivity.class, "Setup", "Skip");
            app.back();
            awaitScreen(MainMenuActivity.class, "Office");
        }
    }

    @Test
    public void aNameTheSpeakerDidNotTakeIsReported() throws Exception {
        try (StandInSpeaker added = joinedByWps()) {
            awaitScreen(SetupWpsConnectionSuccessActivity.class);
            app.tap("Next");
            awaitScreen(SetupChooseNameActivity.class, "Office");
            // the new speaker is unplugged before it takes its name
            added.close();
            pickRow("Office");
            awaitShows("Name change failed");
        }
    }

    @Test
    public void anEmptyWifiPasswordIsRefused() throws Exception {
        // the phone already on the home network at the start: the app sees no new network
        newSpeakerInRange();
        launch();
        settings("Set up PlayFi device");
        awaitScreen(SetupPowerOnActivity.class);
        app.tap("button1");
        awaitScreen(SetupOneDeviceDetectedActivity.class);
        app.tap("Connect");
        awaitScreen(SetupEnterPasswordActivity.class);
        app.tap("button1");
        awaitShows("Please enter a password");
        app.tap("OK");
        app.settle(1000);
        assertTrue(app.current() instanceof SetupEnterPasswordActivity);
    }

    @Test
    public void theSearchForNewSpeakersAsksForLocation() throws Exception {
        launch();
        settings("Set up PlayFi device");
        awaitScreen(SetupPowerOnActivity.class);
        app.tap("button1");
        // the app's reason, then Android's own request, which the user denies
        awaitShows("To find new speakers on Wi-Fi, PlayFi needs access to your location, and Location must be turned on.");
        app.tap("OK");
        app.settle(200);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(app.current()).getLastRequestedPermission().requestedPermissions[0]);
        app.deny();
        awaitScreen(MainMenuActivity.class, "Set up PlayFi device");
        assertEquals("Without access to your location, speakers waiting for setup can't be found.", ShadowToast.getTextOfLatestToast());
    }
}
