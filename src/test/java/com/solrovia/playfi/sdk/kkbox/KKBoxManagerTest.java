package com.solrovia.playfi.sdk.kkbox;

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
import com.solrovia.playfi.sdk.kkbox.KKBoxTypes.PlaybackMode;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.stubs.StandInKkboxApi;
import com.solrovia.playfi.stubs.StandInMusicServer;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * KKBox through KKBoxManager, against the stand-in KKBox web API on the stand-in music server:
 * logging in, the renewal that gives up after three failures, a channel played on a stand-in
 * speaker, and the favourite stations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KKBoxManagerTest {
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;
    /**
     * Static, so the count carries across the per-test instances and each speaker pairs at its own
     * loopback address.
     */
    private static int nextAddress = 2;

    private KKBoxManager kkbox;
    private StandInSpeaker speaker;

    @BeforeClass
    public static void pointAtTheStandIn() throws Exception {
        System.setProperty("playfi.kkbox.url", StandInMusicServer.start().baseUrl() + "/kkbox/");
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        startController(new ArrayList<com.solrovia.playfi.sdk.player.Channel>());
        StandInKkboxApi.setPaying(false);
        // The session error is shared state; clearing it stops an error left by an earlier test
        // from ending the renewal test's await early.
        SessionManager.getInstance().clearError();
        kkbox = KKBoxManager.getInstance();
        kkbox.initialize(app);
    }

    @After
    public void tearDown() {
        kkbox.logout();
        KKBoxSession.getInstance().clearSession();
        stopController(ZONE, speaker);
    }

    private void connectSpeaker() throws Exception {
        String name = "KKBox " + nextAddress;
        speaker = pairSpeaker("127.0.16." + nextAddress++, name, ZONE);
        // Reports the zone's player state to KKBox only once the speaker is in the zone.
        kkbox.reportPlayerState(ZONE);
    }

    @Test
    public void aWrongPasswordIsRefusedAndAnExpiredMembershipLogsIn() throws Exception {
        try {
            kkbox.login("kkuser", "wrong");
            fail("a wrong password logged in");
        } catch (KKBoxException e) {
            assertEquals(ErrorCode.WRONG_PASSWORD, e.getErrorCode());
        }
        assertFalse(kkbox.hasSessionToken());
        assertNull(kkbox.getSavedCredentials());

        assertEquals(KKBoxMembership.EXPIRED_MEMBERSHIP, kkbox.login("kkuser", "kkpass"));
        assertTrue(kkbox.hasSessionToken());
        assertEquals("kkuser", kkbox.getSavedCredentials().get("uid"));
    }

    @Test
    public void threeFailedRenewalsLogOutAndReportTheError() throws Exception {
        kkbox.login("kkuser", "kkpass");
        StandInKkboxApi.endSession();

        // Run on the test thread; the await then gives the failing attempts time to end in the
        // login-failed error, a logout and erased credentials.
        renewalTask().run();

        await("the error", TIMEOUT_MS, () -> SessionManager.getInstance().getError() == ErrorCode.EXCEPTION_HANDLING_LOGIN_FAILED);
        assertFalse(kkbox.hasSessionToken());
        assertNull(kkbox.getSavedCredentials());
    }

    /**
     * The first play starts "Summer Light", and next moves to "Love Letter" (id s2). Setting the
     * same channel and playing again must report s2 at once, with no await, because the channel
     * resumes at its last song rather than its first.
     */
    @Test
    public void aChannelsSongsPlayInOrderOnTheSpeakerAndTheChannelResumesAtItsLastSong() throws Exception {
        connectSpeaker();
        kkbox.login("kkuser", "kkpass");
        Category2 category = kkbox.getCategories().getCategories()[0];
        Channel channel = kkbox.getChannelsByCategory(category).getChannels()[0];
        assertEquals("Top Hits", channel.getName());

        kkbox.setChannel(channel);
        kkbox.play(channel.getChannelId(), PlaybackMode.CHANNEL_MODE, ZONE);
        PlayerManager player = PlayerManager.getInstance();
        await("the first song", TIMEOUT_MS, () -> player.isPlaying(ZONE) && "Summer Light".equals(player.getCurrentTrack(ZONE).getSongName()));
        // the player's next, through the delegate KKBox registered with the zone
        assertTrue(KKBoxDelegate.getInstance().playNext(ZONE));
        await("the second song", TIMEOUT_MS, () -> player.isPlaying(ZONE) && "Love Letter".equals(player.getCurrentTrack(ZONE).getSongName()));
        assertEquals("s2", kkbox.getCurrentSong().getId());

        kkbox.setChannel(channel);
        kkbox.play(channel.getChannelId(), PlaybackMode.CHANNEL_MODE, ZONE);
        assertEquals("s2", kkbox.getCurrentSong().getId());
    }

    @Test
    public void favoriteStationsAreKeptOnThePhone() throws Exception {
        kkbox.login("kkuser", "kkpass");
        Channel channel = kkbox.getPlayList().getChannels()[0];

        // Adding the same channel again returns false, so one station is never stored twice.
        assertTrue(kkbox.addFavorite(channel));
        assertFalse(kkbox.addFavorite(channel));
        assertTrue(kkbox.isFavorite(channel));
        assertEquals("Weekend Picks", kkbox.getFavorites().getChannels()[0].getName());

        assertTrue(kkbox.removeFavorite(channel));
        assertFalse(kkbox.isFavorite(channel));
        assertEquals(0, kkbox.getFavorites().getTotal());
    }

    /** The renewal that login schedules every ten minutes. */
    private static TimerTask renewalTask() throws Exception {
        // Tries KKBoxSession's anonymous classes by their binary names, $1 to $9, and keeps the
        // first one that is a TimerTask declared inside a method named login. Its constructor is
        // built with the session singleton as the enclosing instance. A missing number before a
        // match makes Class.forName throw, and the loop gives the AssertionError only when all
        // nine exist and none matches.
        for (int i = 1; i < 10; i++) {
            Class<?> type = Class.forName(KKBoxSession.class.getName() + "$" + i);
            if (TimerTask.class.isAssignableFrom(type) && "login".equals(type.getEnclosingMethod().getName())) {
                Constructor<?> constructor = type.getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                return (TimerTask) constructor.newInstance(KKBoxSession.getInstance());
            }
        }
        throw new AssertionError("no renewal task");
    }
}
