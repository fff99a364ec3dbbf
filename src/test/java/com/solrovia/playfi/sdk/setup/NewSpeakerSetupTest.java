/*
 * Puts a new speaker on the home Wi-Fi through the DeviceManager singleton. Robolectric shadows
 * provide a Wi-Fi scan containing the speaker's open network and HomeNet, with the phone already
 * joined to the speaker's network, and a StandInSetupPage serves the speaker's setup page at an
 * address passed through a system property. Each test starts the page with a given status text,
 * discovers and chooses the speaker, calls startSetup, and then polls either the device's status
 * or the page's recorded uploads. tearDown cancels setup and waits before the next test reuses the
 * singleton.
 */
package com.solrovia.playfi.sdk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.solrovia.playfi.stubs.StandInSetupPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Map;

/**
 * Putting a new speaker on the home Wi-Fi: the phone, on the speaker's own network, checks the
 * speaker's setup page and sends it the chosen network and password.
 */
/* The plain Application: the app's own one starts the whole app. */
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class NewSpeakerSetupTest {

    /**
     * The part after "PlayFiDevice" is what chooseTheNewSpeaker expects back as the device id,
     * "1A2B3C".
     */
    private static final String SPEAKER_SSID = "PlayFiDevice1A2B3C";

    private StandInSetupPage page;
    private DeviceManager deviceManager;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Two scan results: the speaker's network, which is open because it has only "[ESS]", and
        // HomeNet, secured with WPA2-PSK; the last two values are signal level in dBm and
        // frequency in MHz.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(SPEAKER_SSID, "02:00:00:1a:2b:3c", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("HomeNet", "02:00:00:aa:bb:cc", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
        // The phone has joined the speaker's own network.
        WifiInfo connection = ShadowWifiInfo.newInstance();
        // The SSID and BSSID match the first scan result, so the phone appears to be on the
        // speaker's own network.
        shadowOf(connection).setSSID(SPEAKER_SSID);
        shadowOf(connection).setBSSID("02:00:00:1a:2b:3c");
        shadowOf(wifi).setConnectionInfo(connection);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as connected, so any network-state check made by the setup code sees a
        // live Wi-Fi link.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        deviceManager = DeviceManager.getInstance();
        deviceManager.initialize(app);
        // Clears devices and setup state left in the singleton by an earlier test.
        deviceManager.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Asks the setup thread to stop before the wait below.
        deviceManager.cancelSetup();
        // The setup thread sees the stop request at its next step, a second later at most; until
        // then it would act on the next test's speakers.
        Thread.sleep(1200);
        deviceManager.stopDiscovery();
        // Cleared so a later test cannot reach this test's page, which is closed just after.
        System.clearProperty("playfi.setup.address");
        if (page != null) {
            page.close();
        }
    }

    private void startPage(String statusText) throws Exception {
        // The status text is what the speaker's page reports when the setup code reads its status.
        page = new StandInSetupPage(0, statusText);
        System.setProperty("playfi.setup.address", page.address());
    }

    /** Scans until the speaker waiting for setup is found, and chooses it. */
    private void chooseTheNewSpeaker() throws Exception {
        deviceManager.startDiscovery();
        // Polls every 50 ms for up to 5 s and stops discovery either way; exactly one device must
        // be found, because HomeNet is not a speaker waiting for setup.
        long end = System.currentTimeMillis() + 5000;
        while (deviceManager.getDevices().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        deviceManager.stopDiscovery();
        assertEquals(1, deviceManager.getDevices().size());
        // updateDevice with true returns the SetupDevice that startSetup later acts on.
        SetupDevice speaker = deviceManager.updateDevice(deviceManager.getDevices().get(0), true);
        assertEquals("1A2B3C", speaker.getDeviceId());
    }

    private AccessPoint homeNetwork() {
        for (AccessPoint network : deviceManager.getAccessPoints()) {
            if (network.getSsid().equals("HomeNet")) {
                return network;
            }
        }
        // Fails the test when HomeNet is not among the scanned access points.
        throw new AssertionError("HomeNet not scanned");
    }

    @Test
    public void sendsTheChosenNetworkAndPasswordToTheSpeaker() throws Exception {
        // The page reports "ready" followed by a token; the "busy" page in the next test lacks
        // this line.
        startPage("Play-Fi setup\nready Ae86RX79");
        chooseTheNewSpeaker();

        assertTrue(deviceManager.startSetup(homeNetwork(), "correcthorse"));

        // Polls every 100 ms for up to 15 s until the setup device reports COMPLETED.
        long end = System.currentTimeMillis() + 15000;
        while (deviceManager.getSetupDevices().get(0).getStatus() != SetupStatus2.COMPLETED
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(SetupStatus2.COMPLETED, deviceManager.getSetupDevices().get(0).getStatus());
        // Exactly one upload is expected; its security is "WPA" for HomeNet's WPA2 capability, and
        // a scanned network sends no "hidden" field.
        assertEquals(1, page.uploads().size());
        Map<String, String> form = page.uploads().get(0);
        assertEquals("WPA", form.get("security"));
        assertEquals("HomeNet", form.get("ssid"));
        assertEquals("correcthorse", form.get("passkey"));
        assertFalse(form.containsKey("hidden"));
    }

    @Test
    public void aSpeakerPageWithoutTheSetupMarkIsNotSentTheNetwork() throws Exception {
        startPage("Play-Fi setup\nbusy");
        chooseTheNewSpeaker();

        assertTrue(deviceManager.startSetup(homeNetwork(), "correcthorse"));

        long end = System.currentTimeMillis() + 10000;
        // Waits for at least three status reads to show that setup keeps re-checking a busy page,
        // stays in CONNECTING_TO_DEVICE, and never uploads.
        while (page.statusReads() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(page.statusReads() >= 3);
        assertEquals(SetupStatus2.CONNECTING_TO_DEVICE, deviceManager.getSetupDevices().get(0).getStatus());
        assertTrue(page.uploads().isEmpty());
    }

    @Test
    public void aPasswordMustFitTheSecurityAndAHiddenNetworkIsSentAsHidden() throws Exception {
        startPage("Play-Fi setup\nready Ae86RX79");
        chooseTheNewSpeaker();

        // startSetup rejects a password that does not fit the security and returns false at once:
        // 5 characters for WPA, then 4 for WEP; the 10-character WEP key is accepted.
        assertFalse(deviceManager.startSetup(homeNetwork(), "short"));
        assertFalse(deviceManager.startSetup("WEP", "Lab5", "0123"));
        assertTrue(deviceManager.startSetup("WEP", "Lab5", "0123456789"));
        // A network typed in by hand is sent as hidden with WEP_SHARED security; get(0) throws if
        // nothing was uploaded before the 15 s deadline.
        long end = System.currentTimeMillis() + 15000;
        while (page.uploads().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        Map<String, String> form = page.uploads().get(0);
        assertEquals("HIDDEN", form.get("hidden"));
        assertEquals("WEP_SHARED", form.get("security"));
        assertEquals("Lab5", form.get("ssid"));
    }
}
