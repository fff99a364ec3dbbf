package com.solrovia.playfi.sdk.vtuner;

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
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * vTuner through VtunerFacade against the stand-in vTuner directory on the stand-in music server:
 * browsing to a station and playing it on a stand-in speaker, and favourites kept as bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VtunerFacadeTest {
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;
    private static int nextAddress = 40;

    private VtunerFacade vtuner;
    private StandInSpeaker speaker;

    @BeforeClass
    public static void pointAtTheStandIn() throws Exception {
        System.setProperty("playfi.vtuner.url", StandInMusicServer.start().baseUrl() + "/vtuner/");
    }

    @Before
    public void setUp() {
        vtuner = VtunerFacade.getInstance();
        // Each test initializes the shared facade again with the current Robolectric application.
        vtuner.initialize(RuntimeEnvironment.getApplication(), android.R.string.ok);
    }

    @After
    public void tearDown() {
        if (speaker != null) {
            // Only the play test pairs a speaker; in the favourite test speaker stays null and
            // nothing is stopped.
            stopController(ZONE, speaker);
        }
    }

    private void connectSpeaker() throws Exception {
        // The controller starts with the facade's capabilities as its channels before the speaker
        // is paired.
        startController(new ArrayList<Channel>(vtuner.getCapabilities()));
        speaker = pairSpeaker("127.0.18." + nextAddress++, "Kitchen", ZONE);
    }

    /** The entry of the list whose title (directory) or name (station) is the given one. */
    private static Object find(List<Object> items, String name) {
        for (Object item : items) {
            // && binds tighter than ||, so each type check guards its own cast and name
            // comparison. A BrowseRequest is matched by title and a Track2 by name; any other
            // entry is skipped.
            if (item instanceof BrowseRequest && name.equals(((BrowseRequest) item).getTitle())
                    || item instanceof Track2 && name.equals(((Track2) item).getName())) {
                return item;
            }
        }
        // A missing name fails the test with the whole list in the message, rather than returning
        // null.
        throw new AssertionError(name + " not in " + items);
    }

    private Track2 browseTo(String genre, String station) throws VtunerException {
        // Each cast assumes the entry with that name has the expected type; if it does not, a
        // ClassCastException ends the test.
        BrowseRequest genres = (BrowseRequest) find(vtuner.getCategories(), "Genres");
        BrowseRequest jazz = (BrowseRequest) find(vtuner.getItems(genres), genre);
        return (Track2) find(vtuner.getItems(jazz), station);
    }

    @Test
    public void aStationBrowsedToPlaysOnTheSpeaker() throws Exception {
        connectSpeaker();
        Track2 station = browseTo("Jazz", "Blue Lantern Jazz");

        // NO_ERROR here only means the request was accepted; the playback itself is awaited below.
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, vtuner.getPlaybackInfo(station, ZONE));

        PlayerManager player = PlayerManager.getInstance();
        await("playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));
        // The regex strips a trailing "?" plus any zeros, so ".../vtuner-s3?0" compares equal to
        // ".../vtuner-s3".
        assertEquals(StandInMusicServer.start().liveUrl("vtuner-s3"),
                player.getCurrentTrack(ZONE).getSongURI().replaceAll("\\?0*$", ""));
        assertEquals("s3", vtuner.getCurrentItem().getId());
        assertEquals(PlayerTypes.MusicService.VTUNER_RADIO, player.getMusicService(ZONE));
    }

    @Test
    public void aFavouriteIsAddedOnceAndRemovedOnce() throws Exception {
        Track2 station = browseTo("Rock", "Harbor Rock");
        // The station is not a favourite yet, so isValid is false.
        assertFalse(vtuner.isValid(station));

        // As the following assertions show, getStreamUrl makes the station a favourite, and it
        // then appears under "Favorites".
        vtuner.getStreamUrl(station);
        assertTrue(vtuner.isValid(station));
        BrowseRequest favorites = (BrowseRequest) find(vtuner.getCategories(), "Favorites");
        find(vtuner.getItems(favorites), "Harbor Rock");
        try {
            // A second add must throw STATION_ALREADY_FAVORITE rather than list the station twice.
            vtuner.getStreamUrl(station);
            fail("added twice");
        } catch (VtunerException e) {
            assertEquals(VtunerError.STATION_ALREADY_FAVORITE, e.getError());
        }

        // getPlayUrl removes the favourite, so isValid turns false again; a second removal throws
        // STATION_NOT_FAVORITE.
        vtuner.getPlayUrl(station);
        assertFalse(vtuner.isValid(station));
        try {
            vtuner.getPlayUrl(station);
            fail("removed twice");
        } catch (VtunerException e) {
            assertEquals(VtunerError.STATION_NOT_FAVORITE, e.getError());
        }
    }
}
