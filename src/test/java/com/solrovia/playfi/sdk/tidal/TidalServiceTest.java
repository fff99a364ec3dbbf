package com.solrovia.playfi.sdk.tidal;

import static com.solrovia.playfi.TestSupport.await;
import static com.solrovia.playfi.TestSupport.pairSpeaker;
import static com.solrovia.playfi.TestSupport.startController;
import static com.solrovia.playfi.TestSupport.stopController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.ShadowPlayFiTidalSDKJNI;
import com.solrovia.playfi.stubs.StandInMusicServer;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * TIDAL through TidalService against the stand-in TIDAL (the JNI class's shadow and its catalog):
 * login and its refusals, a playlist edit with a stale eTag, and a track played on a stand-in
 * speaker. Each test starts logged out with no subscription.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TidalServiceTest {
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;
    /**
     * Never reset, so each connectSpeaker pairs on a new 127.0.11.x address.
     */
    private static int nextAddress = 2;

    /**
     * Taken once per test instance, but getInstance gives the same service across tests, which is
     * why setUp logs out any session left behind.
     */
    private final TidalService tidal = TidalService.getInstance();
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        System.setProperty("playfi.tidal.images.url", StandInMusicServer.start().baseUrl() + "/tidal/images/");
        // Null means no subscription; tests that need one set a quality before init and login.
        ShadowPlayFiTidalSDKJNI.setSubscription(null);
        if (tidal.isLoggedIn()) {
            tidal.logout();
        }
    }

    @After
    public void tearDown() {
        // speaker is set only by connectSpeaker, so only the playing test has a controller to
        // stop.
        if (speaker != null) {
            stopController(ZONE, speaker);
        }
        System.clearProperty("playfi.tidal.images.url");
    }

    @Test
    public void theStandInAccountLogsInWithItsSubscriptionsQuality() throws Exception {
        ShadowPlayFiTidalSDKJNI.setSubscription(AudioQuality.LOSSLESS);
        tidal.init(RuntimeEnvironment.getApplication());

        assertEquals(5001, tidal.login("tester@example.com", "secret1").getUserId());

        assertTrue(tidal.isLoggedIn());
        assertEquals(AudioQuality.LOSSLESS, tidal.getHighestSoundQuality());
        assertEquals("new", tidal.getFeatured().getGenres()[0].getPath());
        // stream quality is limited by the subscription
        assertFalse(tidal.setSoundQuality(AudioQuality.HI_RES));
        assertTrue(tidal.setSoundQuality(AudioQuality.HIGH));
        assertEquals(AudioQuality.HIGH, tidal.getSoundQuality());
    }

    @Test
    public void aWrongPasswordIsRefusedAsInvalidCredentials() {
        ShadowPlayFiTidalSDKJNI.setSubscription(AudioQuality.LOSSLESS);
        tidal.init(RuntimeEnvironment.getApplication());
        try {
            tidal.login("tester@example.com", "wrong");
            fail("logged in with a wrong password");
        } catch (TidalException e) {
            assertEquals(TidalErrorCode.PLAYFI_TIDAL_INVALID_CREDENTIAL, e.getErrorEnum());
        }
        assertFalse(tidal.isLoggedIn());
    }

    @Test
    public void withoutASubscriptionTheLoginAsksForOneAndKeepsNoSession() throws Exception {
        tidal.init(RuntimeEnvironment.getApplication());
        try {
            tidal.login("tester@example.com", "secret1");
            fail("logged in without a subscription");
        } catch (TidalException e) {
            assertEquals(TidalErrorCode.PLAYFI_TIDAL_NOT_VALID_SUBSCRIPTION, e.getErrorEnum());
        }
        // a refused sign-in keeps no session: the next start asks for the sign-in again
        assertFalse(tidal.isLoggedIn());
    }

    @Test
    public void aPlaylistEditWithAStaleETagIsRefused() throws Exception {
        ShadowPlayFiTidalSDKJNI.setSubscription(AudioQuality.HIGH);
        tidal.init(RuntimeEnvironment.getApplication());
        tidal.login("tester@example.com", "secret1");
        // The eTag read at creation is kept as the stale one for the delete below.
        Playlist playlist = tidal.createPlaylist("Road trip", "");
        String loaded = playlist.getETag();

        // Adds track 304 using the current eTag; the edit returns a new eTag, which must differ
        // from the one passed in.
        String edited = tidal.addTracksToPlaylist(playlist.getUuid(), 304, 0, loaded);
        assertNotEquals(loaded, edited);
        assertEquals(1, tidal.getPlaylistDetails(playlist.getUuid()).getNumberOfTracks());

        try {
            // Reusing the pre-edit eTag must be refused, and the playlist must still hold track
            // 304 with the eTag from the successful edit.
            tidal.deleteTracksFromPlaylist(playlist.getUuid(), 0, loaded);
            fail("edited with a stale eTag");
        } catch (TidalException e) {
            assertEquals(TidalErrorCode.PLAYFI_TIDAL_CONCURRETN_PLAYLIST_MODIFICATION, e.getErrorEnum());
        }
        TrackResultSet tracks = tidal.getPlaylistTracks(playlist.getUuid(), SortOrder.ASC, TidalSortKey.INDEX, 0, 20);
        assertEquals(304, tracks.getTracks()[0].getId());
        assertEquals(edited, tracks.getETag());
    }

    @Test
    public void anAlbumsTrackPlaysOnTheSpeaker() throws Exception {
        ShadowPlayFiTidalSDKJNI.setSubscription(AudioQuality.LOSSLESS);
        // Pairs the speaker before init; TIDAL's players are read when the controller starts.
        connectSpeaker();
        tidal.init(RuntimeEnvironment.getApplication());
        tidal.login("tester@example.com", "secret1");
        Track[] tracks = tidal.getAlbumTracks(201, 0, 20).getTracks();

        // Start index 1 picks the album's second track, id 302 "Set Fire", as the assertions below
        // expect.
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, tidal.playTracks(new ArrayList<>(Arrays.asList(tracks)), 1, ZONE));

        PlayerManager player = PlayerManager.getInstance();
        await("playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));
        assertEquals("Set Fire", player.getCurrentTrack(ZONE).getSongName());
        assertEquals("Adele", player.getCurrentTrack(ZONE).getArtistName());
        assertEquals(StandInMusicServer.start().audioUrl("tidal-302"),
                player.getCurrentTrack(ZONE).getSongURI().replaceAll("\\?0*$", ""));
        assertEquals(302, tidal.getCurrentTrack().getId());
        // The service's current index matches the start index passed to playTracks.
        assertEquals(1, tidal.getCurrentTrackIndex());
    }

    private void connectSpeaker() throws Exception {
        // The controller starts with TIDAL's own players as its channels before the speaker is
        // paired.
        startController(new ArrayList<Channel>(tidal.getPlayers()));
        speaker = pairSpeaker("127.0.11." + nextAddress++, "Kitchen", ZONE);
    }
}
