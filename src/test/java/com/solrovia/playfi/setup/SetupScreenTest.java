package com.solrovia.playfi.setup;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.widget.ListItemData;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/** New speakers: speakers waiting for Wi-Fi setup. */
public class SetupScreenTest extends ScreenTest {

    /** The setup's scanner and setup thread stop with the app, as with a new process. */
    @After
    public void stopSetup() {
        DeviceManager.getInstance().cancelSetup();
        DeviceManager.getInstance().stopDiscovery();
        DeviceManager.getInstance().reset();
    }

    /** The phone sees a new speaker's own network beside the home network; the user allows location. */
    private static void newSpeakerInRange() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("PlayFiDevice1A2B3C", "02:00:00:1a:2b:3c", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("HomeNet", "02:00:00:aa:bb:cc", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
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
}
