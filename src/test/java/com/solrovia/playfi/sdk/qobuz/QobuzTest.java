package com.solrovia.playfi.sdk.qobuz;

import static com.solrovia.playfi.TestSupport.await;
import static com.solrovia.playfi.TestSupport.pairSpeaker;
import static com.solrovia.playfi.TestSupport.playing;
import static com.solrovia.playfi.TestSupport.startController;
import static com.solrovia.playfi.TestSupport.stopController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Qobuz through QobuzApi on the stand-in SDK front and its catalog: log in, the subscription and
 * quality rules of the login, and a catalog track played on a stand-in speaker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QobuzTest {
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;
    private static final String USER = "listener@example.com";
    private static final String PASSWORD = "qobuz-secret";

    private QobuzApi qobuz;

    @Before
    public void setUp() throws Exception {
        // no time servers: the streaming reports take the device time
        System.setProperty("playfi.qobuz.ntp", "");
        System.setProperty("playfi.broadcast.address", StandInSpeaker.LOOPBACK_BROADCAST);
        PlayFiQobuzSDKJNI.clearSubscription();
        qobuz = QobuzApi.getInstance();
        qobuz.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        PlayFiQobuzSDKJNI.clearSubscription();
        qobuz.logout();
        QobuzPlaybackManager.getInstance().shutdown();
        System.clearProperty("playfi.broadcast.address");
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheCodesErrorAndTheRightOneLogsIn() throws Exception {
        try {
            qobuz.login(USER, "wrong", "token");
            fail("logged in with a wrong password");
        } catch (QobuzException e) {
            // The refusal must carry the unauthorized code, and the API must stay unauthenticated
            // afterwards.
            assertEquals(QobuzErrorCode.PLAYFI_QOBUZ_REQ_ERROR_UNAUTH, e.getErrorEnum());
        }
        assertFalse(qobuz.isAuthenticated());

        UserLogin login = qobuz.login(USER, PASSWORD, "token");
        assertNotNull(login.getUserDetails());
        assertTrue(qobuz.isAuthenticated());
        assertEquals("4711", qobuz.getUserId());
        assertEquals(USER, qobuz.getSessionToken());
    }

    @Test
    public void anAccountWithoutSubscriptionHasNoCredentialAndCannotStream() throws Exception {
        // No subscription is set here, so the login succeeds but gives no credential.
        UserLogin login = qobuz.login(USER, PASSWORD, "token");
        // no credential: the login screen sends the user to renew the subscription
        assertNull(login.getUserDetails().getCredential());

        Track[] tracks = qobuz.getAlbumDetails("kob01", 0, 10).getTracks().getItems();
        // With no credential there is no stream URL, so playing any track is refused as
        // INVALID_URL.
        assertEquals(PlayerTypes.PlayerError.INVALID_URL, qobuz.playTrackList(Arrays.asList(tracks), 0, false, ZONE));
    }

    /**
     * setSessionCallback sets the wanted quality and getRecentPlaylist reads back the quality in
     * force. HIGH_RES_96 with setSubscription(false) falls back to CD, while HIGH_RES_192 with
     * setSubscription(true) is kept.
     */
    @Test
    public void hiResQualityIsResetToCdAtLoginUnlessTheCredentialAllowsIt() throws Exception {
        qobuz.setSessionCallback(StreamingQuality.HIGH_RES_96);
        PlayFiQobuzSDKJNI.setSubscription(false);
        qobuz.login(USER, PASSWORD, "token");
        assertEquals(StreamingQuality.CD, qobuz.getRecentPlaylist());

        qobuz.setSessionCallback(StreamingQuality.HIGH_RES_192);
        PlayFiQobuzSDKJNI.setSubscription(true);
        qobuz.login(USER, PASSWORD, "token");
        assertEquals(StreamingQuality.HIGH_RES_192, qobuz.getRecentPlaylist());
    }

    /**
     * The 4-second track falls inside the refused one-to-five-second range, so the check fails
     * before any speaker is needed.
     */
    @Test
    public void aTrackOfOneToFiveSecondsIsRefused() throws Exception {
        PlayFiQobuzSDKJNI.setSubscription(false);
        qobuz.login(USER, PASSWORD, "token");
        Track shortTrack = qobuz.getAlbumDetails("kob01", 2, 1).getTracks().getItems()[0];
        assertEquals(4, shortTrack.getDuration());

        assertEquals(PlayerTypes.PlayerError.AUDIO_DURATION_TOO_SHORT,
                qobuz.playTrackList(Arrays.asList(shortTrack), 0, false, ZONE));
    }

    @Test
    public void aFoundAlbumsTrackPlaysOnASpeaker() throws Exception {
        // setSubscription(false), unlike the cleared state, still gives a credential, so playback
        // can reach the speaker.
        PlayFiQobuzSDKJNI.setSubscription(false);
        qobuz.login(USER, PASSWORD, "token");
        Album album = qobuz.search("miles blue", 0, 10).getAlbumDataSet().getItems()[0];
        List<Track> tracks = Arrays.asList(qobuz.getAlbumDetails(album.getAlbumId(), 0, 10).getTracks().getItems());
        assertEquals("Freddie Freeloader", tracks.get(1).getTitle());

        // Declared outside the try so the finally can stop the controller even if pairing throws
        // and this stays null.
        StandInSpeaker speaker = null;
        try {
            startController(new ArrayList<Channel>());
            speaker = pairSpeaker("127.0.12.2", "Study", ZONE);

            // Index 1 of the album's tracks is "Freddie Freeloader", and the player should tag the
            // zone with the QOBUZ_TRACK service.
            assertEquals(PlayerTypes.PlayerError.NO_ERROR, qobuz.playTrackList(tracks, 1, false, ZONE));
            await("Freddie Freeloader playing", TIMEOUT_MS, () -> "Freddie Freeloader".equals(playing(ZONE)));
            assertEquals(PlayerTypes.MusicService.QOBUZ_TRACK, PlayerManager.getInstance().getMusicService(ZONE));
            assertEquals("Freddie Freeloader", qobuz.getCurrentTrack().getTitle());
        } finally {
            stopController(ZONE, speaker);
        }
    }
}
