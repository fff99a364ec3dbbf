/*
 * Drives Pandora login, maintenance handling and station playback through the ControllerManager
 * singleton under Robolectric. The calls go to StandInPandoraApi on StandInMusicServer, whose URL
 * is written to playfi.pandora.url once per class. StandInPandoraApi.setMode picks the server's
 * answer: setUp and tearDown set it to 0, and a ResultCode value forces that refusal. refusal
 * turns an ApiException into its ResultCode, or SUCCESS when the call returns, so expected
 * failures are compared with assertEquals. tearDown also releases the manager, clears ErrorHandler
 * and stops the controller, so the singletons start each test clean.
 */
package com.solrovia.playfi.sdk.config;

import static com.solrovia.playfi.TestSupport.await;
import static com.solrovia.playfi.TestSupport.pairSpeaker;
import static com.solrovia.playfi.TestSupport.startController;
import static com.solrovia.playfi.TestSupport.stopController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.StandInMusicServer;
import com.solrovia.playfi.stubs.StandInPandoraApi;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Pandora through ControllerManager, against the stand-in partner API on the stand-in music
 * server: logging in, maintenance mode, and a station played on a stand-in speaker up to the skip
 * limit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PandoraTest {
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;

    private ControllerManager pandora;
    private StandInSpeaker speaker;

    @BeforeClass
    public static void pointAtTheStandIn() throws Exception {
        System.setProperty("playfi.pandora.url", StandInMusicServer.start().baseUrl() + "/pandora/");
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        startController(new ArrayList<Channel>());
        StandInPandoraApi.setMode(0);
        pandora = ControllerManager.getInstance();
        pandora.initialize(app);
    }

    @After
    public void tearDown() {
        StandInPandoraApi.setMode(0);
        pandora.release();
        ErrorHandler.getInstance().clearError();
        stopController(ZONE, speaker);
    }

    /**
     * Only ApiException is caught, so any other exception still propagates and fails the test.
     */
    private static ResultCode refusal(ThrowingCall call) {
        try {
            call.run();
        } catch (ApiException e) {
            return e.getResultCode();
        }
        return ResultCode.SUCCESS;
    }

    /**
     * Needed because Runnable cannot throw the checked ApiException.
     */
    private interface ThrowingCall {
        void run() throws ApiException;
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheAccountLogsIn() throws Exception {
        // A wrong password gives INVALID_LOGIN and leaves no active session.
        assertEquals(ResultCode.INVALID_LOGIN, refusal(() -> pandora.login("p@example.com", "wrong")));
        assertFalse(pandora.hasActiveSession());

        pandora.login("p@example.com", "pw");

        assertTrue(pandora.hasActiveSession());
        // After a good login, the first fetched station is Miles Avenue Radio.
        assertEquals("Miles Avenue Radio", pandora.fetchStations().getStations()[0].getName());
    }

    @Test
    public void maintenanceModeStoresTheDeviceAsNotAssociated() {
        // The mode takes the maintenance code's numeric value, so login is answered with
        // MAINTENANCE_MODE.
        StandInPandoraApi.setMode(ResultCode.MAINTENANCE_MODE.getValue());

        assertEquals(ResultCode.MAINTENANCE_MODE, refusal(() -> pandora.login("p@example.com", "pw")));

        // getBoolean defaults to true, so the assertion passes only if the maintenance result
        // actually wrote false under is_device_associated.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("com.solrovia.playfi.sdk.pandora.maintenance_mode", 0)
                .getBoolean("is_device_associated", true));
        // the device's own sign-in is refused until a login succeeds, though the server knows the device
        StandInPandoraApi.setMode(0);
        assertEquals(ResultCode.DEVICE_NOT_FOUND, refusal(() -> pandora.signInWithDeviceId()));
    }

    @Test
    public void aStationPlaysOnTheSpeakerAndSkipsStopAtTheLimit() throws Exception {
        speaker = pairSpeaker("127.0.17.3", "Pandora Den", ZONE);
        pandora.login("p@example.com", "pw");
        PandoraPlaylist station = pandora.fetchStations().getStations()[0];

        // startPlayback returns NO_ERROR at once, and playback itself is awaited below.
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, pandora.startPlayback(station, ZONE));

        PlayerManager player = PlayerManager.getInstance();
        await("playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));
        assertEquals("Blue Corner", pandora.getCurrentTrack().getTitle());
        // The current track URL must equal the audio URL the music server builds for pandora-T1,
        // with nothing stripped.
        assertEquals(StandInMusicServer.start().audioUrl("pandora-T1"), pandora.getCurrentTrack().getTrackUrl());

        PandoraManager manager = PandoraManager.getInstance();
        // Skips 1 through 6 each return true, and the seventh returns false, so this station
        // allows six skips.
        for (int skip = 1; skip <= 6; skip++) {
            assertTrue("skip " + skip, manager.skipTrack(true, ZONE));
        }
        assertFalse(manager.skipTrack(true, ZONE));
        // a thumbs down at the limit is recorded but cannot skip
        assertEquals(ResultCode.SKIP_LIMIT_REACHED, refusal(() -> pandora.rateCurrentTrack(PandoraRating.THUMBS_DOWN)));
        // After the refusal, the rating still reads THUMBS_DOWN.
        assertEquals(PandoraRating.THUMBS_DOWN, pandora.getRating());
    }
}
