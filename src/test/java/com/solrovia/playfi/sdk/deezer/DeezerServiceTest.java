/*
 * Runs DeezerService end to end under Robolectric. A class-level step points the playfi.deezer.url
 * property at StandInMusicServer's /deezer/ path. Before each test, the controller is started,
 * StandInDeezerApi is reset to non-premium and the service is initialized. After each test,
 * authenticate is called with a fresh activity, the Deezer player manager is released, premium is
 * reset and the controller is stopped. The playback tests pair a StandInSpeaker as ZONE before
 * logging in, then poll PlayerManager with await until the zone plays.
 */
package com.solrovia.playfi.sdk.deezer;

import static com.solrovia.playfi.TestSupport.await;
import static com.solrovia.playfi.TestSupport.pairSpeaker;
import static com.solrovia.playfi.TestSupport.startController;
import static com.solrovia.playfi.TestSupport.stopController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.StandInDeezerApi;
import com.solrovia.playfi.stubs.StandInMusicServer;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Deezer through DeezerService, against the stand-in Deezer (login front and web API on the
 * stand-in music server): logging in, the premium rules, and playing on a stand-in speaker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeezerServiceTest {
    /**
     * Upper bound in milliseconds for each await poll; playback that has not started within it
     * fails the test.
     */
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;
    /**
     * Last octet of the next speaker's 127.0.13.x address. It is static, so it keeps rising across
     * the tests in this class: the first connectSpeaker gets .2 and the name "Deezer 2", the next
     * gets .3.
     */
    private static int nextAddress = 2;

    private DeezerService deezer;
    private StandInSpeaker speaker;

    @BeforeClass
    public static void pointAtTheStandIn() throws Exception {
        // Runs once, before any setUp, so every test's service is initialized after the property
        // already holds the server's base URL followed by /deezer/.
        System.setProperty("playfi.deezer.url", StandInMusicServer.start().baseUrl() + "/deezer/");
    }

    @Before
    public void setUp() {
        // the controller and player first, as the app starts them
        Application app = RuntimeEnvironment.getApplication();
        startController(new ArrayList<Channel>());
        // Each test starts from an account without a subscription; a test that needs premium turns
        // it on itself.
        StandInDeezerApi.setPremium(false);
        deezer = DeezerService.getInstance();
        deezer.initialize(app, null);
    }

    @After
    public void tearDown() {
        // The same authenticate call the premium test uses to end one session before a second
        // login, here with a throwaway Robolectric activity.
        deezer.authenticate(Robolectric.buildActivity(Activity.class).get());
        DeezerPlayerManager.getInstance().release();
        // Premium is reset here as well as in setUp, so a test that turned it on and then failed
        // still leaves it off.
        StandInDeezerApi.setPremium(false);
        // speaker is still null for tests that never called connectSpeaker, and it is passed on as
        // is.
        stopController(ZONE, speaker);
    }

    /** A stand-in speaker on this test's own address, paired as ZONE. */
    private void connectSpeaker() throws Exception {
        // a name of its own: other tests' speakers may announce on the same loopback broadcast
        String name = "Deezer " + nextAddress;
        // Post-increment: this speaker takes the current octet and the next call gets the
        // following one.
        speaker = pairSpeaker("127.0.13." + nextAddress++, name, ZONE);
        // Stream quality is set for ZONE only after the speaker has been paired into it.
        deezer.setStreamQuality(ZONE);
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheAccountLogsIn() {
        try {
            deezer.login("tester@example.com", "wrong");
            fail("a wrong password logged in");
        } catch (DeezerException e) {
            // The refusal is identified by its error code, not only by the exception type.
            assertEquals(DeezerErrorCode.PLAYFI_DEEZER_INVALID_CREDENTIAL, e.getErrorEnum());
        }
        assertFalse(deezer.isLoggedIn());

        // A successful login returns a session with a non-empty access token; the user name and
        // first favorite playlist are then read from the logged-in account.
        assertTrue(deezer.login("tester@example.com", "secret1").getAccessToken().length() > 0);
        assertTrue(deezer.isLoggedIn());
        assertEquals("Tester", deezer.getUserName());
        assertEquals("Morning Mix", deezer.getFavoritePlaylistDataSet().getMyPlaylists().get(0).getPlaylistTitle());
    }

    @Test
    public void withoutASubscriptionTheSessionIsNotPremium() {
        // The first login happens while StandInDeezerApi reports no premium.
        deezer.login("tester@example.com", "secret1");
        // the screens show the upgrade screen for any state but 2
        assertNotEquals(2, deezer.getSessionState());

        // The session is ended and premium is turned on before the second login, which must then
        // give state 2.
        deezer.authenticate(Robolectric.buildActivity(Activity.class).get());
        StandInDeezerApi.setPremium(true);
        deezer.login("tester@example.com", "secret1");
        assertEquals(2, deezer.getSessionState());
    }

    @Test
    public void aTrackPlaysOnTheSpeaker() throws Exception {
        connectSpeaker();
        deezer.login("tester@example.com", "secret1");
        // Album 21 from offset 0; playTracks starts at index 0, so its first track, id 101, should
        // become current.
        DeezerTrack album = deezer.getAlbumTracks(21, 0);

        assertEquals(PlayerTypes.PlayerError.NO_ERROR, deezer.playTracks(album.getTracks(), 0, ZONE, false));

        PlayerManager player = PlayerManager.getInstance();
        await("playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));
        assertEquals("First Light", player.getCurrentTrack(ZONE).getSongName());
        // A trailing question mark followed by zeros is stripped from the speaker's URI before it
        // is compared with the server's audio URL for track 101.
        assertEquals(StandInMusicServer.start().audioUrl("101", 20), player.getCurrentTrack(ZONE).getSongURI().replaceAll("\\?0*$", ""));
        assertEquals(101, deezer.getCurrentTrack().getId());
    }

    @Test
    public void radioSkipsStopAtTheHourlyLimitWithoutASubscription() throws Exception {
        connectSpeaker();
        deezer.login("tester@example.com", "secret1");
        Radio radio = deezer.getRadioCategories().get(0).getListOfRadios().get(0);
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, deezer.playRadio(radio, ZONE));
        await("the radio playing", TIMEOUT_MS, () -> PlayerManager.getInstance().isPlaying(ZONE));

        int skips = 0;
        // The true argument marks each call as a user skip, and the call returns whether the skip
        // was taken. The loop stops at the first refusal or after 10 skips, so a missing limit
        // shows up as 10 rather than as an endless loop.
        while (skips < 10 && DeezerPlayer.getInstance().playNext(PlayerTypes.MusicService.DEEZER_RADIO, true, ZONE)) {
            skips++;
        }
        // Five skips are taken and the sixth is refused, with the refusal recorded in
        // GeneralErrorManager.
        assertEquals(5, skips);
        assertEquals(DeezerErrorCode.PLAYFI_DEEZER_HOURLY_SKIP_LIMIT_REACHED, GeneralErrorManager.getInstance().getError());
    }
}
