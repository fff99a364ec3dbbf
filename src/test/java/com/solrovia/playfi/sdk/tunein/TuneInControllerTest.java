package com.solrovia.playfi.sdk.tunein;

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
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * TuneIn through TuneInController against the stand-in TuneIn (the native front's shadow and its
 * catalog): search, a station's media end point played on a stand-in speaker, favourites.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TuneInControllerTest {
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;
    private static int nextAddress = 2;

    private StandInSpeaker speaker;

    @BeforeClass
    public static void noTimeServers() {
        // Runs once, before any test of the class, and is never cleared here.
        System.setProperty("playfi.tunein.ntp", "");
    }

    @After
    public void tearDown() {
        // The favourite test pairs no speaker, and JUnit gives each test a fresh instance, so
        // speaker is null there and no controller is stopped.
        if (speaker != null) {
            stopController(ZONE, speaker);
        }
    }

    private void connectSpeaker() throws Exception {
        // The controller starts with a copy of TuneIn's capabilities as its channels, before
        // pairSpeaker runs.
        startController(new ArrayList<Channel>(TuneInController.getInstance().getCapabilities()));
        speaker = pairSpeaker("127.0.18." + nextAddress++, "Kitchen", ZONE);
    }

    @Test
    public void aSearchFindsAStationWhoseMediaEndPointPlaysOnTheSpeaker() throws Exception {
        connectSpeaker();
        TuneInController tuneIn = TuneInController.getInstance();
        tuneIn.setContext(RuntimeEnvironment.getApplication());

        Child[] found = tuneIn.search("jazz", false).getItems()[0].getChilds();
        assertEquals(1, found.length);
        assertEquals("Blue Note Jazz", found[0].getTitle());

        List<Child> list = Arrays.asList(found);
        // Start index 0 picks the only station in the list.
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, tuneIn.play(new ArrayList<>(list), 0, ZONE));
        PlayerManager player = PlayerManager.getInstance();
        // Playback starts asynchronously, so the test polls isPlaying until it is true or 20
        // seconds pass.
        await("playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));
        assertEquals("Blue Note Jazz", player.getCurrentTrack(ZONE).getSongName());
        // The regex strips a trailing "?" and any zeros after it, so ".../tunein-s2?000" compares
        // equal to ".../tunein-s2".
        assertEquals(StandInMusicServer.start().liveUrl("tunein-s2"),
                player.getCurrentTrack(ZONE).getSongURI().replaceAll("\\?0*$", ""));
        assertEquals("s2", tuneIn.getNowPlaying().getPrimaryId());
    }

    @Test
    public void aFavouriteIsAddedAndRemoved() throws Exception {
        TuneInController tuneIn = TuneInController.getInstance();
        tuneIn.setContext(RuntimeEnvironment.getApplication());
        // Takes the first station of the first group under category "c1".
        Child station = tuneIn.browse("c1", TuneInConstants.SectionType.BROWSE)
                .getBrowseDataSet().getItems()[0].getChilds()[0];

        // A non-negative id is expected for this station before the removal.
        assertTrue(tuneIn.getItemId(station) >= 0);
        assertTrue(tuneIn.removeItem(station.getGuideId()));

        tuneIn.refresh(station.getGuideId());
        // The same guide id removed a second time, after the refresh, must report false.
        assertFalse(tuneIn.removeItem(station.getGuideId()));
    }
}
