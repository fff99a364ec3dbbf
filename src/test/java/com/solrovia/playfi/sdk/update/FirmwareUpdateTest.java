package com.solrovia.playfi.sdk.update;

import static com.solrovia.playfi.TestSupport.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.webserver.WebServerManager;
import com.solrovia.playfi.stubs.StandInSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.List;

/**
 * A firmware update of a stand-in speaker: the app hosts the bundled firmware (the stand-in assets)
 * on its web server, the speaker fetches it and reports its progress, and comes back on the new
 * version.
 */
/* The plain Application: the app's own one starts the whole app. */
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private Application app;
    private PlayFiController controller;
    private StandInSpeaker speaker;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        System.setProperty("playfi.broadcast.address", StandInSpeaker.LOOPBACK_BROADCAST);
        // The phone's Wi-Fi address is this machine's loopback, so the speakers reach its web server.
        WifiInfo connection = ShadowWifiInfo.newInstance();
        try {
            shadowOf(connection).setInetAddress(InetAddress.getByName("127.0.0.1"));
        } catch (java.net.UnknownHostException e) {
            throw new AssertionError(e);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connection);
        controller = PlayFiController.getInstance();
        controller.initialize(app, null, false, 0, 0, 0);
        // an answer a previous search took in after it was stopped is not this test's
        controller.resetPlayFi();
        WebServerManager.getInstance().start(app);
        UpdateManager.getInstance().startUpdate(app, app.getPackageName(), 0, 0, 0, 0, 0, null);
    }

    @After
    public void tearDown() {
        UpdateManager.getInstance().cancel();
        WebServerManager.getInstance().stop(app);
        controller.stopSearchingForDevices();
        controller.resetPlayFi();
        if (speaker != null) {
            speaker.close();
        }
        System.clearProperty("playfi.broadcast.address");
    }


    private Device findSpeaker() throws Exception {
        controller.startSearchingForPlayFiDevices();
        await("the speaker", 15000, () -> controller.getDevices(SpeakerEnums.ZoneLayout.ZONE_0, false).size() == 1);
        return controller.getDevices(SpeakerEnums.ZoneLayout.ZONE_0, false).get(0);
    }

    private static UpdateStatus statusOf(List<UpdateState> updates) {
        return updates.isEmpty() ? null : updates.get(0).getStatus();
    }

    @Test
    public void anOutdatedSpeakerIsUpdatedToTheBundledVersion() throws Exception {
        speaker = StandInSpeaker.start("127.0.0.6", "Den", 30);
        speaker.setFirmwareVersion("3.0.0.055");
        Device den = findSpeaker();
        UpdateManager updates = UpdateManager.getInstance();
        assertEquals(UpdateType.UPDATE, updates.getUpdateStatusFor(den));

        assertTrue(updates.startUpdate());

        await("the update to end", 60000, () -> speaker.getFirmwareVersion().equals("300060")
                && statusOf(updates.getUpdates()) == UpdateStatus.COMPLETE);
        assertEquals("Install Complete", speaker.getFirmwareUpdateStatus());
    }

    @Test
    public void twoSpeakersOnTheSameFirmwareAreBothUpdated() throws Exception {
        speaker = StandInSpeaker.start("127.0.0.6", "Den", 30);
        speaker.setFirmwareVersion("3.0.0.055");
        StandInSpeaker study = StandInSpeaker.start("127.0.0.7", "Study", 30);
        try {
            study.setFirmwareVersion("3.0.0.055");
            controller.startSearchingForPlayFiDevices();
            await("both speakers", 15000, () -> controller.getDevices(SpeakerEnums.ZoneLayout.ZONE_0, false).size() == 2);
            UpdateManager updates = UpdateManager.getInstance();
            assertTrue(updates.startUpdate());

            // each speaker's update is its own: one on the same firmware is not taken for the other
            await("both updates to end", 90000, () -> speaker.getFirmwareVersion().equals("300060")
                    && study.getFirmwareVersion().equals("300060") && updates.getUpdates().size() == 2
                    && updates.getUpdates().stream().allMatch(state -> state.getStatus() == UpdateStatus.COMPLETE));
        } finally {
            study.close();
        }
    }

    @Test
    public void aSpeakerThatCannotFetchTheFirmwareIsReportedAsFailed() throws Exception {
        speaker = StandInSpeaker.start("127.0.0.6", "Den", 30);
        speaker.setFirmwareVersion("3.0.0.055");
        findSpeaker();
        // The app's web server is down, so the speaker cannot fetch the firmware it is sent to.
        WebServerManager.getInstance().stop(app);
        UpdateManager updates = UpdateManager.getInstance();
        assertTrue(updates.startUpdate());

        await("the failure", 30000, () -> statusOf(updates.getUpdates()) == UpdateStatus.FAILURE);
        assertTrue(speaker.getFirmwareUpdateStatus().startsWith("Failed"));
        assertEquals("3.0.0.055", speaker.getFirmwareVersion());
    }
}
