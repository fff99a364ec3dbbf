package com.solrovia.playfi.sdk.juke;

import static com.solrovia.playfi.TestSupport.await;
import static com.solrovia.playfi.TestSupport.pairSpeaker;
import static com.solrovia.playfi.TestSupport.startController;
import static com.solrovia.playfi.TestSupport.stopController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
 * Juke through JukeService, against the stand-in Juke SDK front and its catalog: logging in, the
 * subscription check, browsing by link relation, favourites, and playing on a stand-in speaker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JukeServiceTest {
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;
    private static int nextAddress = 40;

    private JukeService juke;
    /**
     * Stays null in tests that never call connectSpeaker, and tearDown hands it to stopController
     * as it is.
     */
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startController(new ArrayList<Channel>());
        // Subscription starts off in every test; tests that play or check the renewal path switch
        // it on themselves.
        PlayFiJukeSDKJNI.setSubscriptionActive(false);
        juke = JukeService.getInstance();
        juke.initialize(app);
    }

    @After
    public void tearDown() {
        // The service is a singleton shared by all tests, so its login and playback state must be
        // cleared here or the next test would start already logged in.
        juke.reset();
        JukeSingleton.getInstance().release();
        PlayFiJukeSDKJNI.setSubscriptionActive(false);
        stopController(ZONE, speaker);
    }

    private void connectSpeaker() throws Exception {
        String name = "Juke " + nextAddress;
        speaker = pairSpeaker("127.0.16." + nextAddress++, name, ZONE);
        // Registers the service on the zone only after the speaker has been paired into that zone.
        juke.setListener(ZONE);
    }

    /**
     * Both refused pairs must throw INVALID_CREDENTIAL: the known user with a wrong password, and
     * an unknown user with the known password. isLoggedIn is checked after each one, so a failed
     * attempt must leave no session behind before the correct login is tried.
     */
    @Test
    public void aWrongPasswordOrAnotherUserIsRefusedAndTheAccountLogsIn() throws Exception {
        for (String[] pair : new String[][]{{"test@example.com", "wrong"}, {"test", "pw"}}) {
            try {
                juke.login(pair[0], pair[1]);
                fail("logged in as " + pair[0] + "/" + pair[1]);
            } catch (JukeException e) {
                assertEquals(JukeErrorCode.PLAYFI_JUKE_INVALID_CREDENTIAL, e.getErrorEnum());
            }
            assertFalse(juke.isLoggedIn());
        }

        assertNotNull(juke.login("test@example.com", "pw"));
        assertTrue(juke.isLoggedIn());
        assertEquals("test@example.com", juke.getAccountId());
        assertEquals("Test Listener", juke.getSessionId());
    }

    @Test
    public void withoutAnActiveSubscriptionTheLoginAsksForRenewal() throws Exception {
        juke.login("test@example.com", "pw");
        // the login screen sends renew_subscription_required when this is false
        assertFalse(juke.isPlaying());

        juke.reset();
        PlayFiJukeSDKJNI.setSubscriptionActive(true);
        juke.login("test@example.com", "pw");
        assertTrue(juke.isPlaying());
    }

    /**
     * Path: genres, the first genre's popular albums, then the album's tracks, all found by
     * relation name with no link templates given. Index 1 should start "Street Lights" as a full
     * track. Index 3, "Beat Demo", has no stream on its play link, so the test expects its sample
     * to play instead.
     */
    @Test
    public void anAlbumOfAGenrePlaysOnTheSpeakerAndATrackWithOnlyASampleLinkPlaysItsSample() throws Exception {
        connectSpeaker();
        PlayFiJukeSDKJNI.setSubscriptionActive(true);
        juke.login("test@example.com", "pw");
        Genre genre = juke.getGenreDetails("catalog:genres").getGenres()[0];
        Album album = juke.getRelatedAlbums(JukeLinks.findHref(genre.getLinks(), null, "catalog:popular-albums-by-genre")).getAlbums()[0];
        assertEquals("Beat Street", album.getName());
        List<Track> tracks = Arrays.asList(juke.getRelatedTracks(JukeLinks.findHref(album.getLinks(), null, "catalog:album")).getTracks());

        PlayerManager player = PlayerManager.getInstance();
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, juke.startPlaylist(tracks, 1, ZONE, false));
        await("the second track", TIMEOUT_MS, () -> player.isPlaying(ZONE) && "Street Lights".equals(player.getCurrentTrack(ZONE).getSongName()));
        assertEquals(StandInMusicServer.start().audioUrl("juke-t2"), player.getCurrentTrack(ZONE).getSongURI());
        assertFalse(juke.getCurrentTrack().isSample());

        // "Beat Demo" is not playable: its play:track link answers no stream
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, juke.startPlaylist(tracks, 3, ZONE, false));
        await("the sample", TIMEOUT_MS, () -> player.isPlaying(ZONE) && "Beat Demo".equals(player.getCurrentTrack(ZONE).getSongName()));
        assertTrue(juke.getCurrentTrack().isSample());
    }

    @Test
    public void aRadioStationPlaysItsFirstTrackOnTheSpeaker() throws Exception {
        connectSpeaker();
        PlayFiJukeSDKJNI.setSubscriptionActive(true);
        juke.login("test@example.com", "pw");
        // The first radio of the catalog radios list; startRadio should begin playback on its own,
        // without the test giving a track list.
        Radio radio = juke.getRadios("catalog:radios").getRadios()[0];

        assertEquals(PlayerTypes.PlayerError.NO_ERROR, juke.startRadio(radio, ZONE));
        PlayerManager player = PlayerManager.getInstance();
        await("the radio", TIMEOUT_MS, () -> player.isPlaying(ZONE) && "Street Lights".equals(player.getCurrentTrack(ZONE).getSongName()));
        assertEquals("Beat Radio", juke.getCurrentRadio().getName());
    }

    @Test
    public void aFavoriteAlbumIsAddedFoundAndRemoved() throws Exception {
        juke.login("test@example.com", "pw");
        // The favourites href comes from the cached root, while the album is found through a fresh
        // root, so both ways of getting the root must carry the links.
        String favorites = JukeLinks.findHref(juke.getRootJukeCached().getLinks(), null, "user:favorite-albums");
        // Adding "/pa1" to the promoted albums href reaches one promoted album by its id.
        Album album = juke.getRelatedAlbums(JukeLinks.findHref(juke.getRootJuke().getLinks(), null, "catalog:promoted-albums") + "/pa1").getAlbums()[0];
        // The album's link templates are passed too, because the favourite relation is looked up
        // among both the links and the templates.
        String favorite = JukeLinks.findHref(album.getLinks(), album.getLinkTemplates(), "user:favorite-album");

        assertFalse(juke.containsFavoriteAlbum(favorites, favorite));
        // Nothing is logged in on a speaker here, so favourites need only a session.
        assertTrue(juke.addFavorite(favorite));
        // containsFavoriteAlbum scans the favourite albums for the album's favourite link
        assertTrue(juke.containsFavoriteAlbum(favorites, favorite));
        assertEquals("Night Drive", juke.getAlbums(favorites).getAlbums()[0].getName());

        assertTrue(juke.removeFavorite(favorite));
        assertFalse(juke.containsFavoriteAlbum(favorites, favorite));
    }

    @Test
    public void aSearchMatchesPartOfANameAndTheHistoryKeepsEachTermOnceNewestFirst() throws Exception {
        juke.login("test@example.com", "pw");
        String search = JukeLinks.findHref(juke.getRootJuke().getLinks(), null, "catalog:track-search");
        List<String> names = new ArrayList<>();
        for (Track track : juke.searchTracks("beat", search).getTracks()) {
            names.add(track.getName());
        }
        assertEquals(Arrays.asList("Beat One", "Upbeat", "Beat Demo", "Slow Beat"), names);

        String user = juke.getAccountId();
        juke.storeSearch("Beat", "track", user);
        await("the first search stored", TIMEOUT_MS, () -> juke.getSearchHistory(user).size() == 1);
        juke.storeSearch("jazz", null, user);
        await("the second search stored", TIMEOUT_MS, () -> juke.getSearchHistory(user).size() == 2);
        // Repeats "Beat" in a different case with no type. The test expects the entry to move to
        // the front instead of being added, so the history stays at 2 entries: "beat" then "jazz".
        juke.storeSearch("beat", null, user);
        await("the repeated search moved up", TIMEOUT_MS, () -> "beat".equals(juke.getSearchHistory(user).get(0).getSearchTerm()));

        List<JukeSearchTerm> history = juke.getSearchHistory(user);
        assertEquals(2, history.size());
        assertEquals("jazz", history.get(1).getSearchTerm());
        // The lookup ignores case, and the type "track" from the first store survives the repeat
        // that passed null.
        assertEquals("track", juke.getSearchType("BEAT", user));
    }
}
