/*
 * Covers IHeartRadioManager2: live station lists by genre, refetching after a failed load, the
 * mapping of error codes in IHeartRadioException, log-in by password or by activation code, and
 * the skip limit of custom radio on a paired speaker. setUp gets the manager, calls reportEntry
 * with the application and device details and resets the player. tearDown resets the player again
 * and stops the controller when a speaker was connected. Native calls are answered by
 * ShadowPlayFiIHeartRadioSDKJNI, whose activate step the activation-code test uses. One test swaps
 * the manager's inner API client by reflection to force a failed load, and restores it in a
 * finally block.
 */
package com.solrovia.playfi.sdk.iheartradio;

import static com.solrovia.playfi.TestSupport.await;
import static com.solrovia.playfi.TestSupport.pairSpeaker;
import static com.solrovia.playfi.TestSupport.startController;
import static com.solrovia.playfi.TestSupport.stopController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.ShadowPlayFiIHeartRadioSDKJNI;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * iHeartRadio through IHeartRadioManager2 against the stand-in iHeartRadio (the native front's
 * shadow and its catalog): logging in by password or by activation code, and the skip limits of
 * custom radio played on a stand-in speaker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IHeartRadioManagerTest {
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;
    /**
     * Last octet of the 127.0.18.x speaker addresses, raised on each connect.
     */
    private static int nextAddress = 60;

    private IHeartRadioManager2 iHeartRadio;
    private StandInSpeaker speaker;

    @Before
    public void setUp() {
        iHeartRadio = IHeartRadioManager2.getInstance();
        iHeartRadio.reportEntry(RuntimeEnvironment.getApplication(), "device-1", "AudioHub", "1.0", "host");
        iHeartRadio.resetPlayer();
    }

    @After
    public void tearDown() {
        iHeartRadio.resetPlayer();
        if (speaker != null) {
            stopController(ZONE, speaker);
        }
    }

    private void connectSpeaker() throws Exception {
        // The controller starts with the manager's capabilities as its channels.
        startController(new ArrayList<Channel>(iHeartRadio.getCapabilities()));
        speaker = pairSpeaker("127.0.18." + nextAddress++, "Kitchen", ZONE);
        // The zone is reported only after the speaker has been paired into it.
        iHeartRadio.reportZone(ZONE);
    }

    @Test
    public void aStationUpdatedWithTwoGenresIsListedUnderBoth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LiveStation rock = null;
        // The stations are loaded with -1 as the genre argument; the loop keeps the station with
        // id 501.
        for (LiveStation station : iHeartRadio.loadLiveStations(app, null, -1).getLivestations()) {
            if (station.getId() == 501) {
                rock = station;
            }
        }
        Genre jazz = new Genre();
        jazz.setId(2);
        jazz.setGenreName("Jazz");
        // The station keeps its first genre and gains Jazz with id 2, so after the update it must
        // appear under genre ids 1 and 2.
        rock.setGenres(new Genre[]{rock.getGenres()[0], jazz});

        iHeartRadio.updateStation(rock);

        for (int genre : new int[]{1, 2}) {
            boolean listed = false;
            for (LiveStation station : iHeartRadio.loadLiveStations(app, null, genre).getLivestations()) {
                // The |= means a single match anywhere in the list is enough; null entries are
                // skipped.
                listed |= station != null && station.getId() == 501;
            }
            assertTrue("genre " + genre + " lists Harbor Rock", listed);
        }
    }

    /** A first page of live stations that fails (the service out of reach) is fetched again on the next load. */
    @Test
    public void aStationListThatFailedToLoadIsFetchedAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // The in-memory cache and both stored cache keys are cleared, so the next load has to call
        // the API instead of serving an earlier list.
        iHeartRadio.clearCache();
        PreferenceStore.getInstance(app).remove("stations_cached");
        PreferenceStore.getInstance(app).remove("stations_cached_to_offset");
        // Two private fields are reached by name, api on the manager and apiClient on that object;
        // renaming either one breaks this test.
        Object service = ReflectionHelpers.getField(iHeartRadio, "api");
        Object client = ReflectionHelpers.getField(service, "apiClient");
        // The replacement answers every live station request with a single error of code 7 and no
        // stations.
        ReflectionHelpers.setField(service, "apiClient", new IHeartRadioApi() {
            @Override
            protected LiveStationDataSet getLiveStations(int options, int bitrate, String page, String max, String country, String filters,
                                                         String profileId, String promoId, String customId, boolean geoId, String id) {
                Error unreachable = new Error();
                unreachable.setCode(7); // could not connect
                LiveStationDataSet failed = new LiveStationDataSet();
                failed.setErrors(new Error[]{unreachable});
                return failed;
            }
        });
        try {
            // The failed load gives an empty array rather than null or an exception.
            assertEquals(0, iHeartRadio.loadLiveStations(app, null, 1).getLivestations().length);
        } finally {
            // The client is restored in finally, so a failed assertion does not leave later loads
            // on the failing client.
            ReflectionHelpers.setField(service, "apiClient", client);
        }
        boolean listed = false;
        // The second load must go back to the API: had the empty result been cached, station 501
        // would be missing.
        for (LiveStation station : iHeartRadio.loadLiveStations(app, null, 1).getLivestations()) {
            listed |= station.getId() == 501;
        }
        assertTrue("genre 1 lists Harbor Rock", listed);
    }

    /** The skip limits' and the player's codes name their errors. */
    @Test
    public void skipLimitAndPlaybackCodesAreNamed() {
        // A single exception is reused, and each setErrorEnum replaces the previous code.
        IHeartRadioException e = new IHeartRadioException();
        e.setErrorEnum(-17);
        assertEquals(IHeartRadioErrorCode.IHEARTRADIO_DAILY_SKIP_LIMIT_REACHED, e.getIHeartRadioErrorEnum());
        e.setErrorEnum(-20);
        assertEquals(IHeartRadioErrorCode.IHEARTRADIO_HOURLY_SKIP_LIMIT_REACHED, e.getIHeartRadioErrorEnum());
        e.setErrorEnum(-21);
        assertEquals(IHeartRadioErrorCode.IHEARTRADIO_PLAYBACK_ERROR, e.getIHeartRadioErrorEnum());
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneLogsIn() {
        try {
            iHeartRadio.login("ih@example.com", "wrong", null, null);
            fail("a wrong password logged in");
        } catch (IHeartRadioException e) {
            // the log-in screen shows IHeartRadio_Incorrect_Credentials for this code
            assertEquals(IHeartRadioErrorCode.IHEARTRADIO_INVALID_PASSWORD, e.getIHeartRadioErrorEnum());
        }
        assertFalse(iHeartRadio.isLoggedIn());

        // The right password returns a session with a non-empty session id.
        assertTrue(iHeartRadio.login("ih@example.com", "pw", null, null).getSessionId().length() > 0);
        assertTrue(iHeartRadio.isLoggedIn());
        // a stand-in account has no subscription: no playlists
        assertFalse(iHeartRadio.hasRequiredSubscription());
    }

    @Test
    public void anActivationCodeLogsInOnceActivated() {
        // The code from getCodes does not fetch a profile until the shadow marks it as activated.
        String code = iHeartRadio.getCodes("device-7", "playfi.appliance.us").getCode();
        assertFalse(iHeartRadio.fetchDeviceProfile("device-7", code).isSuccess());

        ShadowPlayFiIHeartRadioSDKJNI.activate(code);

        assertTrue(iHeartRadio.fetchDeviceProfile("device-7", code).isSuccess());
        // A null error array means the token log-in succeeded.
        assertNull(iHeartRadio.loginWithToken("device-7", "playfi", "1700000000", "hash", false, "47.6", "-122.3").getErrors());
        assertTrue(iHeartRadio.isLoggedIn());
    }

    @Test
    public void customRadioSkipsStopAtTheHourlyLimit() throws Exception {
        connectSpeaker();
        iHeartRadio.login("ih@example.com", "pw", null, null);
        // Custom radio 11 is based on an artist, with the enum's ordinal passed as an int.
        CustomRadioInfo radio = iHeartRadio.createCustomRadio(11, CustomStationBasedOn.CUSTOM_ARTIST.ordinal(), false);
        // The start reason is set before the radio is played.
        radio.setStartStreamReason(PlaylistRequest.PLAYLISTDETAILS);

        // Playback starts at index 0 of the custom radio, whose first track the next assertion
        // names.
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, iHeartRadio.playCustomRadio(radio, 0, ZONE));
        await("playing", TIMEOUT_MS, () -> PlayerManager.getInstance().isPlaying(ZONE));
        assertEquals("Low Tide", PlayerManager.getInstance().getCurrentTrack(ZONE).getSongName());

        // the player's next for a user's skip
        int skips = 0;
        // The true argument marks each call as a user skip. The loop stops at the first refusal,
        // or after 10 skips if no limit applies.
        while (skips < 10 && IHeartRadioPlayer.getInstance().playNext(PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO, true, ZONE)) {
            skips++;
        }
        // Six skips are taken before the seventh is refused, and the manager then reports the
        // hourly limit as reached.
        assertEquals(6, skips);
        assertTrue(iHeartRadio.isHourSkipLimitReached());
    }
}
