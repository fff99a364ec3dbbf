/*
 * Exercises BeatsMusicManager under Robolectric against StandInBeatsApi served by
 * StandInMusicServer, whose base URL is written to playfi.beats.url once, before any test runs.
 * Each test starts a controller with no channels, clears the subscription flag and initialises the
 * singleton manager. tearDown logs out, clears the flag again and stops the controller. Valid
 * credentials alone do not grant streaming: isAvailable and playTrack refuse until
 * StandInBeatsApi.setSubscribed(true).
 */
package com.solrovia.playfi.sdk.beatsmusic;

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
import com.solrovia.playfi.stubs.StandInBeatsApi;
import com.solrovia.playfi.stubs.StandInMusicServer;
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
 * Beats through BeatsMusicManager, against the stand-in Beats web API on the stand-in music server:
 * logging in, the streaming permission behind the renewal screen, and playing a track on a
 * stand-in speaker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeatsMusicManagerTest {
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;

    private BeatsMusicManager beats;
    private StandInSpeaker speaker;

    @BeforeClass
    public static void pointAtTheStandIn() throws Exception {
        // Set in BeforeClass so the property is in place before setUp calls init.
        System.setProperty("playfi.beats.url", StandInMusicServer.start().baseUrl() + "/beats/");
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The controller starts with an empty channel list.
        startController(new ArrayList<Channel>());
        StandInBeatsApi.setSubscribed(false);
        beats = BeatsMusicManager.getInstance();
        beats.init(app);
    }

    @After
    public void tearDown() {
        // Logging out and clearing the subscription keep the singleton manager from carrying a
        // session into the next test.
        beats.logout();
        StandInBeatsApi.setSubscribed(false);
        // Called even in the login test, where no speaker was paired and speaker is null.
        stopController(ZONE, speaker);
    }

    @Test
    public void aWrongPasswordIsRefusedAndOnlyASubscriptionMayStream() {
        try {
            // A wrong password throws BeatsException with the invalid-credential result and leaves
            // the manager unavailable.
            beats.setCredentials("tester@example.com", "wrong");
            fail("a wrong password logged in");
        } catch (BeatsException e) {
            assertEquals(BeatsResult.PLAYFI_BEATS_INVALID_CREDENTIAL, e.getResult());
        }
        assertFalse(beats.isAvailable());

        beats.setCredentials("tester@example.com", "secret1");
        // the login screen opens the menu only with streaming permission, else the renewal screen
        assertFalse(beats.isAvailable());
        // The login succeeded, since the stream settings already carry the account name, yet
        // isAvailable stays false without a subscription.
        assertEquals("tester", beats.getStreamSettings().getAccountName());

        StandInBeatsApi.setSubscribed(true);
        // Turning the subscription on is enough for isAvailable to become true, with no new login.
        assertTrue(beats.isAvailable());
    }

    @Test
    public void aTrackOfAPlaylistPlaysOnTheSpeaker() throws Exception {
        speaker = pairSpeaker("127.0.15.40", "Beats 40", ZONE);

        beats.setCredentials("tester@example.com", "secret1");
        // The second track of the pl1 page supplies the id, title and artist passed to playTrack.
        BeatsTrack3 track = beats.getTracksPaged("pl1", 0, 20).getTracks()[1];
        try {
            // Before the subscription, playTrack must throw with the no-streaming-rights result.
            beats.playTrack(track.getId(), track.getTitle(), track.getArtistName(), ZONE);
            fail("streamed without a subscription");
        } catch (BeatsException e) {
            assertEquals(BeatsResult.PLAYFI_BEATS_NO_STREAMING_RIGHTS, e.getResult());
        }

        StandInBeatsApi.setSubscribed(true);
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, beats.playTrack(track.getId(), track.getTitle(), track.getArtistName(), ZONE));
        PlayerManager player = PlayerManager.getInstance();
        // Playback starts asynchronously, so isPlaying is polled up to TIMEOUT_MS.
        await("playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));
        assertEquals("Pine Needles", player.getCurrentTrack(ZONE).getSongName());
        assertEquals("Static Pines", player.getCurrentTrack(ZONE).getArtistName());
    }
}
