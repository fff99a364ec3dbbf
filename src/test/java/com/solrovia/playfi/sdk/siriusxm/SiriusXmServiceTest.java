package com.solrovia.playfi.sdk.siriusxm;

import static com.solrovia.playfi.TestSupport.await;
import static com.solrovia.playfi.TestSupport.pairSpeaker;
import static com.solrovia.playfi.TestSupport.startController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.StandInMusicServer;
import com.solrovia.playfi.stubs.StandInSiriusXmApi;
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
 * SiriusXM through SiriusXmService on the zone of a stand-in speaker, against the SiriusXM
 * stand-in (StandInSiriusXmApi, catalog siriusxm.json: user sxm, password pw, two devices at most).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SiriusXmServiceTest {
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;
    private static final String NTP_ADDRESS = "127.0.19.1";
    /**
     * Shared across tests and never reset, so each setUp pairs the speaker on a new address.
     */
    private static int nextAddress = 2;

    private StandInSpeaker speaker;
    private PlayFiController controller;
    private PlayerManager player;
    private SiriusXmService service;
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        System.setProperty("playfi.siriusxm.url", StandInMusicServer.start().baseUrl() + "/siriusxm");
        System.setProperty("playfi.siriusxm.ntp", NTP_ADDRESS);
        StandInSiriusXmApi.startNtp(NTP_ADDRESS);

        player = PlayerManager.getInstance();
        controller = PlayFiController.getInstance();
        startController(new ArrayList<com.solrovia.playfi.sdk.player.Channel>());
        speaker = pairSpeaker("127.0.19." + nextAddress++, "Den", ZONE);

        service = SiriusXmService.getInstance();
        // Saved because aDeviceBeyondTheAccountsLimitIsRefused overwrites the id; tearDown writes
        // it back.
        deviceId = SiriusXmConfig.getInstance().getDeviceId();
        // login must succeed before any authenticate call in a test.
        assertTrue(service.login(RuntimeEnvironment.getApplication(), false));
    }

    @After
    public void tearDown() throws Exception {
        try {
            StandInSiriusXmApi.setSubscribed(false);
            SiriusXmManager.getInstance().logoutInBackground();
            // logoutInBackground returns before the logout finishes; waiting until isInitialized
            // is false keeps the next setUp's login from overlapping it.
            await("the log out", TIMEOUT_MS, () -> !SiriusXmManager.getInstance().isInitialized());
            SiriusXmConfig.getInstance().setDeviceId(deviceId);
            player.clearZone(ZONE);
            player.reset();
            controller.resetZone(ZONE);
            controller.stopSearchingForDevices();
            controller.resetPlayFi();
        } finally {
            // Runs even if a reset step above throws, so the speaker's address is released for the
            // rest of the run.
            speaker.close();
            System.clearProperty("playfi.broadcast.address");
        }
    }

    @Test
    public void playsAPresetChannelOnTheSpeaker() throws Exception {
        StandInSiriusXmApi.setSubscribed(true);
        assertTrue(service.authenticate("sxm", "pw", false, null));

        // the account's presets, as the Favorites screen lists them
        Channel channel = ((ChannelLineup) service.getFavoriteChannels()).getChannels()[0];
        assertEquals("SiriusXM Hits 1", channel.getName());
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, service.playChannel(channel, ZONE));

        await("the channel playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));
        assertEquals(PlayerTypes.MusicService.SIRIUSXM_RADIO, player.getMusicService(ZONE));
        // After play, the service's metadata is the very channel that was played.
        assertEquals(channel, service.getMetadata());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        try {
            service.authenticate("sxm", "not-the-password", false, null);
            fail("logged in with a wrong password");
        } catch (SiriusXmException e) {
            // A wrong password and an unknown user are distinguished by their error codes, and
            // neither leaves the service authorized.
            assertEquals(SiriusXmErrorCode.INVALID_PASSWORD, e.getErrorCode());
        }
        try {
            service.authenticate("nobody", "pw", false, null);
            fail("logged in an unknown user");
        } catch (SiriusXmException e) {
            assertEquals(SiriusXmErrorCode.INVALID_USERNAME, e.getErrorCode());
        }
        assertFalse(service.isAuthorized());
    }

    @Test
    public void aDeviceBeyondTheAccountsLimitIsRefused() {
        StandInSiriusXmApi.setSubscribed(true);
        assertTrue(service.authenticate("sxm", "pw", false, null));
        // more devices of the same account, until the service refuses one (two at most)
        for (int device = 1; device <= 3; device++) {
            // Each pass sets a new device id ("00000001", then "00000002", …) and authenticates
            // again. With the setUp device as the first, a limit of two should refuse the third
            // device. The loop returns on the first refusal, lets any other exception fail the
            // test, and fails if all three passes are accepted.
            SiriusXmConfig.getInstance().setDeviceId("0000000" + device);
            try {
                service.authenticate("sxm", "pw", false, null);
            } catch (SiriusXmException e) {
                assertEquals(SiriusXmErrorCode.MAX_LOGIN_EXCEEDED, e.getErrorCode());
                return;
            }
        }
        fail("no device refused");
    }

    @Test
    public void anExpiredEpisodeIsRefused() throws Exception {
        StandInSiriusXmApi.setSubscribed(true);
        assertTrue(service.authenticate("sxm", "pw", false, null));
        List<SiriusXmEpisode> episodes = service.searchChannels("Music", 10, 10).getShows()[0].getEpisodes();

        try {
            // The expired episode is refused with CONTENT_UNAVAILABLE and nothing starts playing;
            // the current episode from the same show then plays.
            service.playEpisode(episode(episodes, "mashup-100"), ZONE);
            fail("an expired episode played");
        } catch (SiriusXmException e) {
            assertEquals(SiriusXmErrorCode.CONTENT_UNAVAILABLE, e.getErrorCode());
        }
        assertFalse(player.isPlaying(ZONE));

        assertEquals(PlayerTypes.PlayerError.NO_ERROR, service.playEpisode(episode(episodes, "mashup-101"), ZONE));
        await("the current episode playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));
        assertEquals(PlayerTypes.MusicService.SIRIUSXM_EPISODE, player.getMusicService(ZONE));
    }

    @Test
    public void aShowWithoutADescriptionIsSavedAsAFavourite() throws Exception {
        StandInSiriusXmApi.setSubscribed(true);
        assertTrue(service.authenticate("sxm", "pw", false, null));
        // as the live channel's favourite is built: no description
        Show show = new Show();
        show.setId("mashup");
        show.setGuid("mashup");
        show.setTitle("The Morning Mash Up");
        show.setType("1");

        assertTrue(service.setFavorite(show));
        assertTrue(service.isFavorite(show));
    }

    @Test
    public void anotherUsersFavouriteShowKeepsItsEpisodes() {
        // Uses the data source directly, without the service: two users save the same show, and
        // removing it for the first user must leave the show's single episode stored for the
        // second.
        SiriusXmFavoriteDataSource favorites = new SiriusXmFavoriteDataSource(RuntimeEnvironment.getApplication());
        favorites.openDatabase();
        SiriusXmEpisode monday = new SiriusXmEpisode();
        monday.setId("mashup-101");
        monday.setSpecial(false);
        Show show = new Show();
        show.setId("mashup");
        show.setDescription("Mornings");
        show.setEpisodes(new ArrayList<>(Arrays.asList(monday)));
        assertTrue(favorites.addFavorite("first", show));
        assertTrue(favorites.addFavorite("second", show));

        assertTrue(favorites.removeFavorite("first", show));
        assertEquals(1, favorites.getEpisodesForShow("mashup").size());
    }

    /**
     * Linear search by id; throws AssertionError when the episode is absent, so a missing id fails
     * the test.
     */
    private static SiriusXmEpisode episode(List<SiriusXmEpisode> episodes, String id) {
        for (SiriusXmEpisode episode : episodes) {
            if (episode.getId().equals(id)) {
                return episode;
            }
        }
        throw new AssertionError("no episode " + id);
    }
}
