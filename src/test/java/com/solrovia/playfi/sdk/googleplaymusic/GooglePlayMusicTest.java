/*
 * Covers GooglePlayMusicManager's sign-in, playlist editing and playback. setUp points
 * playfi.googleplaymusic.url at StandInMusicServer's /googleplaymusic/ path, marks no device as
 * registered, initializes the manager and calls hasCredentials. tearDown stops the controller only
 * when a test connected a speaker, then clears the property. Sign-in goes through
 * resolveStreamUrl, which returns null for a wrong password and throws GooglePlayMusicException
 * for a 2-step account's account password or for a missing device. The playback tests share
 * firstAlbumWithASpeaker, which registers the device, starts the controller with the manager's
 * listeners, pairs a speaker and signs in before fetching the first album's tracks.
 */
package com.solrovia.playfi.sdk.googleplaymusic;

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

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.StandInGooglePlayMusicApi;
import com.solrovia.playfi.stubs.StandInMusicServer;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Google Play Music through GooglePlayMusicManager against the stand-in web API and its library:
 * the sign-in's refusals (wrong password, 2-step account, no registered device), a playlist edit,
 * and a library track played on a stand-in speaker. Each test starts signed out with no registered
 * device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GooglePlayMusicTest {
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;
    private static final String USER = "tester@example.com";
    /**
     * The password that the 2-step account accepts in place of its account password.
     */
    private static final String APP_PASSWORD = "qwer-tyui-asdf-ghjk";
    /**
     * Last octet of the 127.0.14.x speaker addresses, raised on each connect so that no two tests
     * in the class share one.
     */
    private static int nextAddress = 40;

    private final GooglePlayMusicManager manager = GooglePlayMusicManager.getInstance();
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        // The property is set before initialize runs, and it is cleared again in tearDown.
        System.setProperty("playfi.googleplaymusic.url", StandInMusicServer.start().baseUrl() + "/googleplaymusic/");
        StandInGooglePlayMusicApi.setDeviceRegistered(false);
        manager.initialize(RuntimeEnvironment.getApplication());
        manager.hasCredentials();
    }

    @After
    public void tearDown() {
        if (speaker != null) {
            stopController(ZONE, speaker);
        }
        System.clearProperty("playfi.googleplaymusic.url");
    }

    @Test
    public void aWrongPasswordIsRefused() {
        // A wrong password gives null rather than an exception and leaves the manager signed out.
        assertNull(manager.resolveStreamUrl(USER, "wrong"));
        assertFalse(manager.isLoggedIn());
    }

    @Test
    public void theAccountPasswordOfA2StepAccountAsksForTheAppPasswordThenForADevice() {
        try {
            // The account password of a 2-step account is refused with INVALID_SECOND_FACTOR.
            manager.resolveStreamUrl(USER, "secret1");
            fail("signed in without the second factor");
        } catch (GooglePlayMusicException e) {
            assertEquals(GooglePlayErrorType.INVALID_SECOND_FACTOR, e.getErrorEnum());
        }
        try {
            // The app password gets past that check and then fails because no device is
            // registered.
            manager.resolveStreamUrl(USER, APP_PASSWORD);
            fail("signed in without a registered device");
        } catch (GooglePlayMusicException e) {
            assertEquals(GooglePlayErrorType.NO_REGISTERED_DEVICES_ID, e.getErrorEnum());
        }
        assertFalse(manager.isLoggedIn());

        // The same app password signs in only once the API reports a registered device.
        StandInGooglePlayMusicApi.setDeviceRegistered(true);
        manager.resolveStreamUrl(USER, APP_PASSWORD);
        assertTrue(manager.isLoggedIn());
    }

    @Test
    public void aTrackRemovedFromAPlaylistLeavesIt() {
        StandInGooglePlayMusicApi.setDeviceRegistered(true);
        manager.resolveStreamUrl(USER, APP_PASSWORD);
        assertTrue(manager.isReady());
        GooglePlayPlaylist sunday = manager.getAllPlaylists().get(0);
        List<GooglePlayTrack> tracks = manager.getPlaylistTracks(sunday);
        assertEquals("Lighthouse", tracks.get(0).getTrackName());

        // Only the track is passed; the playlist it leaves is not named in the call.
        assertTrue(manager.removeFromPlaylist(tracks.get(0)));

        List<GooglePlayTrack> left = manager.getPlaylistTracks(sunday);
        assertEquals(1, left.size());
        assertEquals("Neon Alley", left.get(0).getTrackName());
        // One track is left after the removal, so the playlist started with two; adding the track
        // back restores that count.
        assertTrue(manager.addTrackToPlaylist(sunday, tracks.get(0)));
        assertEquals(2, manager.getPlaylistTracks(sunday).size());
    }

    @Test
    public void aLibraryTrackPlaysOnTheSpeaker() throws Exception {
        List<GooglePlayTrack> album = firstAlbumWithASpeaker();
        assertEquals(2, album.size());

        // play takes the track to start from and the whole list, here the second of the album's
        // two tracks.
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, manager.play(album.get(1), album, ZONE));

        PlayerManager player = PlayerManager.getInstance();
        await("playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));
        assertEquals("Lighthouse", player.getCurrentTrack(ZONE).getSongName());
        assertEquals("Lena Marsh", player.getCurrentTrack(ZONE).getArtistName());
        // A trailing question mark followed by zeros is dropped before the URI is compared with
        // the server's URL for gpm-2.
        assertEquals(StandInMusicServer.start().audioUrl("gpm-2"), player.getCurrentTrack(ZONE).getSongURI().replaceAll("\\?0*$", ""));
        assertEquals("gpm-2", manager.getCurrentTrack().getTrackID());
    }

    @Test
    public void restartingThePlayQueueStartsAtItsFirstTrack() throws Exception {
        List<GooglePlayTrack> album = firstAlbumWithASpeaker();
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, manager.play(album.get(1), album, ZONE));

        // what the player asks of its Google Play Music delegate when the queue is restarted
        assertTrue(GooglePlayPlayer.getInstance().playWithOptions(PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA, ZONE, true));
        // Although play started at the second track, the restart moves the manager's current track
        // back to the list's first.
        assertEquals(album.get(0).getTrackID(), manager.getCurrentTrack().getTrackID());
    }

    /** Signs in with a speaker connected and gives the first album's tracks. */
    private List<GooglePlayTrack> firstAlbumWithASpeaker() throws Exception {
        StandInGooglePlayMusicApi.setDeviceRegistered(true);
        connectSpeaker();
        // Initialized again with the controller running, before signing in.
        manager.initialize(RuntimeEnvironment.getApplication());
        manager.resolveStreamUrl(USER, APP_PASSWORD);
        assertTrue(manager.isReady());
        return manager.getAlbumTracks(manager.getAllAlbums().get(0));
    }

    private void connectSpeaker() throws Exception {
        // The controller starts with the manager's listeners as its channels, before the speaker
        // is paired.
        startController(new ArrayList<Channel>(manager.getListeners()));
        speaker = pairSpeaker("127.0.14." + nextAddress++, "Kitchen", ZONE);
    }
}
