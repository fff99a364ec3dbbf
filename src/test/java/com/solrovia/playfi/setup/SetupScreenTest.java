package com.solrovia.playfi.setup;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.solrovia.playfi.stubs.StandInSetupPage;
import com.solrovia.playfi.stubs.StandInSpeaker;

import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.setup.DeviceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/** The first start and new speakers: licence, permission, speakers waiting for setup, Wi-Fi setup, naming. */
public class SetupScreenTest extends ScreenTest {

    /** The setup's scanner and setup thread stop with the app, as with a new process. */
    @After
    public void stopSetup() throws Exception {
        DeviceManager.getInstance().cancelSetup();
        DeviceManager.getInstance().stopDiscovery();
        DeviceManager.getInstance().reset();
        System.clearProperty("playfi.setup.address");
    }

    /** The phone sees a new speaker's own network beside the home network; the user allows location. */
    private void newSpeakerInRange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("PlayFiDevice1A2B3C", "02:00:00:1a:2b:3c", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("HomeNet", "02:00:00:aa:bb:cc", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
        joinNetwork("HomeNet", "02:00:00:aa:bb:cc");
        sdkWatchesWifi(app);
    }

    /**
     * The controller SDK registers its Wi-Fi receiver once, on the first test's application: in
     * this process it is registered with this test's application too, as in a new process.
     */
    private static void sdkWatchesWifi(Application app) throws Exception {
        Class<?> core = Class.forName("com.solrovia.playfi.sdk.controller.PlayFiSingleton");
        Method instance = core.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        Field monitor = core.getDeclaredField("wifiConnectionMonitor");
        monitor.setAccessible(true);
        BroadcastReceiver receiver = (BroadcastReceiver) monitor.get(instance.invoke(null));
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.getBroadcastReceiver() == receiver) {
                return;
            }
        }
        app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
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
        Class<?> core = Class.forName("com.solrovia.playfi.sdk.controller.PlayFiSingleton");
        Method inst = core.getDeclaredMethod("getInstance");
        inst.setAccessible(true);
        Object c = inst.invoke(null);
        Method zsm = core.getDeclaredMethod("getZoneState", int.class);
        zsm.setAccessible(true);
        Method ini = core.getDeclaredMethod("isInitialized");
        ini.setAccessible(true);
        Field ctx = core.getDeclaredField("context");
        ctx.setAccessible(true);
        Method np = core.getDeclaredMethod("numberOfPairedZones2");
        np.setAccessible(true);
        System.out.println("DBGW " + state + " zs=" + zsm.invoke(c, 0) + " init=" + ini.invoke(c) + " ctxSame=" + (ctx.get(c) == app) + " paired=" + np.invoke(c));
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
        android.widget.ListView list = (android.widget.ListView) app.find("list");
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof com.solrovia.playfi.widget.ListItemData
                    && row.contentEquals(((com.solrovia.playfi.widget.ListItemData) item).getTitle())) {
                app.row("list", i);
                return;
            }
        }
        throw new AssertionError("no settings row " + row);
    }

    /** From the main menu: Settings, Set up PlayFi device, then Search. */
    private void searchForNewSpeakers() throws Exception {
        settings("Set up PlayFi device");
        awaitScreen(SetupPowerOnActivity.class);
        app.tap("button1");
    }

    @Test
    public void findsASpeakerWaitingForWifiSetup() throws Exception {
        launch();
        newSpeakerInRange();
        searchForNewSpeakers();
        awaitScreen(SetupOneDeviceDetectedActivity.class);
    }

    /**
     * From the main menu: the new speaker found, the home network's password typed, the phone
     * through the speaker's own network and back; the speaker then joins the home network.
     */
    private StandInSpeaker setUpNewSpeaker(StandInSetupPage page) throws Exception {
        System.setProperty("playfi.setup.address", page.address());
        launch();
        newSpeakerInRange();
        searchForNewSpeakers();
        awaitScreen(SetupOneDeviceDetectedActivity.class);
        app.tap("button1");
        awaitScreen(SetupEnterPasswordActivity.class, "To connect PlayFi devices to network please enter password HomeNet");
        app.type("edittext", "correcthorse");
        app.tap("button1");
        awaitScreen(SetupConnectingActivity.class);
        joinNetwork("PlayFiDevice1A2B3C", "02:00:00:1a:2b:3c");
        await("the network sent to the speaker", TIMEOUT_MS, () -> {
            app.settle(100);
            return !page.uploads().isEmpty();
        });
        joinNetwork("HomeNet", "02:00:00:aa:bb:cc");
        StandInSpeaker added = StandInSpeaker.start("127.0.32.2", "PlayFi Speaker", "PlayFi1A2B3C", 30);
        // the app looks for it for up to 45 s
        await("naming offered", 60000, () -> {
            app.settle(100);
            if (System.currentTimeMillis() % 3000 < 120) System.out.println("DBG " + app.current().getClass().getSimpleName() + " found=" + DeviceManager.getInstance().getFoundDevices().size() + " devs=" + com.solrovia.playfi.sdk.controller.PlayFiController.getInstance().getDevices().size() + " thr=" + Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Announce")).count() + " recv=" + shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
            return app.current() instanceof SetupChooseNameActivity;
        });
        awaitScreen(SetupChooseNameActivity.class, "Kitchen");
        return added;
    }

    @Test
    public void setsUpANewSpeakerOnTheHomeWifi() throws Exception {
        try (StandInSetupPage page = new StandInSetupPage(0, "Play-Fi setup\nready Ae86RX79");
             StandInSpeaker added = setUpNewSpeaker(page)) {
            assertEquals("correcthorse", page.uploads().get(0).get("passkey"));
            assertEquals("HomeNet", page.uploads().get(0).get("ssid"));
        }
    }
}
