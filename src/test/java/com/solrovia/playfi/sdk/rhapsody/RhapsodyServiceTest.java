package com.solrovia.playfi.sdk.rhapsody;

import static com.solrovia.playfi.TestSupport.await;
import static com.solrovia.playfi.TestSupport.pairSpeaker;
import static com.solrovia.playfi.TestSupport.startController;
import static com.solrovia.playfi.TestSupport.stopController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.StandInMusicServer;
import com.solrovia.playfi.stubs.StandInRhapsodyApi;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Rhapsody through RhapsodyService, against the stand-in Rhapsody web API on the stand-in music
 * server: logging in, the subscription rules behind the renewal screen, playing on a stand-in
 * speaker, and a station's hourly skip limit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RhapsodyServiceTest {
    /**
     * Upper bound for each await on the speaker starting to play.
     */
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;
    /** The skip check the radio screen asks the player before a skip (its key, zone, user skip). */
    private static final int SKIP_CHECK = 391802;
    private static final String SKIP_KEY = "fe23ht2207d99r74oif169a5fwz035h634g65q64";
    private static int nextAddress = 2;

    private RhapsodyService rhapsody;
    private StandInSpeaker speaker;

    @BeforeClass
    public static void pointAtTheStandIn() throws Exception {
        System.setProperty("playfi.rhapsody.url", StandInMusicServer.start().baseUrl() + "/rhapsody/");
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        startController(new ArrayList<Channel>());
        // Set before initialize so every test begins unsubscribed; tests that need streaming turn
        // the flag on themselves.
        StandInRhapsodyApi.setSubscribed(false);
        rhapsody = RhapsodyService.getInstance();
        rhapsody.initialize(app, null);
    }

    @After
    public void tearDown() {
        rhapsody.logout();
        // The handler is a singleton, so an error recorded by one test, such as MULTI_LOGIN_ERROR,
        // would otherwise still be visible in the next.
        RhapsodyErrorHandler.getInstance().clear();
        StandInRhapsodyApi.setSubscribed(false);
        StandInMusicServer.catalog("rhapsody").getAsJsonObject("account").addProperty("suspended", false);
        stopController(ZONE, speaker);
    }

    /** A stand-in speaker on this test's own address, paired as ZONE and made Rhapsody's zone. */
    private void connectSpeaker() throws Exception {
        String name = "Rhapsody " + nextAddress;
        speaker = pairSpeaker("127.0.15." + nextAddress++, name, ZONE);
        rhapsody.setDevice(ZONE);
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheAccountLogsIn() {
        // A wrong password and an unknown user must map to two distinct error codes, and neither
        // attempt may leave a subscribed session.
        try {
            rhapsody.authenticate("tester@example.com", "wrong");
            fail("a wrong password logged in");
        } catch (RhapsodyException e) {
            assertEquals(RhapsodyErrorCode.PLAYFI_RAHPSODY_INCORRECT_PASSWORD, e.getErrorEnum());
        }
        try {
            rhapsody.authenticate("nobody@example.com", "secret1");
            fail("an unknown user logged in");
        } catch (RhapsodyException e) {
            assertEquals(RhapsodyErrorCode.PLAYFI_RAHPSODY_USER_DOES_NOT_EXIST, e.getErrorEnum());
        }
        assertFalse(rhapsody.isSubscribed());

        rhapsody.authenticate("tester@example.com", "secret1");
        assertTrue(rhapsody.isSubscribed());
        assertEquals("tester@example.com", rhapsody.getUserDetails().getEmail());
        assertEquals("Morning Mix", rhapsody.getPlaylists(0, 20).getPlaylists()[0].getName());
    }

    @Test
    public void anExpiredOrSuspendedAccountIsRestricted() {
        rhapsody.authenticate("tester@example.com", "secret1");
        RhapsodyUserDetials details = rhapsody.getUserDetails();
        // the login screen routes EXPIRED, suspended or no-streaming accounts to renewal
        assertEquals("EXPIRED", details.getState());
        assertFalse(details.isCanStreamOnHomeDevice() || details.isCanStreamOnMobile());
        // isSignedIn is true here while the account is EXPIRED; the assertions below show it
        // follows the restriction: false once ACTIVE, true again when suspended.
        assertTrue(rhapsody.isSignedIn());

        StandInRhapsodyApi.setSubscribed(true);
        details = rhapsody.getUserDetails();
        assertEquals("ACTIVE", details.getState());
        assertFalse(rhapsody.isSignedIn());

        // The suspended flag lives in the shared catalog JSON, which is why tearDown writes it
        // back to false.
        StandInMusicServer.catalog("rhapsody").getAsJsonObject("account").addProperty("suspended", true);
        assertTrue(rhapsody.getUserDetails().isSuspended());
        assertTrue(rhapsody.isSignedIn());
    }

    @Test
    public void anAlbumPlaysOnTheSpeakerOnlyWithASubscription() throws Exception {
        connectSpeaker();
        rhapsody.authenticate("tester@example.com", "secret1");
        RhapsodyTrack[] album = rhapsody.searchTracksByAlbum("Alb.1", 0, 20).getTracks();
        try {
            // Start index 1 picks the album's second track, which is why "Salt Air" and the audio
            // of Tra.2 are expected below.
            rhapsody.playTracks(Arrays.asList(album), 1, ZONE, false);
            fail("played without a subscription");
        } catch (RhapsodyException e) {
            assertEquals(RhapsodyErrorCode.RHAPSODY_FORBIDDEN, e.getErrorEnum());
        }

        StandInRhapsodyApi.setSubscribed(true);
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, rhapsody.playTracks(Arrays.asList(album), 1, ZONE, false));
        PlayerManager player = PlayerManager.getInstance();
        await("playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));
        assertEquals("Salt Air", player.getCurrentTrack(ZONE).getSongName());
        assertEquals(StandInMusicServer.start().audioUrl("Tra.2"), player.getCurrentTrack(ZONE).getSongURI().replaceAll("\\?0*$", ""));
        assertEquals("Salt Air", rhapsody.getCurrentTrack().getName());
        assertEquals("Salt Air", rhapsody.getRecentTracks(0, 20).getTracks()[0].getName());
    }

    @Test
    public void aSignInOnAnotherDeviceEndsThisSessionAsAccountInUse() throws Exception {
        connectSpeaker();
        StandInRhapsodyApi.setSubscribed(true);
        rhapsody.authenticate("tester@example.com", "secret1");
        RhapsodyTrack[] album = rhapsody.searchTracksByAlbum("Alb.1", 0, 20).getTracks();
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, rhapsody.playTracks(Arrays.asList(album), 0, ZONE, false));
        await("playing", TIMEOUT_MS, () -> PlayerManager.getInstance().isPlaying(ZONE));

        // the same account signs in on another device
        HttpURLConnection other = (HttpURLConnection) new URL(StandInMusicServer.start().baseUrl() + "/rhapsody/oauth/token").openConnection();
        other.setDoOutput(true);
        try (OutputStream out = other.getOutputStream()) {
            out.write("username=tester%40example.com&password=secret1".getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request; 200 confirms the second sign-in was accepted before
        // the player tries its next track.
        assertEquals(200, other.getResponseCode());

        // the player's next track is refused, and the error reaches the handler that opens the dialog
        assertFalse(RhapsodyPlayer.getInstance().playNext(PlayerTypes.MusicService.RHAPSODY_TRACK, true, ZONE));
        assertEquals(RhapsodyErrorCode.MULTI_LOGIN_ERROR, RhapsodyErrorHandler.getInstance().getError());
    }

    @Test
    public void stationSkipsStopAtTheHourlyLimit() throws Exception {
        connectSpeaker();
        StandInRhapsodyApi.setSubscribed(true);
        rhapsody.authenticate("tester@example.com", "secret1");
        RhapsodyStation station = rhapsody.getStations(0, 20).getStations()[0];
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, rhapsody.startStation(station, ZONE));
        PlayerManager player = PlayerManager.getInstance();
        await("the station playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));

        int skips = 0;
        // Asks the skip check before every skip and stops at the first refusal; the cap of 10 ends
        // the loop even if no limit applies, so 6 means six skips were allowed and the seventh was
        // refused. The cast unboxes the dispatched result.
        while (skips < 10 && (boolean) player.dispatchCommand(SKIP_CHECK, SKIP_KEY, ZONE, true)) {
            assertTrue(player.skipToNextTrack(ZONE));
            skips++;
        }
        assertEquals(6, skips);
        // a thumbs down skips too, so it is refused as well
        try {
            // Unfollowing the current track's artist on the station is the thumbs down, checked
            // against the same hourly skip count.
            rhapsody.unfollowArtist(rhapsody.getCurrentTrack().getId(), station.getId());
            fail("a thumbs down past the limit");
        } catch (RhapsodyException e) {
            assertEquals(RhapsodyErrorCode.SKIP_LIMIT_REACHED, e.getErrorEnum());
        }
    }
}
